// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta;

import java.util.Map;
import org.bukkit.enchantments.Enchantment;

/** An enchanted book's stored enchantments. */
public interface EnchantmentStorageMeta extends ItemMeta {

    boolean hasStoredEnchants();

    /** The enchantments stored in the book, with their levels. */
    Map<Enchantment, Integer> getStoredEnchants();
}
