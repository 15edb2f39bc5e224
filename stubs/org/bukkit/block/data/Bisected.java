// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block.data;

/** Block data of a two-block-high block (door, tall plant): which half this is. */
public interface Bisected extends BlockData {

    /** The upper or the lower half. */
    enum Half {
        TOP,
        BOTTOM
    }

    Half getHalf();
}
