// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A block was set on fire. */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {

    private boolean cancelled;

    public BlockIgniteEvent(final Block theBlock) {
        super(theBlock);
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
