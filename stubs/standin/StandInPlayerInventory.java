// Stand-in of the Paper server for this project's tests and runs: a player's inventory.
package standin;

import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * The 41 slots of a player: 0-8 the hotbar, 9-35 the three rows, 36-39 boots, leggings,
 * chestplate and helmet, 40 the off hand. It is the player's equipment as well.
 */
public final class StandInPlayerInventory implements PlayerInventory, EntityEquipment {

    private static final int STORAGE = 36;
    private static final int BOOTS = 36;
    private static final int LEGGINGS = 37;
    private static final int CHESTPLATE = 38;
    private static final int HELMET = 39;
    private static final int OFF_HAND = 40;

    private final InventoryHolder holder;
    private final ItemStack[] items = new ItemStack[41];
    private int heldSlot;

    StandInPlayerInventory(final InventoryHolder holder) {
        this.holder = holder;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(final int slot) {
        return items[slot];
    }

    @Override
    public void setItem(final int slot, final ItemStack item) {
        items[slot] = item;
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public InventoryType getType() {
        return InventoryType.PLAYER;
    }

    @Override
    public Location getLocation() {
        // Always null here, whereas Paper gives the location of the player who holds the
        // inventory.
        return null;
    }

    @Override
    public ItemStack[] getArmorContents() {
        return Arrays.copyOfRange(items, BOOTS, HELMET + 1);
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOfRange(items, 0, STORAGE);
    }

    @Override
    public boolean contains(final Material material) {
        // A null material simply matches nothing here, where Bukkit rejects it with an
        // IllegalArgumentException.
        for (final ItemStack item : items) {
            if (item != null && item.getType() == material) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getHeldItemSlot() {
        return heldSlot;
    }

    /** Selects hotbar slot {@code slot} (0-8). */
    public void setHeldItemSlot(final int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("hotbar slot 0-8: " + slot);
        }
        heldSlot = slot;
    }

    @Override
    public ItemStack getItemInMainHand() {
        // An empty slot gives null here, where Paper gives an air stack; the off hand below
        // behaves the same way.
        return items[heldSlot];
    }

    @Override
    public ItemStack getItemInHand() {
        return getItemInMainHand();
    }

    @Override
    public ItemStack getItemInOffHand() {
        return items[OFF_HAND];
    }

    @Override
    public ItemStack getHelmet() {
        return items[HELMET];
    }

    @Override
    public ItemStack getChestplate() {
        return items[CHESTPLATE];
    }

    @Override
    public ItemStack getLeggings() {
        return items[LEGGINGS];
    }

    @Override
    public ItemStack getBoots() {
        return items[BOOTS];
    }
}
