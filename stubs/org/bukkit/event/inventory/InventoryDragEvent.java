// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** Items dragged across several raw slots of an open window. */
public class InventoryDragEvent extends Event implements Cancellable {

    private final Inventory inventory;
    private final Set<Integer> rawSlots;
    private boolean cancelled;

    public InventoryDragEvent(final Inventory inventory, final Set<Integer> rawSlots) {
        this.inventory = inventory;
        this.rawSlots = Collections.unmodifiableSet(new LinkedHashSet<>(rawSlots));
    }

    /** The top inventory of the window dragged in. */
    public Inventory getInventory() {
        return inventory;
    }

    public Set<Integer> getRawSlots() {
        return rawSlots;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        this.cancelled = cancel;
    }
}
