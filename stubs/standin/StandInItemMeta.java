// Stand-in of the Paper server for this project's tests and runs: an item's meta.
package standin;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;
import java.util.Collections;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.components.CustomModelDataComponent;
import org.bukkit.persistence.PersistentDataContainer;

/** Name, lore, enchantments, flags and custom model data of one item stack. */
public final class StandInItemMeta implements ItemMeta {

    private String displayName;
    private List<String> lore;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;
    private NamespacedKey itemModel;
    private boolean unbreakable;
    private final Map<NamespacedKey, Object> persistentData = new LinkedHashMap<>();

    /** An independent copy, as an item stack hands out and takes in. */
    public StandInItemMeta copy() {
        final StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.enchants.putAll(enchants);
        copy.flags.addAll(flags);
        copy.customModelData = customModelData;
        copy.itemModel = itemModel;
        copy.unbreakable = unbreakable;
        copy.persistentData.putAll(persistentData);
        return copy;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void setDisplayName(final String name) {
        displayName = name;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(final List<String> lines) {
        lore = lines == null ? null : new ArrayList<>(lines);
    }

    /**
     * The ignoreLevelRestriction flag is ignored and any level is stored; Paper, when it is false,
     * refuses a level outside the enchantment's start-to-max range and returns false.
     */
    @Override
    public boolean addEnchant(final Enchantment enchantment, final int level, final boolean ignoreLevelRestriction) {
        return !Integer.valueOf(level).equals(enchants.put(enchantment, level));
    }

    @Override
    public void addItemFlags(final ItemFlag... added) {
        for (final ItemFlag flag : added) {
            flags.add(flag);
        }
    }

    @Override
    public void setCustomModelData(final int data) {
        customModelData = data;
    }

    @Override
    public String toString() {
        return "'" + (displayName == null ? "" : displayName) + "'"
                + (lore == null ? "" : " lore=" + lore)
                + (enchants.isEmpty() ? "" : " glow")
                + (customModelData == null ? "" : " model=" + customModelData);
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null && !displayName.isEmpty();
    }

    /** The enchantments and their levels, in the order added. */
    public Map<Enchantment, Integer> enchants() {
        return new LinkedHashMap<>(enchants);
    }

    /** Whether nothing is set (a stack with such meta has no item meta). */
    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty() && customModelData == null
                && itemModel == null && !unbreakable && persistentData.isEmpty();
    }

    @Override
    public Component displayName() {
        return displayName == null ? null : LegacyComponentSerializer.legacySection().deserialize(displayName);
    }

    @Override
    public boolean hasEnchants() {
        return !enchants.isEmpty();
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    /**
     * Gives 0 when none is set, where Paper throws IllegalStateException and expects
     * hasCustomModelData to be checked first.
     */
    @Override
    public int getCustomModelData() {
        return customModelData == null ? 0 : customModelData;
    }

    @Override
    public CustomModelDataComponent getCustomModelDataComponent() {
        final List<Float> floats = customModelData == null
                ? Collections.<Float>emptyList() : Collections.singletonList(customModelData.floatValue());
        return new CustomModelDataComponent() {
            @Override
            public List<Float> getFloats() {
                return floats;
            }

            @Override
            public List<Boolean> getFlags() {
                return Collections.emptyList();
            }

            @Override
            public List<String> getStrings() {
                return Collections.emptyList();
            }

            @Override
            public List<Color> getColors() {
                return Collections.emptyList();
            }
        };
    }

    @Override
    public boolean hasItemModel() {
        return itemModel != null;
    }

    @Override
    public NamespacedKey getItemModel() {
        return itemModel;
    }

    /** Gives the item its own model, as a plug-in would. */
    public void setItemModel(final NamespacedKey model) {
        itemModel = model;
    }

    @Override
    public boolean isUnbreakable() {
        return unbreakable;
    }

    public void setUnbreakable(final boolean value) {
        unbreakable = value;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        // Only the stored keys reach this container; unlike Paper's, it holds no values and cannot
        // be written through.
        return () -> Collections.unmodifiableSet(persistentData.keySet());
    }

    /** Stores {@code value} under {@code key} in the item's persistent data, as a plug-in would. */
    public void setPersistentData(final NamespacedKey key, final Object value) {
        persistentData.put(key, value);
    }
}
