/*
 * Drives the shared PacketEvents API through its lifecycle: load builds and installs it for the
 * plugin, init starts it and terminate stops it. Each step first checks the API state and returns
 * false, or does nothing, when called out of order, so calls must go load, then init, then
 * terminate. Errors are logged, never thrown.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.plugin.java.JavaPlugin;

import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEvents;
import uk.co.pridenia.replaycore.libs.packetevents.api.PacketEventsAPI;
import uk.co.pridenia.replaycore.libs.packetevents.spigot.factory.spigot.SpigotPacketEventsBuilder;

final class PacketEventsBootstrap {
    private static final String LOAD_LABEL = "PacketEventsBootstrap#load";
    private static final String INIT_LABEL = "PacketEventsBootstrap#init";
    private static final String TERMINATE_LABEL = "PacketEventsBootstrap#terminate";

    private PacketEventsBootstrap() {
    }

    static boolean load(JavaPlugin plugin) {
        if (plugin == null) {
            throw new IllegalArgumentException("plugin must not be null");
        }
        try {
            // An API that is already loaded is kept and false is returned, so a repeated load
            // never replaces it.
            if (PacketEvents.getAPI() != null && PacketEvents.getAPI().isLoaded()) {
                return false;
            }
            PacketEventsAPI<?> api = SpigotPacketEventsBuilder.build(plugin);
            // This is installed before load(). If load throws, the API stays installed but
            // unloaded, and a later load call builds a new one.
            PacketEvents.setAPI(api);
            // A failure to apply settings is logged on its own label and does not stop loading.
            try {
                api.getSettings()
                        .checkForUpdates(false)
                        .bStats(false);
            } catch (Throwable t) {
                CaptureErrorLog.logError(LOAD_LABEL + ":settings", t);
            }
            api.load();
            return true;
        } catch (Throwable t) {
            CaptureErrorLog.logError(LOAD_LABEL, t);
            return false;
        }
    }

    static boolean init() {
        try {
            PacketEventsAPI<?> api = PacketEvents.getAPI();
            // Returns false when nothing is loaded or init already ran, so init runs at most once
            // per loaded API.
            if (api == null || !api.isLoaded() || api.isInitialized()) {
                return false;
            }
            api.init();
            return true;
        } catch (Throwable t) {
            CaptureErrorLog.logError(INIT_LABEL, t);
            return false;
        }
    }

    /**
     * True while the shared API is initialised (after init, before terminate); false when there
     * is none.
     */
    static boolean isInitialised() {
        PacketEventsAPI<?> api = PacketEvents.getAPI();
        return api != null && api.isInitialized();
    }

    static void terminate() {
        try {
            PacketEventsAPI<?> api = PacketEvents.getAPI();
            if (api == null || !api.isInitialized()) {
                return;
            }
            api.terminate();
        } catch (Throwable t) {
            CaptureErrorLog.logError(TERMINATE_LABEL, t);
        }
    }
}
