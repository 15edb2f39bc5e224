// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.block;

import org.bukkit.block.Block;

/** A block is being updated by a neighbour change. */
public class BlockPhysicsEvent extends BlockEvent implements org.bukkit.event.Cancellable {

    public BlockPhysicsEvent(final Block block) {
        super(block);
    }

    private boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        cancelled = cancel;
    }
}
