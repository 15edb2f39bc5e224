package uk.co.pridenia.replaycore.internal.modern;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Players who hold the replay-exempt permission, plus the switch that makes the exemption count.
 *
 * <p>Membership follows permissions whether or not the feature is on; a player counts as exempt
 * only while the feature is enabled (the capture configuration's {@code exemptEnabled}). Safe for
 * use from any thread.
 */
public final class PlayerExemptions {

    private final Set<UUID> members = ConcurrentHashMap.newKeySet();
    private volatile boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** A null id is ignored. */
    public void add(UUID playerId) {
        if (playerId != null) {
            members.add(playerId);
        }
    }

    public void remove(UUID playerId) {
        if (playerId != null) {
            members.remove(playerId);
        }
    }

    /** Whether the player is left out of recordings: the feature is on and the player is listed. */
    public boolean isExempt(UUID playerId) {
        return enabled && playerId != null && members.contains(playerId);
    }

    public boolean contains(UUID playerId) {
        return isExempt(playerId);
    }

    /** Whether any player is currently left out of recordings. */
    public boolean hasExemptions() {
        return enabled && !members.isEmpty();
    }

    /** The number of listed players, whether or not the feature is on. */
    public int playerCount() {
        return members.size();
    }

    /** Same as {@link #playerCount()}. */
    public int exemptCount() {
        return members.size();
    }
}
