package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Players left out of the recording because they hold the replay-exempt permission. The join and
 * quit listener keeps the membership current; the capture configuration switches the feature on
 * and off. While it is off nobody is exempt, but the membership is kept, so switching it back on
 * needs no rescan. Safe to use from any thread.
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

    /** Records a player holding the permission; null is ignored. */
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

    /** Whether the player is currently left out: the feature is on and the player is a member. */
    public boolean isExempt(UUID playerId) {
        return enabled && playerId != null && members.contains(playerId);
    }

    /** Same as {@link #isExempt(UUID)}. */
    public boolean contains(UUID playerId) {
        return isExempt(playerId);
    }

    /** Number of players holding the permission, whether or not the feature is on. */
    public int exemptCount() {
        return members.size();
    }
}
