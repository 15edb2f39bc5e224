package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Player presence with a time-to-live. A player marked present stays present
 * until TTL_TICKS calls of tick() have passed without a new mark.
 */
final class PresenceTracker {
    /**
     * Example: markPresent sets 6. After five tick() calls the value is 1, still present, with
     * elapsedTicks 6. The sixth tick removes the entry. Right after a mark, elapsedTicks is 1.
     */
    static final int TTL_TICKS = 6;

    private final Map<UUID, Integer> presenceTicks = new ConcurrentHashMap<>();

    /** Marks the player present, resetting its TTL. */
    void markPresent(UUID uuid) {
        if (uuid != null) {
            presenceTicks.put(uuid, TTL_TICKS);
        }
    }

    /** True if the player was marked within the TTL window. */
    boolean isPresent(UUID uuid) {
        if (uuid == null) {
            return false;
        }
        Integer ticks = presenceTicks.get(uuid);
        return ticks != null && ticks > 0;
    }

    /**
     * Ticks since the player was last marked, counting from 1, or -1 if absent
     * or expired. Equals (TTL_TICKS - current_value + 1).
     */
    int elapsedTicks(UUID uuid) {
        if (uuid == null) {
            return -1;
        }
        Integer ticks = presenceTicks.get(uuid);
        if (ticks == null || ticks <= 0) {
            return -1;
        }
        return TTL_TICKS - ticks + 1;
    }

    /** Ages presence by one tick, dropping expired entries. */
    void tick() {
        if (presenceTicks.isEmpty()) {
            return;
        }
        // Removal and replacement are conditional on the value just read, so a markPresent that
        // runs concurrently with tick() keeps its fresh TTL and is not overwritten.
        for (var entry : presenceTicks.entrySet()) {
            Integer current = entry.getValue();
            int next = current - 1;
            if (next <= 0) {
                presenceTicks.remove(entry.getKey(), current);
            } else {
                presenceTicks.replace(entry.getKey(), current, next);
            }
        }
    }

    void clear() {
        presenceTicks.clear();
    }
}
