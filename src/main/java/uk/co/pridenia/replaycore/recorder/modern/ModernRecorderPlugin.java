/*
 * Bukkit entry point that hands the whole recorder lifecycle to a ModernRecorderRuntime. If
 * start() returns false on enable, the plugin disables itself. On disable the runtime is stopped
 * and the reference is cleared even if stop() throws. The constants name environment variables and
 * timing and size limits that are kept here at package level.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point for the recorder.
 */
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
    /**
     * Bounded disable-time upload drain budget.
     */
    static final long DISABLE_UPLOAD_DRAIN_MILLIS = 18000L;
    /**
     * Bounded join after the drain deadline.
     */
    static final long DISABLE_FINALISE_JOIN_MILLIS = 25000L;
    static final int DEFAULT_SHUTDOWN_FINALISE_CAP_SECONDS = 90;
    static final int MIN_SHUTDOWN_FINALISE_CAP_SECONDS = 5;
    static final int MAX_SHUTDOWN_FINALISE_CAP_SECONDS = 600;
    static final int DEFAULT_RECOVERY_MINIMUM_DURATION_SECONDS = 10;
    static final long RECOVERY_WAIT_MILLIS = 15000L;

    /**
     * Null before enable and after disable, which onDisable checks so it never stops a runtime
     * twice.
     */
    private ModernRecorderRuntime runtime;

    /**
     * Half the available processors, clamped to 1..4.
     */
    static int finalisePoolSize(int availableProcessors) {
        // Integer division and then clamping: 8 processors give 4, 6 give 3, 16 give 4, and 1
        // gives 0 which is raised to 1.
        return Math.max(1, Math.min(4, availableProcessors / 2));
    }

    @Override
    public void onEnable() {
        runtime = new ModernRecorderRuntime(this);
        if (!runtime.start()) {
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        if (runtime != null) {
            try {
                runtime.stop();
            } finally {
                // Clearing the reference in finally means a failed stop still leaves the plugin
                // with no runtime.
                runtime = null;
            }
        }
    }
}
