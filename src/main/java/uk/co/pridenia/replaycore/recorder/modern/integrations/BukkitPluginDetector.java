/*
 * Looks up plugins by name in a Bukkit PluginManager and wraps the first match as an
 * OptionalPlugin.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class BukkitPluginDetector implements PluginDetector {

    private final PluginManager pluginManager;

    public BukkitPluginDetector(PluginManager pluginManager) {
        this.pluginManager = pluginManager;
    }

    @Override
    public OptionalPlugin find(String... names) {
        // Names are tried in order, so the first installed one wins even if it is disabled; its
        // enabled flag is passed on for callers to check.
        for (String name : names) {
            Plugin plugin = pluginManager.getPlugin(name);
            if (plugin != null) {
                return new OptionalPlugin(plugin.getName(), plugin.getDescription().getVersion(), plugin.isEnabled(), plugin.getClass().getClassLoader());
            }
        }
        // Returns null when no name matches, including when names is empty.
        return null;
    }
}
