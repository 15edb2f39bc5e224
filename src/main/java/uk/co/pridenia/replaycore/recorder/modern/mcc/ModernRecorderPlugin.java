/*
 * Bukkit plugin entry point that hands startup and shutdown to a ModernRecorderRuntime. onEnable
 * builds the runtime and disables this plugin if start() returns false. onDisable stops the
 * runtime and clears the field even when stop() throws. The constants are package-private, so
 * other classes in the package can read these environment variable names, time limits and bounds.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import org.bukkit.plugin.java.JavaPlugin;

/** Paper JavaPlugin entrypoint for the ReplayCore recorder. */
public final class ModernRecorderPlugin extends JavaPlugin {
    static final String ENV_LICENSE_KEY = "REPLAYCORE_LICENSE_KEY";
    static final String ENV_SERVER_ID = "REPLAYCORE_SERVER_ID";
    static final String ENV_API_BASE_URL = "REPLAYCORE_API_BASE_URL";
    static final String ENV_TENANT_ID = "REPLAYCORE_TENANT_ID";
    static final String ENV_KEY_ID = "REPLAYCORE_KEY_ID";
    static final String ENV_SIGNING_SECRET = "REPLAYCORE_SIGNING_SECRET";
    static final String ENV_SERVER_NAME = "REPLAYCORE_SERVER_NAME";
    static final String ENV_SERVER_FINGERPRINT = "REPLAYCORE_SERVER_FINGERPRINT";
    static final String ENV_QUALITY = "REPLAYCORE_QUALITY";
    static final long DISABLE_UPLOAD_DRAIN_MILLIS = 18_000L;
    static final long DISABLE_FINALISE_JOIN_MILLIS = 25_000L;

    static final int DEFAULT_SHUTDOWN_FINALISE_CAP_SECONDS = 90;
    static final int MIN_SHUTDOWN_FINALISE_CAP_SECONDS = 5;
    static final int MAX_SHUTDOWN_FINALISE_CAP_SECONDS = 600;

    static final int DEFAULT_RECOVERY_MINIMUM_DURATION_SECONDS = 10;
    static final long RECOVERY_WAIT_MILLIS = 15_000L;

    /** Half the available processors, clamped to 1..4. */
    static int finalisePoolSize(int availableProcessors) {
        // Integer division halves the count before clamping. 8 processors give 4, 1 gives 0 raised
        // to 1, and 16 give 8 capped at 4.
        return Math.max(1, Math.min(4, availableProcessors / 2));
    }


    private ModernRecorderRuntime runtime;

    @Override
    public void onEnable() {
        runtime = new ModernRecorderRuntime(this);
        if (!runtime.start()) {
            // A failed start turns the plugin off rather than leaving it enabled without a running
            // runtime.
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // The null check makes onDisable do nothing if no runtime was created or it was already
        // cleared.
        if (runtime != null) {
            try {
                runtime.stop();
            } finally {
                // Clearing in finally means a throwing stop() still drops the reference, so a
                // repeated onDisable call does nothing.
                runtime = null;
            }
        }
    }
}
