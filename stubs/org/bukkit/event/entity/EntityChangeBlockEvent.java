// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.block.data.BlockData;

/** An entity changed a block (an enderman, a falling block landing). */
public class EntityChangeBlockEvent extends EntityEvent implements Cancellable {

    private final Block block;
    private final Material to;
    private boolean cancelled;

    public EntityChangeBlockEvent(final Entity what, final Block block, final Material to) {
        super(what);
        this.block = block;
        this.to = to;
    }

    public Block getBlock() {
        return block;
    }

    /** The material the block becomes. */
    public Material getTo() {
        return to;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    /** The data the block changes to. */
    public BlockData getBlockData() {
        return to.createBlockData();
    }
}
