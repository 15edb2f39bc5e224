// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** A non-player entity went through a portal. */
public class EntityPortalEvent extends EntityEvent implements Cancellable {

    private final Location from;
    private final Location to;
    private boolean cancelled;

    public EntityPortalEvent(final Entity entity, final Location from, final Location to) {
        super(entity);
        this.from = from;
        this.to = to;
    }

    public Location getFrom() {
        return from;
    }

    public Location getTo() {
        return to;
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
