// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;

/** An entity started or stopped gliding with an elytra. */
public class EntityToggleGlideEvent extends EntityEvent implements org.bukkit.event.Cancellable {

    private final boolean gliding;

    public EntityToggleGlideEvent(final LivingEntity entity, final boolean gliding) {
        super(entity);
        this.gliding = gliding;
    }

    /** Whether the entity starts (true) or stops gliding. */
    public boolean isGliding() {
        return gliding;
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
