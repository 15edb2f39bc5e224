// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory;

/** What an inventory belongs to; a plug-in's own holder type tells its inventories apart. */
public interface InventoryHolder {

    Inventory getInventory();
}
