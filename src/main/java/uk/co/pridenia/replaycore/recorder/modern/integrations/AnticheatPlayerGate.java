package uk.co.pridenia.replaycore.recorder.modern.integrations;

import org.bukkit.entity.Player;

/**
 * Per-player suppression gate. When {@link #suppressed} returns {@code true} for a player, flags
 * about that player are neither emitted as events nor bookmarked.
 */
public interface AnticheatPlayerGate {

    /** Gate that never suppresses. */
    AnticheatPlayerGate ALLOW_ALL = player -> false;

    /** @return {@code true} to drop every integration signal about {@code player} */
    boolean suppressed(Player player);
}
