// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Loaded plug-ins and their event listeners; {@code standin.StandInPluginManager} is the implementation. */
public interface PluginManager {

    /** Registers the {@code @EventHandler} methods of {@code listener} for {@code plugin}. */
    void registerEvents(Listener listener, Plugin plugin);

    /** Disables {@code plugin} (also while it is still enabling), dropping its listeners, tasks and services. */
    void disablePlugin(Plugin plugin);

    boolean isPluginEnabled(String name);

    /** The loaded plug-in called {@code name}, enabled or not, or {@code null}. */
    Plugin getPlugin(String name);
}
