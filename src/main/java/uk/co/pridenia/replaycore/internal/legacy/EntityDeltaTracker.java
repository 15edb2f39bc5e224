package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tracks the last serialized form of each entity and reports whether it changed.
 * Entities not recorded during the current generation can be drained as removal markers.
 */
public final class EntityDeltaTracker {

    /**
     * Past this many tracked IDs, new entities are still reported as changed on every call. They
     * are never stored, so they never yield removal markers.
     */
    private static final int MAX_ENTRIES = 16_384;

    private static final class Entry {
        byte[] bytes;
        String name;
        long generation;
    }

    private final Map<Integer, Entry> entries = new HashMap<>();
    private long generation = 0L;

    /**
     * Call this before each recording pass; entries recorded after it are live and all others are
     * stale to drainStale. Before the first call, everything recorded at generation 0 counts as
     * live.
     */
    public void advanceGeneration() {
        generation++;
    }

    /**
     * Returns <code>true</code> when the entity is hidden, new or changed since it was last
     * recorded; <code>false</code> when its serialized form is unchanged.
     */
    public boolean recordEntity(EntityRecord entity) {
        if (entity == null) throw new IllegalArgumentException("entity must not be null");
        // A hidden entity does not refresh its entry, so after the next advanceGeneration an
        // earlier recorded one is drained as a removal marker.
        if (entity.isHidden()) return true;
        int id = entity.getEntityId();
        byte[] serialized = ArenaSerializer.encodeEntity(entity);
        Entry existing = entries.get(id);
        if (existing != null) {
            // This is refreshed before the comparison so that an unchanged entity still counts as
            // seen in this generation.
            existing.generation = generation;
            if (Arrays.equals(existing.bytes, serialized)) {
                return false;
            }
            existing.bytes = serialized;
            existing.name = entity.getNameTagText();
            return true;
        }
        if (entries.size() < MAX_ENTRIES) {
            Entry entry = new Entry();
            entry.bytes = serialized;
            entry.name = entity.getNameTagText();
            entry.generation = generation;
            entries.put(id, entry);
        }
        return true;
    }

    /**
     * out.size() includes items already in the list, so cap bounds the list's total size. Stale
     * entries left when the cap is hit wait for a later call. Drained entries are removed, so each
     * marker is emitted once. HashMap order decides which go first.
     */
    public void drainStale(List<EntityRecord> out, int cap) {
        if (entries.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Integer, Entry>> iterator = entries.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Entry> item = iterator.next();
            if (item.getValue().generation == generation) continue;
            if (out.size() >= cap) return;
            out.add(EntityRecord.createMarker(item.getKey(), item.getValue().name));
            iterator.remove();
        }
    }

    /**
     * Unlike reset, this keeps the generation counter.
     */
    public void clearEntries() {
        entries.clear();
    }

    public void reset() {
        entries.clear();
        generation = 0L;
    }

    public int getEntryCount() {
        return entries.size();
    }
}
