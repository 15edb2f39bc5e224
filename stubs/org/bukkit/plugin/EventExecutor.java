// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

/** Runs a listener for one event; used with {@code PluginManager.registerEvent}. */
public interface EventExecutor {

    void execute(Listener listener, Event event);
}
