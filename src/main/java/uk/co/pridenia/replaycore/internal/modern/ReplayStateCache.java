package uk.co.pridenia.replaycore.internal.modern;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Per-entity cache for detecting unchanged player state between writes
 * by comparing the serialized byte arrays.
 */
public final class ReplayStateCache {
    /**
     * Cap on distinct entities; once it is reached, only entities already cached are updated.
     */
    private static final int MAX_ENTRIES = 1024;
    private final Map<UUID, byte[]> cache = new HashMap<UUID, byte[]>();

    /**
     * Stores the serialized state if it differs from the cached state.
     * New entries are not added once the cache holds {@value #MAX_ENTRIES} entries.
     *
     * @return true if the state was changed (or is null) and should be written, false if unchanged
     */
    public boolean store(UUID npcId, ReplayPlayerState state) {
        if (npcId == null) {
            throw new IllegalArgumentException("uuid must not be null");
        }
        // A null state is reported as changed without touching the cache, so any previous entry
        // stays.
        if (state == null) {
            return true;
        }
        byte[] serialized = EventsBinWriter.serializeVehicle(state);
        byte[] previous = cache.get(npcId);
        if (previous != null && Arrays.equals(previous, serialized)) {
            return false;
        }
        // When the cache is full, a new entity's bytes are not stored, so every later store for
        // that entity returns true.
        if (previous != null || cache.size() < MAX_ENTRIES) {
            cache.put(npcId, serialized);
        }
        return true;
    }

    /** Clears all cached entries. */
    public void clear() {
        cache.clear();
    }

    /** Removes cached state for a specific entity. */
    public void remove(UUID npcId) {
        if (npcId != null) {
            cache.remove(npcId);
        }
    }

    /** Current number of cached entries. */
    public int size() {
        return cache.size();
    }
}
