package uk.co.pridenia.replaycore.menu;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;

/**
 * Confines interaction to ReplayCore menus: a click is cancelled before dispatch, and a
 * drag touching the menu's own inventory is cancelled, so items cannot be moved.
 */
public final class MenuListener implements Listener {

    private final MenuManager menus;

    public MenuListener(MenuManager menus) {
        this.menus = menus;
    }

    /**
     * With ignoreCancelled, clicks already cancelled by another listener never get here, so no
     * menu action runs for them.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        InventoryHolder holder = event.getInventory() == null ? null : event.getInventory().getHolder();
        if (!(holder instanceof MenuHolder)) {
            return;
        }
        // Cancel before anything else: a replay menu must never let the player move items.
        event.setCancelled(true);

        // Clicks by non-players are still cancelled above; they just run no action.
        if (!(event.getWhoClicked() instanceof org.bukkit.entity.Player)) {
            return;
        }
        org.bukkit.entity.Player player = (org.bukkit.entity.Player) event.getWhoClicked();
        MenuHolder menuHolder = (MenuHolder) holder;

        // Only a slot inside the top (ReplayCore) inventory is meaningful; a click in the
        // player's own inventory is not a menu action.
        int raw = event.getRawSlot();
        // Raw slots number the top inventory first. A raw slot below its size is a menu slot, and
        // a negative one means outside the window.
        if (raw < 0 || raw >= event.getInventory().getSize()) {
            return;
        }

        MenuItemSpec clicked = clickedSpec(menuHolder, raw);
        // Inert slots pass a null action.
        menus.runAction(player, menuHolder, clicked == null ? null : clicked.action());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDrag(InventoryDragEvent event) {
        InventoryHolder holder = event.getInventory() == null ? null : event.getInventory().getHolder();
        if (!(holder instanceof MenuHolder)) {
            return;
        }
        int topSize = event.getInventory().getSize();
        // A drag that stays within the player's own inventory is left alone.
        for (Integer slot : event.getRawSlots()) {
            if (slot != null && slot >= 0 && slot < topSize) {
                event.setCancelled(true);
                return;
            }
        }
    }

    /**
     * Resolves the spec behind a top-inventory slot: a configured item first, then the
     * pagination buttons. Filler and undefined slots resolve to null (inert).
     */
    private MenuItemSpec clickedSpec(MenuHolder holder, int slot) {
        MenuDefinition definition = holder.definition();
        // Configured items win over pagination buttons placed on the same slot.
        MenuItemSpec item = definition.items().get(slot);
        if (item != null) {
            return item;
        }
        if (definition.paginated()) {
            MenuDefinition.Page page = definition.page();
            if (slot == page.nextSlot()) {
                return page.nextButton();
            }
            if (slot == page.previousSlot()) {
                return page.previousButton();
            }
        }
        return null;
    }
}
