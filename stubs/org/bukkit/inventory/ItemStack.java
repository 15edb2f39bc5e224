// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemMeta;

/** A stack of one material with its meta (name, lore, enchantments). */
public class ItemStack {

    private final Material type;
    private final int amount;
    private StandInItemMeta meta;

    public ItemStack(final Material type, final int amount) {
        this.type = type;
        this.amount = amount;
        this.meta = type == Material.AIR ? null : new StandInItemMeta();
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /** A copy of this stack's meta ({@code null} for AIR); changes count once given to {@link #setItemMeta}. */
    public ItemMeta getItemMeta() {
        return meta == null ? null : meta.copy();
    }

    /** Replaces this stack's meta with a copy of {@code itemMeta}; {@code false} for AIR. */
    public boolean setItemMeta(final ItemMeta itemMeta) {
        if (meta == null) {
            return false;
        }
        meta = itemMeta == null ? new StandInItemMeta() : ((StandInItemMeta) itemMeta).copy();
        return true;
    }

    @Override
    public String toString() {
        return type + " x" + amount + (meta == null ? "" : " " + meta);
    }
}
