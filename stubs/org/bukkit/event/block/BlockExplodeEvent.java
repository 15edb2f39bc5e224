// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A block (a bed in the nether, say) exploded. */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {

    private final List<Block> blocks;
    private boolean cancelled;

    public BlockExplodeEvent(final Block what, final List<Block> blocks) {
        super(what);
        this.blocks = blocks;
    }

    /** The blocks the explosion destroys; listeners may remove some. */
    public List<Block> blockList() {
        return blocks;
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
