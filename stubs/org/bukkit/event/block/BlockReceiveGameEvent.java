// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

/** A sculk sensor or shrieker received a game event. */
public class BlockReceiveGameEvent extends BlockEvent implements org.bukkit.event.Cancellable {

    private final Entity entity;

    /** {@code entity} caused the game event; may be null. */
    public BlockReceiveGameEvent(final Block block, final Entity entity) {
        super(block);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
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
