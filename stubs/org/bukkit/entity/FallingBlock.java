// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** A falling block (sand, gravel, an anvil). */
public interface FallingBlock extends Entity {

    /** The block it will place when it lands. */
    Material getMaterial();

    BlockData getBlockData();
}
