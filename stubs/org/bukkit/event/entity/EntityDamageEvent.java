// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity took damage. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {

    private final DamageCause cause;
    private final double damage;
    private boolean cancelled;

    public EntityDamageEvent(final Entity damagee, final DamageCause cause, final double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() {
        return cause;
    }

    public double getDamage() {
        return damage;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    /** The damage after armour and effects; the stand-in applies none, so it is the raw damage. */
    public double getFinalDamage() {
        return damage;
    }

    /** What caused the damage. */
    public enum DamageCause {
        CONTACT, ENTITY_ATTACK, PROJECTILE, SUFFOCATION, FALL, FIRE, FIRE_TICK, LAVA, DROWNING,
        BLOCK_EXPLOSION, ENTITY_EXPLOSION, VOID, LIGHTNING, SUICIDE, STARVATION, POISON, MAGIC,
        WITHER, FALLING_BLOCK, THORNS, CUSTOM, ENTITY_SWEEP_ATTACK
    }
}
