// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * A click in an open inventory. Raw slots number the top inventory first; a negative raw slot
 * is a click outside the window. Cancelling it leaves the items where they are.
 */
public class InventoryClickEvent extends Event implements Cancellable {

    private final Inventory inventory;
    private final HumanEntity whoClicked;
    private final int rawSlot;
    private boolean cancelled;

    public InventoryClickEvent(final Inventory inventory, final HumanEntity whoClicked, final int rawSlot) {
        this.inventory = inventory;
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
    }

    /** The top inventory of the window clicked in. */
    public Inventory getInventory() {
        return inventory;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }

    /** The window clicked in: {@link #getInventory()} is its top inventory. */
    public InventoryView getView() {
        return new InventoryView() {
            @Override
            public Inventory getTopInventory() {
                return inventory;
            }

            @Override
            public HumanEntity getPlayer() {
                return whoClicked;
            }
        };
    }
}
