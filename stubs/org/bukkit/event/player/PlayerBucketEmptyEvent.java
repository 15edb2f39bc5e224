// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player emptied a bucket. */
public class PlayerBucketEmptyEvent extends PlayerEvent implements Cancellable {

    private final Block blockClicked;
    private final BlockFace blockFace;
    private final Material bucket;
    private boolean cancelled;

    public PlayerBucketEmptyEvent(final Player who, final Block blockClicked, final BlockFace blockFace, final Material bucket) {
        super(who);
        this.blockClicked = blockClicked;
        this.blockFace = blockFace;
        this.bucket = bucket;
    }

    public Block getBlockClicked() {
        return blockClicked;
    }

    /** The face of the clicked block the liquid goes out of. */
    public BlockFace getBlockFace() {
        return blockFace;
    }

    /** The bucket emptied, e.g. {@code WATER_BUCKET}. */
    public Material getBucket() {
        return bucket;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    /** The block the liquid is placed into: the one on the clicked face. */
    public Block getBlock() {
        return blockClicked.getRelative(blockFace);
    }
}
