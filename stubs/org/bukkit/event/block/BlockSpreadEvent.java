// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/** A block spread from a source (fire, grass, mushrooms). */
public class BlockSpreadEvent extends BlockFormEvent {

    public BlockSpreadEvent(final Block block, final BlockState newState) {
        super(block, newState);
    }
}
