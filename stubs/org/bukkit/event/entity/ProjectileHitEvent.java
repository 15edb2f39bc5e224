// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.entity.Projectile;
import org.bukkit.entity.Entity;

/** A projectile hit a block or an entity. */
public class ProjectileHitEvent extends EntityEvent {

    public ProjectileHitEvent(final Projectile projectile) {
        super(projectile);
    }

    @Override
    public Projectile getEntity() {
        return (Projectile) entity;
    }

    private Entity hitEntity;

    public ProjectileHitEvent(final Projectile projectile, final Entity hitEntity) {
        this(projectile);
        this.hitEntity = hitEntity;
    }

    /** The entity hit, or {@code null}. */
    public Entity getHitEntity() {
        return hitEntity;
    }
}
