// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block;

/** A block state with an inventory (chest, barrel, furnace...). */
public interface Container extends BlockState, org.bukkit.inventory.InventoryHolder {
}
