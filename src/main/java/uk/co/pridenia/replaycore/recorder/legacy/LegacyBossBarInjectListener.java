/*
 * Passes each joining player to the boss bar injector's inject and each quitting player to its
 * eject, both from MONITOR handlers so they run after lower-priority listeners.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Injects boss bar packet handlers on join, removes on quit. */
final class LegacyBossBarInjectListener implements Listener {
    private final BossBarPacketInjector injector;

    LegacyBossBarInjectListener(BossBarPacketInjector injector) {
        this.injector = injector;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // Any throwable from inject is caught and handed to ReplayLog.logErrorOnce, so it never
        // escapes into event dispatch.
        try {
            injector.inject(event.getPlayer());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBossBarInjectListener#onJoin", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Same guard for eject, under its own key so join and quit failures are logged apart.
        try {
            injector.eject(event.getPlayer());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBossBarInjectListener#onQuit", t);
        }
    }
}
