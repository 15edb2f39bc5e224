// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One block of a world. */
public interface Block {

    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    /** The legacy (pre-1.13) numeric block id. */
    int getTypeId();

    /** The legacy (pre-1.13) 4-bit data value. */
    byte getData();

    /** The neighbour one step towards {@code face}. */
    Block getRelative(BlockFace face);

    /** A copy of this block's state, with its tile data for tile blocks. */
    BlockState getState();

    BlockData getBlockData();
}
