// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.entity.Firework;

/** A firework exploded. */
public class FireworkExplodeEvent extends EntityEvent implements org.bukkit.event.Cancellable {

    public FireworkExplodeEvent(final Firework firework) {
        super(firework);
    }

    @Override
    public Firework getEntity() {
        return (Firework) entity;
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
