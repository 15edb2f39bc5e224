// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A human (a player) that can click in an inventory. */
public interface HumanEntity extends Entity {
}
