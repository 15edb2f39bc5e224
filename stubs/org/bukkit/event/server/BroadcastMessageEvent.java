// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.server;

import net.kyori.adventure.text.Component;

/** A message is being broadcast to all players. */
public class BroadcastMessageEvent extends org.bukkit.event.Event implements org.bukkit.event.Cancellable {

    private final Component message;

    public BroadcastMessageEvent(final Component message) {
        this.message = message;
    }

    public Component message() {
        return message;
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        cancelled = cancel;
    }
}
