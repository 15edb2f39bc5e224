// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player filled a bucket. */
public class PlayerBucketFillEvent extends PlayerEvent implements Cancellable {

    private final Block blockClicked;
    private boolean cancelled;

    public PlayerBucketFillEvent(final Player who, final Block blockClicked) {
        super(who);
        this.blockClicked = blockClicked;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    /** The liquid block being scooped up. */
    public Block getBlock() {
        return blockClicked;
    }
}
