// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/** A piston retracted. */
public class BlockPistonRetractEvent extends BlockEvent implements Cancellable {

    private final List<Block> blocks;
    private final BlockFace direction;
    private boolean cancelled;

    public BlockPistonRetractEvent(final Block block, final List<Block> blocks, final BlockFace direction) {
        super(block);
        this.blocks = blocks;
        this.direction = direction;
    }

    /** The blocks the piston pulls. */
    public List<Block> getBlocks() {
        return blocks;
    }

    /** The direction the blocks move. */
    public BlockFace getDirection() {
        return direction;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }
}
