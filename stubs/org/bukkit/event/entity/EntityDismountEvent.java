// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity got off the entity it rode. */
public class EntityDismountEvent extends EntityEvent implements org.bukkit.event.Cancellable {

    private final Entity dismounted;

    public EntityDismountEvent(final Entity what, final Entity dismounted) {
        super(what);
        this.dismounted = dismounted;
    }

    /** The entity that was ridden. */
    public Entity getDismounted() {
        return dismounted;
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
