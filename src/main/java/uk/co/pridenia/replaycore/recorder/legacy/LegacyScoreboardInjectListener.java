/*
 * Attaches the ScoreboardPacketInjector to each player as they join and detaches it when they
 * quit. Failures from either call are logged and never propagate.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

final class LegacyScoreboardInjectListener implements Listener {

    private final ScoreboardPacketInjector injector;

    LegacyScoreboardInjectListener(ScoreboardPacketInjector injector) {
        this.injector = injector;
    }

    /**
     * LOWEST priority runs this before join handlers at higher priorities, so those handlers see
     * an injected player.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        try {
            injector.inject(event.getPlayer());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyScoreboardInjectListener#onJoin", t);
        }
    }

    /**
     * MONITOR runs after other quit handlers, so ejection comes last.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        try {
            injector.eject(event.getPlayer());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyScoreboardInjectListener#onQuit", t);
        }
    }
}
