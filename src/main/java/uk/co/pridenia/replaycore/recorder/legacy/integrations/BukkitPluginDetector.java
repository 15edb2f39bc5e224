/*
 * Looks up plugins through the Bukkit PluginManager and reduces the first match to an
 * OptionalPlugin holding name, version and enabled flag.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Bukkit PluginManager backed detector. */
public final class BukkitPluginDetector implements PluginDetector {
    private final PluginManager pluginManager;

    public BukkitPluginDetector(PluginManager pluginManager) {
        if (pluginManager == null) {
            throw new IllegalArgumentException("pluginManager must not be null");
        }
        this.pluginManager = pluginManager;
    }

    /**
     * Tries names in the given order and returns the first installed plugin, even a disabled one;
     * for example find("GrimAC", "Grim") with only Grim installed yields Grim's descriptor.
     * Returns null for a null array or when nothing matches.
     */
    @Override
    public OptionalPlugin find(String ... names) {
        if (names == null) {
            return null;
        }
        for (String name : names) {
            if (name == null) continue;
            Plugin plugin = pluginManager.getPlugin(name);
            if (plugin == null) continue;
            String version = plugin.getDescription() == null ? "" : plugin.getDescription().getVersion();
            return new OptionalPlugin(plugin.getName(), version, plugin.isEnabled());
        }
        return null;
    }
}
