package uk.co.pridenia.replaycore.menu;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import uk.co.pridenia.replaycore.lang.LangManager;
import uk.co.pridenia.replaycore.text.Placeholders;

/**
 * Builds Bukkit {@link ItemStack}s from declarative {@link MenuItemSpec}s.
 *
 * <p>Configured material names are resolved by string, with a fallback when a name is not
 * valid on the running server; optional APIs (custom-model data, hiding the glint's
 * tooltip) are reached reflectively and degrade silently when absent.
 */
public final class MenuItemFactory {

    /** Used when a configured material is missing or unsupported on the running version. */
    private static final Material SAFE_FALLBACK = Material.STONE;

    private final LangManager lang;
    private final Logger logger;
    /** {@code ItemMeta#setCustomModelData(int)}, resolved reflectively; null when absent. */
    private final Method setCustomModelData;
    /** {@code ItemMeta#addItemFlags(ItemFlag...)}, and the {@code HIDE_ENCHANTS} flag. */
    private final Method addItemFlags;
    private final Object hideEnchantsFlag;

    public MenuItemFactory(LangManager lang, Logger logger) {
        this.lang = lang;
        this.logger = logger;
        this.setCustomModelData = resolveCustomModelData();
        Method flags = null;
        Object flag = null;
        // HIDE_ENCHANTS and addItemFlags are looked up by name, so a server without them still
        // loads this class.
        try {
            Class<?> itemFlag = Class.forName("org.bukkit.inventory.ItemFlag");
            flag = itemFlag.getMethod("valueOf", String.class).invoke(null, "HIDE_ENCHANTS");
            // The varargs parameter is declared as an ItemFlag[], so getMethod needs that array
            // class.
            Class<?> flagArray = Class.forName("[Lorg.bukkit.inventory.ItemFlag;");
            flags = ItemMeta.class.getMethod("addItemFlags", flagArray);
        } catch (ReflectiveOperationException | LinkageError notPresent) {
            flags = null;
            flag = null;
        }
        this.addItemFlags = flags;
        this.hideEnchantsFlag = flag;
    }

    /**
     * Builds one item for {@code viewer}, rendering its name and lore for that viewer.
     *
     * @param spec         the declarative item
     * @param viewer       who the item is built for
     * @param placeholders the substitutions for this item's context
     * @return a new stack; never null
     */
    public ItemStack build(MenuItemSpec spec, CommandSender viewer, Placeholders placeholders) {
        Material material = resolveMaterial(spec.material());
        ItemStack item = new ItemStack(material, spec.amount());
        // getItemMeta returns a copy, so the edits below only count once written back by
        // setItemMeta.
        ItemMeta meta = item.getItemMeta();
        // No meta, as for AIR, means the bare stack is returned with no name, lore or glow.
        if (meta == null) {
            return item;
        }

        if (!spec.name().isEmpty()) {
            meta.setDisplayName(lang.renderRaw(spec.name(), viewer, placeholders));
        }
        if (!spec.lore().isEmpty()) {
            List<String> lore = new ArrayList<>(spec.lore().size());
            for (String line : spec.lore()) {
                lore.add(lang.renderRaw(line, viewer, placeholders));
            }
            meta.setLore(lore);
        }
        if (spec.customModelData() != null) {
            applyCustomModelData(meta, spec.customModelData());
        }
        if (spec.glow()) {
            applyGlow(meta);
        }

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Resolves a material name to a {@link Material} by string. Falls back on the raw
     * enum constant for names Bukkit does not match, then to {@link #SAFE_FALLBACK}.
     */
    Material resolveMaterial(String name) {
        // Null and blank names are logged and replaced, so build always gets a material.
        if (name == null || name.trim().isEmpty()) {
            warn(name);
            return SAFE_FALLBACK;
        }
        String trimmed = name.trim();
        Material matched = Material.matchMaterial(trimmed);
        if (matched != null) {
            return matched;
        }
        try {
            // Exact enum constants that matchMaterial does not resolve are still accepted.
            return Material.valueOf(trimmed.toUpperCase());
        } catch (IllegalArgumentException unknown) {
            warn(name);
            return SAFE_FALLBACK;
        }
    }

    private void warn(String name) {
        // A null logger only silences the warning; the fallback still applies.
        if (logger != null) {
            logger.warning("menu item material '" + name + "' is not valid on this server version; "
                    + "using " + SAFE_FALLBACK + " instead. [RC-MENU-010]");
        }
    }

    private void applyCustomModelData(ItemMeta meta, int value) {
        if (setCustomModelData == null) {
            return;
        }
        try {
            setCustomModelData.invoke(meta, value);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // Custom model data is decorative; never break the item over it.
        } catch (LinkageError ignored) {
            // Absent on this server version; skip it.
        }
    }

    private void applyGlow(ItemMeta meta) {
        try {
            // The enchantment produces the glint; the flag hides its tooltip line.
            meta.addEnchant(Enchantment.DURABILITY, 1, true);
        } catch (RuntimeException | LinkageError unsupported) {
            return;
        }
        // Reached only when the enchantment was added, so the flag never hides a tooltip line that
        // is not there.
        if (addItemFlags != null && hideEnchantsFlag != null) {
            try {
                // The one-element array is passed as the single varargs argument, so invoke does
                // not spread it.
                Object array = Array.newInstance(hideEnchantsFlag.getClass(), 1);
                Array.set(array, 0, hideEnchantsFlag);
                addItemFlags.invoke(meta, array);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // The enchantment is applied either way; only the tooltip line shows.
            } catch (LinkageError ignored) {
                // Absent on this server version; skip it.
            }
        }
    }

    /** Resolves {@code setCustomModelData(int)} reflectively, or null when absent. */
    private static Method resolveCustomModelData() {
        try {
            return ItemMeta.class.getMethod("setCustomModelData", int.class);
        } catch (NoSuchMethodException | LinkageError absent) {
            return null;
        }
    }
}
