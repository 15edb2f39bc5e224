package uk.co.pridenia.replaycore.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/**
 * One declarative menu item: what it looks like and what a click on it does.
 *
 * <p>The material is kept as written; {@link MenuItemFactory} resolves it against the running
 * server. Name and lore are raw templates, rendered per viewer.
 */
public final class MenuItemSpec {

    private final String material;
    private final String name;
    private final List<String> lore;
    private final Integer customModelData;
    private final int amount;
    private final boolean glow;
    private final String action;

    /**
     * @param material        the material name as configured
     * @param name            the display name template; null becomes ""
     * @param lore            the lore templates; null becomes an empty list
     * @param customModelData the custom model data, or null for none
     * @param amount          the stack size
     * @param glow            whether the item shows the enchantment glint
     * @param action          the click action, for example {@code close} or {@code menu:main}
     */
    public MenuItemSpec(String material, String name, List<String> lore, Integer customModelData,
            int amount, boolean glow, String action) {
        this.material = material;
        this.name = name == null ? "" : name;
        // Copied before wrapping, so later changes to the caller's list cannot reach the item.
        this.lore = lore == null ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(lore));
        this.customModelData = customModelData;
        this.amount = amount;
        this.glow = glow;
        this.action = action;
    }

    /**
     * Reads an item from its YAML section: {@code material}, {@code name}, {@code lore},
     * {@code custom-model-data}, {@code amount} (default 1), {@code glow} and {@code action}
     * (default {@code nothing}).
     *
     * @return the item, or null when the section is null or names no material
     */
    public static MenuItemSpec parse(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        String material = section.getString("material");
        if (material == null || material.trim().isEmpty()) {
            return null;
        }
        // A non-numeric custom-model-data is ignored rather than read as 0.
        Object modelData = section.get("custom-model-data");
        Integer customModelData = modelData instanceof Number ? ((Number) modelData).intValue() : null;
        return new MenuItemSpec(material.trim(),
                section.getString("name", ""),
                section.getStringList("lore"),
                customModelData,
                section.getInt("amount", 1),
                section.getBoolean("glow", false),
                section.getString("action", "nothing"));
    }

    public String material() {
        return material;
    }

    /** The display name template; never null, "" for none. */
    public String name() {
        return name;
    }

    /** The lore templates, one per line; never null. */
    public List<String> lore() {
        return lore;
    }

    /** The custom model data, or null for none. */
    public Integer customModelData() {
        return customModelData;
    }

    public int amount() {
        return amount;
    }

    public boolean glow() {
        return glow;
    }

    /** The click action as configured; see {@link MenuManager} for the kinds. */
    public String action() {
        return action;
    }
}
