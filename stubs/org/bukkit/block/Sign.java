// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block;

import org.bukkit.DyeColor;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

/** A sign's state: its four lines. */
public interface Sign extends BlockState {

    String[] getLines();

    SignSide getSide(Side side);

    /** The dye colour of the front text. */
    DyeColor getColor();

    /** Whether the front text glows. */
    boolean isGlowingText();
}
