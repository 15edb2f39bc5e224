// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/** An entity took damage from another entity. */
public class EntityDamageByEntityEvent extends EntityDamageEvent {

    private final Entity damager;

    public EntityDamageByEntityEvent(final Entity damager, final Entity damagee, final DamageCause cause, final double damage) {
        super(damagee, cause, damage);
        this.damager = damager;
    }

    public Entity getDamager() {
        return damager;
    }

    private boolean critical;

    public EntityDamageByEntityEvent(final Entity damager, final Entity damagee, final DamageCause cause,
            final double damage, final boolean critical) {
        this(damager, damagee, cause, damage);
        this.critical = critical;
    }

    /** Whether the hit was a critical (falling) hit. */
    public boolean isCritical() {
        return critical;
    }
}
