// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity got on another entity. */
public class EntityMountEvent extends EntityEvent implements org.bukkit.event.Cancellable {

    private final Entity mount;

    public EntityMountEvent(final Entity what, final Entity mount) {
        super(what);
        this.mount = mount;
    }

    /** The entity being ridden. */
    public Entity getMount() {
        return mount;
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
