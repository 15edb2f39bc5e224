// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.Vector;

/** An entity is knocked back by another entity. */
public class EntityKnockbackByEntityEvent extends EntityKnockbackEvent {

    private final Entity sourceEntity;

    public EntityKnockbackByEntityEvent(final LivingEntity entity, final Entity sourceEntity,
            final KnockbackCause cause, final double force, final Vector knockback, final Vector finalKnockback) {
        super(entity, cause, force, knockback, finalKnockback);
        this.sourceEntity = sourceEntity;
    }

    /** The entity that caused the knockback. */
    public Entity getSourceEntity() {
        return sourceEntity;
    }
}
