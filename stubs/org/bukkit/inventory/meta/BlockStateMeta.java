// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

/** An item that carries a block state (a shulker box, a shield's banner). */
public interface BlockStateMeta extends ItemMeta {

    boolean hasBlockState();

    BlockState getBlockState();
}
