package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Bridges player lifecycle into the scoreboard capture: a join forgets any
 * recipient state for the uuid and captures a fresh snapshot, and a quit
 * enqueues a record for the leaving player.
 */
final class ModernScoreboardLifecycleListener implements Listener {
    private final ScoreboardPacketCapture capture;

    ModernScoreboardLifecycleListener( final ScoreboardPacketCapture capture) {
        this.capture = capture;
    }

    /**
     * LOWEST runs before other join handlers. Stale recipient state is forgotten first, so the
     * snapshot taken next starts clean.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin( final PlayerJoinEvent event) {
        this.capture.forgetRecipient(event.getPlayer().getUniqueId());
        this.capture.captureSnapshot(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit( final PlayerQuitEvent event) {
        // MONITOR runs after other quit handlers. Event 12 carries only the leaving player's uuid,
        // with every other field null and the trailing value 0.
        this.capture.enqueue(12, event.getPlayer().getUniqueId(), null, null, null, null, 0);
    }
}
