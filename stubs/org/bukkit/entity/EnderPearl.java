// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A thrown ender pearl. */
public interface EnderPearl extends Projectile {
}
