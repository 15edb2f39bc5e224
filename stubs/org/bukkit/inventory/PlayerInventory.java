// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory;

import org.bukkit.Material;

/** A player's inventory: 36 storage slots, armour and the selected hotbar slot. */
public interface PlayerInventory extends Inventory {

    /** Boots, leggings, chestplate, helmet; empty slots are {@code null}. */
    ItemStack[] getArmorContents();

    /** The item in the selected hotbar slot, or {@code null}. */
    ItemStack getItemInHand();

    /** Whether any slot holds an item of {@code material}. */
    boolean contains(Material material);

    ItemStack getItemInMainHand();

    ItemStack getItemInOffHand();

    /** The main inventory slots (hotbar and the three rows), without armour and off hand. */
    ItemStack[] getStorageContents();

    /** The selected hotbar slot, 0-8. */
    int getHeldItemSlot();
}
