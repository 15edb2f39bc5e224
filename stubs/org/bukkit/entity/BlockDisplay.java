// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

/** A display entity showing a block. */
public interface BlockDisplay extends Display {

    BlockData getBlock();
}
