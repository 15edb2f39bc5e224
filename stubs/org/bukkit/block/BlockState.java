// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** A copy of a block's state, with its tile data for tile blocks. */
public interface BlockState {

    Block getBlock();

    Location getLocation();

    Material getType();

    /** The legacy (pre-1.13) numeric block id. */
    int getTypeId();

    /** The legacy (pre-1.13) 4-bit data value. */
    byte getRawData();

    int getX();

    int getY();

    int getZ();

    BlockData getBlockData();
}
