// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** Liquid flowed, or a dragon egg teleported, from one block to another. */
public class BlockFromToEvent extends BlockEvent implements Cancellable {

    private final Block toBlock;
    private boolean cancelled;

    public BlockFromToEvent(final Block block, final Block toBlock) {
        super(block);
        this.toBlock = toBlock;
    }

    /** The block the liquid flows into. */
    public Block getToBlock() {
        return toBlock;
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
