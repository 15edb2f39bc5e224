// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory;

import org.bukkit.event.inventory.InventoryType;
import org.bukkit.Location;

/** A fixed number of item slots; {@code standin.StandInInventory} is the implementation. */
public interface Inventory {

    InventoryHolder getHolder();

    int getSize();

    /** The item in {@code slot}, or {@code null} when it is empty. */
    ItemStack getItem(int slot);

    /** Puts {@code item} in {@code slot}; {@code null} empties it. */
    void setItem(int slot, ItemStack item);

    /** Empties every slot. */
    void clear();

    /** A copy of the slots; empty slots are {@code null}. */
    ItemStack[] getContents();

    InventoryType getType();

    /** Where the inventory's block is, or {@code null} for one without a block (a player's, a menu). */
    Location getLocation();
}
