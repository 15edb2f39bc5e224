/*
 * Finds which entities changed between recording passes by keeping each entity's last serialized
 * bytes. It finds which entities disappeared by stamping each entry with a generation counter.
 * Each pass should call advanceGeneration, then update for every visible entity, then removeStale.
 * removeStale turns entries not seen in the current generation into removal markers.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class EntitySnapshotTracker {
    private static final int MAX_TRACKED_ENTITIES = 16384;

    private static final class TrackedEntry {
        byte[] snapshotBytes;

        String entityName;
        long lastSeenGeneration;
    }

    private final Map<Integer, TrackedEntry> entries = new HashMap<>();
    private long generation = 0;

    public void advanceGeneration() {
        generation++;
    }

    public boolean update(EntityDefinition entity) {
        if (entity == null) {
            throw new IllegalArgumentException("entity must not be null");
        }
        // Placeholders are reported as changed, but they are never serialized or tracked.
        if (entity.isPlaceholder()) {
            return true;
        }
        int entityId = entity.getEntityId();

        byte[] serialized = EventsBinWriter.serializeEntity(entity);

        TrackedEntry prev = entries.get(entityId);
        if (prev != null) {
            // Stamped before the byte comparison so that an unchanged entity still counts as seen
            // and is not treated as stale.
            prev.lastSeenGeneration = generation;
            if (Arrays.equals(prev.snapshotBytes, serialized)) {
                return false;
            }
            prev.snapshotBytes = serialized;
            prev.entityName = entity.getCustomName();
            return true;
        }
        // Past the limit new entities are reported as changed but not tracked.
        if (entries.size() >= MAX_TRACKED_ENTITIES) {
            return true;
        }

        TrackedEntry entry = new TrackedEntry();
        entry.snapshotBytes = serialized;
        entry.entityName = entity.getCustomName();
        entry.lastSeenGeneration = generation;
        entries.put(entityId, entry);

        return true;
    }

    /**
     * The limit caps the total size of out, including elements already in it. Stale entries left
     * over stay tracked and are emitted by a later call, and HashMap iteration order decides which
     * ones go first.
     */
    public void removeStale(List<EntityDefinition> out, int limit) {
        if (entries.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Integer, TrackedEntry>> iter = entries.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, TrackedEntry> iterEntry = iter.next();
            TrackedEntry tracked = iterEntry.getValue();
            if (tracked.lastSeenGeneration == generation) {
                continue;
            }
            if (out.size() >= limit) {
                return;
            }
            out.add(EntityDefinition.createMarker(iterEntry.getKey(), tracked.entityName));
            iter.remove();
        }
    }

    public void clearEntries() {
        entries.clear();
    }

    /**
     * Unlike clearEntries, this also restarts the generation counter at 0.
     */
    public void reset() {
        entries.clear();
        generation = 0;
    }

    public int getTrackedCount() {
        return entries.size();
    }
}
