// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;

/** Loaded plug-ins and their event listeners; {@code standin.StandInPluginManager} is the implementation. */
public interface PluginManager {

    /** Registers the {@code @EventHandler} methods of {@code listener} for {@code plugin}. */
    void registerEvents(Listener listener, Plugin plugin);

    /**
     * Drops the handlers of {@code listener} whose event type is {@code eventType} or a subtype
     * (what {@code HandlerList} asks of the server).
     */
    void unregisterEvents(Listener listener, Class<? extends org.bukkit.event.Event> eventType);

    /** Disables {@code plugin} (also while it is still enabling), dropping its listeners, tasks and services. */
    void disablePlugin(Plugin plugin);

    boolean isPluginEnabled(String name);

    /** The loaded plug-in called {@code name}, enabled or not, or {@code null}. */
    Plugin getPlugin(String name);

    /** Every loaded plug-in, in load order. */
    Plugin[] getPlugins();

    /** Registers {@code executor} to run for events of type {@code event} (and its subtypes). */
    void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                       EventExecutor executor, Plugin plugin, boolean ignoreCancelled);
}
