package uk.co.pridenia.replaycore.menu;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks an inventory as a ReplayCore menu and remembers what it was drawn from: the definition,
 * the page shown and the manager's generation at render time.
 *
 * <p>{@link MenuListener} recognises menus by this holder, and {@link MenuManager} compares the
 * generation to tell a stale inventory from a current one.
 */
public final class MenuHolder implements InventoryHolder {

    private final MenuDefinition definition;
    private final int page;
    private final long generation;
    /** Set once, right after the inventory is created with this holder. */
    private Inventory inventory;

    MenuHolder(MenuDefinition definition, int page, long generation) {
        this.definition = definition;
        this.page = page;
        this.generation = generation;
    }

    /** Links the inventory that was created with this holder. */
    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** The definition the inventory was rendered from. */
    public MenuDefinition definition() {
        return definition;
    }

    /** The page shown, 0-based; always 0 for a menu without pagination. */
    public int page() {
        return page;
    }

    /** The manager's generation when the inventory was rendered. */
    public long generation() {
        return generation;
    }
}
