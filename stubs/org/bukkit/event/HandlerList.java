// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginManager;

/** The handler list of an event type; here only for dropping a listener's handlers. */
public class HandlerList {

    private final Class<? extends Event> eventType;

    /** The list of {@code eventType}'s handlers (those whose parameter it fits). */
    public HandlerList(final Class<? extends Event> eventType) {
        this.eventType = eventType;
    }

    /** Drops {@code listener}'s handlers of this list's event type. */
    public void unregister(final Listener listener) {
        drop(listener, eventType);
    }

    /** Drops every handler of {@code listener}. */
    public static void unregisterAll(final Listener listener) {
        drop(listener, Event.class);
    }

    private static void drop(final Listener listener, final Class<? extends Event> eventType) {
        final PluginManager manager = Bukkit.getPluginManager();
        if (manager != null) {
            manager.unregisterEvents(listener, eventType);
        }
    }
}
