// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import net.kyori.adventure.text.Component;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

/** An item's name, lore, enchantments, flags and custom model data. */
public interface ItemMeta {

    String getDisplayName();

    void setDisplayName(String name);

    /** The lore lines, or {@code null} when none are set. */
    List<String> getLore();

    void setLore(List<String> lore);

    /** Adds {@code enchantment} at {@code level}; {@code false} when it was there at that level already. */
    boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction);

    void addItemFlags(ItemFlag... flags);

    void setCustomModelData(int data);

    boolean hasDisplayName();

    /** The display name as a component, or {@code null}. */
    Component displayName();

    boolean hasEnchants();

    boolean hasCustomModelData();

    int getCustomModelData();

    /** The 1.21.4 form of custom model data (the legacy number is its first float). */
    CustomModelDataComponent getCustomModelDataComponent();

    boolean hasItemModel();

    /** The model the item is drawn with instead of its type's, or {@code null}. */
    NamespacedKey getItemModel();

    boolean isUnbreakable();

    PersistentDataContainer getPersistentDataContainer();
}
