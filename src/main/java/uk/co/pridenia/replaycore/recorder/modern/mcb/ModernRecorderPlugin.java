/*
 * Bukkit plugin entry point that hands its whole lifecycle to a ModernRecorderRuntime. Enabling
 * creates and starts the runtime and disables the plugin if start reports failure. Disabling stops
 * the runtime and always clears the reference afterwards. It also holds shared configuration
 * names, shutdown timing limits and a rule for sizing the finalise thread pool.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import org.bukkit.plugin.java.JavaPlugin;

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
    /**
     * The shutdown finalise cap defaults to 90 seconds, within 5 to 600.
     */
    static final int MIN_SHUTDOWN_FINALISE_CAP_SECONDS = 5;
    static final int MAX_SHUTDOWN_FINALISE_CAP_SECONDS = 600;
    static final int DEFAULT_RECOVERY_MINIMUM_DURATION_SECONDS = 10;
    static final long RECOVERY_WAIT_MILLIS = 15_000L;

    /**
     * Half the processors, clamped to 1..4: 1 gives 0 and then 1, 6 gives 3, and 16 gives 8 and
     * then 4.
     */
    static int finalisePoolSize(int availableProcessors) {
        return Math.max(1, Math.min(4, availableProcessors / 2));
    }

    private ModernRecorderRuntime runtime;

    @Override
    public void onEnable() {
        runtime = new ModernRecorderRuntime(this);
        // A false start disables this plugin, so Bukkit then calls onDisable, which stops the
        // partly started runtime.
        if (!runtime.start()) {
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        if (runtime != null) {
            // Null when enable never ran or a previous disable already cleared it.
            try {
                runtime.stop();
            } finally {
                // Cleared in finally so that a stop that throws is not retried on a later disable.
                runtime = null;
            }
        }
    }
}
