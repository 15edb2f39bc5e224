package uk.co.pridenia.replaycore.internal.modern;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Online players holding the staff-view permission, kept in step by the exempt player listener on
 * join, refresh and quit. Safe for use from any thread.
 */
public final class StaffRegistry {

    private final Set<UUID> staff = ConcurrentHashMap.newKeySet();

    /** A null id is ignored. */
    public void add(UUID playerId) {
        if (playerId != null) {
            staff.add(playerId);
        }
    }

    public void remove(UUID playerId) {
        if (playerId != null) {
            staff.remove(playerId);
        }
    }

    /** Whether the player is currently registered as staff; false for a null id. */
    public boolean isStaff(UUID playerId) {
        return playerId != null && staff.contains(playerId);
    }
}
