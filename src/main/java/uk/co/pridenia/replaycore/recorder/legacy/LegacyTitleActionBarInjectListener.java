/*
 * Ties the packet injector to player sessions: a joining player is passed to injector.inject and a
 * quitting player to injector.eject, both at MONITOR priority. Any Throwable is caught and sent to
 * ReplayLog.logErrorOnce with the handler name, so an injection failure does not interrupt the
 * join or quit.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Hands joining and leaving players to the {@link TitleActionBarPacketInjector}.
 */
final class LegacyTitleActionBarInjectListener implements Listener {
    private final TitleActionBarPacketInjector injector;

    LegacyTitleActionBarInjectListener(TitleActionBarPacketInjector injector) {
        this.injector = injector;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent evt) {
        try {
            injector.inject(evt.getPlayer());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyTitleActionBarInjectListener#onJoin", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent evt) {
        try {
            injector.eject(evt.getPlayer());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyTitleActionBarInjectListener#onQuit", t);
        }
    }
}
