/*
 * Feeds player join and quit events to a ScoreboardCapture. Joins register the player by UUID and
 * then by Player, and quits record entry 12 for the UUID with the other fields empty.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

final class ModernScoreboardLifecycleListener implements Listener {
    private final ScoreboardCapture capture;

    ModernScoreboardLifecycleListener(ScoreboardCapture capture) {
        this.capture = capture;
    }

    /**
     * LOWEST runs before handlers of higher priority, so the player is tracked before they can
     * change scoreboard state on join.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        capture.track(event.getPlayer().getUniqueId());
        capture.track(event.getPlayer());
    }

    /**
     * MONITOR runs after all other quit handlers, so their effects are in place before the record
     * is made.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        capture.record(12, event.getPlayer().getUniqueId(), null, null, null, null, 0);
    }
}
