// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A fishing hook (the pre-1.13 name). */
public interface Fish extends Projectile {
}
