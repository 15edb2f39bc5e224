// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemMeta;

/** A stack of one material with its meta (name, lore, enchantments). */
public class ItemStack {

    private final Material type;
    private final int amount;
    private final short durability;
    private StandInItemMeta meta;

    public ItemStack(final Material type) {
        this(type, 1);
    }

    public ItemStack(final Material type, final int amount) {
        this(type, amount, (short) 0);
    }

    /** A stack with a damage value (pre-1.13: also the data value of the item). */
    public ItemStack(final Material type, final int amount, final short damage) {
        this.type = type;
        this.amount = amount;
        this.durability = damage;
        this.meta = type == Material.AIR ? null : new StandInItemMeta();
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    /** The damage value. */
    public short getDurability() {
        return durability;
    }

    /** Whether the stack has any meta set (a name, lore, enchantments, flags). */
    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** The enchantments on this stack and their levels. */
    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? new HashMap<>() : meta.enchants();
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

    /** How many fit in one slot: 1 for items that wear or hold liquid, 16 for pearls, eggs and empty buckets, else 64. */
    public int getMaxStackSize() {
        final Material kind = getType();
        final String name = kind.name();
        if (kind.getMaxDurability() > 0 || name.endsWith("_BUCKET") || kind == Material.POTION
                || kind == Material.CAKE) {
            return 1;
        }
        if (kind == Material.ENDER_PEARL || kind == Material.BUCKET || name.equals("EGG")
                || name.equals("SNOWBALL")) {
            return 16;
        }
        return 64;
    }

    /** Whether the stack carries {@code enchantment} at any level. */
    public boolean containsEnchantment(final Enchantment enchantment) {
        return getEnchantments().containsKey(enchantment);
    }

    /** The level of {@code enchantment} on the stack, 0 when absent. */
    public int getEnchantmentLevel(final Enchantment enchantment) {
        return getEnchantments().getOrDefault(enchantment, 0);
    }
}
