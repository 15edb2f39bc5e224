// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.entity;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A player placed an entity (boat, minecart, armor stand, end crystal). */
public class EntityPlaceEvent extends EntityEvent implements org.bukkit.event.Cancellable {

    private final Player player;
    private final Block block;
    private final BlockFace blockFace;

    public EntityPlaceEvent(final Entity entity, final Player player, final Block block, final BlockFace blockFace) {
        super(entity);
        this.player = player;
        this.block = block;
        this.blockFace = blockFace;
    }

    /** The player who placed it, or {@code null}. */
    public Player getPlayer() {
        return player;
    }

    /** The block it was placed against. */
    public Block getBlock() {
        return block;
    }

    public BlockFace getBlockFace() {
        return blockFace;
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
