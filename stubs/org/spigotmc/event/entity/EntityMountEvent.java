// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.spigotmc.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.entity.EntityEvent;

/** An entity mounted another. */
public class EntityMountEvent extends EntityEvent implements Cancellable {

    private final Entity mount;
    private boolean cancelled;

    public EntityMountEvent(final Entity what, final Entity mount) {
        super(what);
        this.mount = mount;
    }

    public Entity getMount() {
        return mount;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }
}
