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

/** Name, lore, enchantments, flags and custom model data of one item stack. */
public final class StandInItemMeta implements ItemMeta {

    private String displayName;
    private List<String> lore;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Integer customModelData;

    /** An independent copy, as an item stack hands out and takes in. */
    public StandInItemMeta copy() {
        final StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.lore = lore == null ? null : new ArrayList<>(lore);
        copy.enchants.putAll(enchants);
        copy.flags.addAll(flags);
        copy.customModelData = customModelData;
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
}
