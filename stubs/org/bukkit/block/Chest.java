// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

/** A chest's state; its inventory is the chest's own half. */
public interface Chest extends BlockState, InventoryHolder {
}
