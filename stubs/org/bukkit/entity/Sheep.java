// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.DyeColor;

/** A sheep. */
public interface Sheep extends Ageable {

    /** The wool colour. */
    DyeColor getColor();

    boolean isSheared();
}
