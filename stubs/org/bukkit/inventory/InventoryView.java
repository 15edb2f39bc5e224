// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;


/** A player's open inventory window: its top and bottom inventories. */
public interface InventoryView {

    Inventory getTopInventory();

    HumanEntity getPlayer();
}
