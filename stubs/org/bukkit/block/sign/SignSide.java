// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block.sign;

import org.bukkit.DyeColor;

/** One side of a sign: its lines, dye colour and glow. */
public interface SignSide {

    /** The four lines, legacy-formatted. */
    String[] getLines();

    DyeColor getColor();

    boolean isGlowingText();
}
