// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block;

import org.bukkit.DyeColor;

/** A shulker box. */
public interface ShulkerBox extends Container {

    /** The dye colour, or {@code null} for an undyed box. */
    DyeColor getColor();
}
