// Stand-in of the Paper server for this project's tests and runs: a chest inventory.
package standin;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import java.util.Arrays;
import org.bukkit.event.inventory.InventoryType;

/** A titled chest inventory of 9 to 54 slots. */
public final class StandInInventory implements Inventory {

    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    StandInInventory(final InventoryHolder holder, final int size, final String title) {
        this.holder = holder;
        this.title = title;
        // Any size is taken here, while Paper rejects a chest size that is not a multiple of 9
        // from 9 to 54.
        this.items = new ItemStack[size];
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public ItemStack getItem(final int slot) {
        return items[slot];
    }

    @Override
    public void setItem(final int slot, final ItemStack item) {
        // The passed stack itself is kept, so later changes to it show in this slot; Paper stores
        // a copy.
        items[slot] = item;
    }

    /** The title and the filled slots, runs of equal items shown as one range ({@code 0-8 ...}). */
    @Override
    public String toString() {
        final StringBuilder out = new StringBuilder("'" + title + "' (" + items.length + " slots):");
        int start = 0;
        while (start < items.length) {
            int end = start;
            final String shown = String.valueOf(items[start]);
            while (end + 1 < items.length && String.valueOf(items[end + 1]).equals(shown)) {
                end++;
            }
            if (items[start] != null) {
                out.append(' ').append(start).append(end > start ? "-" + end : "").append('=').append(shown);
                out.append(';');
            }
            start = end + 1;
        }
        return out.toString();
    }

    @Override
    public Location getLocation() {
        return holder instanceof BlockState ? ((BlockState) holder).getLocation() : null;
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    /** Inventories made by {@code createInventory} are chests. */
    @Override
    public InventoryType getType() {
        return InventoryType.CHEST;
    }
}
