// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player placed a block. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    private final Player thePlayer;
    private boolean cancelled;

    public BlockPlaceEvent(final Block placedBlock, final Player thePlayer) {
        super(placedBlock);
        this.thePlayer = thePlayer;
    }

    public Player getPlayer() {
        return thePlayer;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    /** The block placed (the same as {@link #getBlock()}). */
    public Block getBlockPlaced() {
        return getBlock();
    }
}
