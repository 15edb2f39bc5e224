// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory;

/** The inventory of a horse-like mount: its saddle slot. */
public interface AbstractHorseInventory extends Inventory {

    ItemStack getSaddle();
}
