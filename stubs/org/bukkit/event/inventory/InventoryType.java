// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.inventory;

/** The kinds of inventory. */
public enum InventoryType {
    CHEST, PLAYER, ENDER_CHEST, ANVIL, CRAFTING
}
