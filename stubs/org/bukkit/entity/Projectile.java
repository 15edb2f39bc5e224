// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** An arrow, snowball, egg, fishing hook or other projectile. */
public interface Projectile extends Entity {

    /** Whatever launched it, or {@code null}. */
    ProjectileSource getShooter();
}
