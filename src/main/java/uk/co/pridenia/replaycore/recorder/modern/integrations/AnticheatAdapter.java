package uk.co.pridenia.replaycore.recorder.modern.integrations;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.slf4j.Logger;

/**
 * A Bukkit anticheat adapter. Detects its target anticheat and, when found, wires it into the
 * integration pipeline.
 */
public interface AnticheatAdapter {

    /** Stable identifier of this adapter. */
    String id();

    /**
     * Detect and, if present, wire into the sink.
     *
     * @return the resulting {@link IntegrationStatus}
     */
    IntegrationStatus activate(
        org.bukkit.plugin.Plugin plugin,
        org.bukkit.plugin.PluginManager pluginManager,
        PluginDetector detector,
        org.slf4j.Logger logger
    );
}
