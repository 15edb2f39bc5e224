// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

/** An entity is knocked back. */
public class EntityKnockbackEvent extends EntityEvent implements org.bukkit.event.Cancellable {

    /** What knocked the entity back. */
    public enum KnockbackCause {
        DAMAGE,
        ENTITY_ATTACK,
        EXPLOSION,
        SHIELD_BLOCK,
        SWEEP_ATTACK,
        UNKNOWN
    }

    private final KnockbackCause cause;
    private final double force;
    private final Vector knockback;
    private final Vector finalKnockback;

    /** {@code knockback} is the push alone; {@code finalKnockback} the velocity it leaves the entity with. */
    public EntityKnockbackEvent(final LivingEntity entity, final KnockbackCause cause, final double force,
            final Vector knockback, final Vector finalKnockback) {
        super(entity);
        this.cause = cause;
        this.force = force;
        this.knockback = knockback;
        this.finalKnockback = finalKnockback;
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    public KnockbackCause getCause() {
        return cause;
    }

    public double getForce() {
        return force;
    }

    public Vector getKnockback() {
        return knockback;
    }

    public Vector getFinalKnockback() {
        return finalKnockback;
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
