// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory;

/** The inventory of an anvil. */
public interface AnvilInventory extends Inventory {

    /** The experience levels the repair costs. */
    int getRepairCost();
}
