/*
 * Forwards player joins and quits to a scoreboard capture object. Joins run at LOWEST priority,
 * before most other listeners, and pass first the player's UUID and then the Player itself. Quits
 * run at MONITOR, after other listeners, and send code 12 with the UUID while the remaining
 * arguments are null or 0. Nothing here filters by arena or suppression.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Minimal scoreboard lifecycle bridge: forwards player joins and quits to the
 * scoreboard capture.
 */
final class ModernScoreboardLifecycleListener implements Listener {
    private final au capture;

    ModernScoreboardLifecycleListener(au capture) {
        this.capture = capture;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        var uuid = event.getPlayer().getUniqueId();
        capture.a(uuid);
        capture.a(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        var uuid = event.getPlayer().getUniqueId();
        capture.a(
                12,
                uuid,
                null,
                null,
                null,
                null,
                0
        );
    }
}
