// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** An arrow or trident. */
public interface AbstractArrow extends Projectile {
}
