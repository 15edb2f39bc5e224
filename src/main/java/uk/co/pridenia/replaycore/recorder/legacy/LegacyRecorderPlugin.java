/*
 * Bukkit entry point that hands all work to a LegacyRecorderRuntime. Enabling creates and starts
 * it, and disables the plugin if start returns false. Disabling stops it and drops the reference.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import org.bukkit.plugin.java.JavaPlugin;

public final class LegacyRecorderPlugin extends JavaPlugin {

    static final String ENV_SERVER_NAME = "REPLAYCORE_SERVER_NAME";

    private LegacyRecorderRuntime runtime;

    @Override
    public void onEnable() {
        runtime = new LegacyRecorderRuntime(this);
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
                runtime = null;
            }
        }
    }

    /**
     * Passes straight to LegacyRecorderRuntime.joinStatus.
     */
    static String awaitFinaliseThread(Thread thread, long timeoutMillis) {
        return LegacyRecorderRuntime.joinStatus(thread, timeoutMillis);
    }
}
