// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/** A block formed by itself (snow, ice, obsidian). */
public class BlockFormEvent extends BlockGrowEvent {

    public BlockFormEvent(final Block block, final BlockState newState) {
        super(block, newState);
    }
}
