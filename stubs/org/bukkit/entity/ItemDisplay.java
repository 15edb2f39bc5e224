// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/** A display entity showing an item. */
public interface ItemDisplay extends Display {

    ItemStack getItemStack();
}
