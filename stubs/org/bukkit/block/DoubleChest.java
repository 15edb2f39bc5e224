// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Two chests side by side holding one large inventory. */
public class DoubleChest implements InventoryHolder {

    private final Chest left;
    private final Chest right;
    private final Inventory inventory;

    public DoubleChest(final Chest left, final Chest right, final Inventory inventory) {
        this.left = left;
        this.right = right;
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** The point half-way between the two halves. */
    public Location getLocation() {
        final Location a = left.getLocation();
        final Location b = right.getLocation();
        return new Location(a.getWorld(), (a.getX() + b.getX()) / 2.0, (a.getY() + b.getY()) / 2.0,
                (a.getZ() + b.getZ()) / 2.0);
    }
}
