// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A creeper. */
public interface Creeper extends LivingEntity {

    /** Whether the creeper is charged. */
    boolean isPowered();
}
