// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** Something that happened to a block. */
public abstract class BlockEvent extends Event {

    protected Block block;

    protected BlockEvent(final Block theBlock) {
        this.block = theBlock;
    }

    public final Block getBlock() {
        return block;
    }
}
