// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.projectiles;

/** Whatever launched a projectile (a living entity or a dispenser). */
public interface ProjectileSource {
}
