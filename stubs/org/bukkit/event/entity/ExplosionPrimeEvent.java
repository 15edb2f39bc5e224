// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity is about to explode. */
public class ExplosionPrimeEvent extends EntityEvent implements Cancellable {

    private final float radius;
    private final boolean fire;
    private boolean cancelled;

    public ExplosionPrimeEvent(final Entity what, final float radius, final boolean fire) {
        super(what);
        this.radius = radius;
        this.fire = fire;
    }

    public float getRadius() {
        return radius;
    }

    /** Whether the explosion sets fires. */
    public boolean getFire() {
        return fire;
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
