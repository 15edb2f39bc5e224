// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory;

/** A fixed number of item slots; {@code standin.StandInInventory} is the implementation. */
public interface Inventory {

    InventoryHolder getHolder();

    int getSize();

    /** The item in {@code slot}, or {@code null} when it is empty. */
    ItemStack getItem(int slot);

    /** Puts {@code item} in {@code slot}; {@code null} empties it. */
    void setItem(int slot, ItemStack item);
}
