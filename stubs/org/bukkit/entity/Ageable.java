// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A mob with a baby and an adult form. */
public interface Ageable extends LivingEntity {

    boolean isAdult();
}
