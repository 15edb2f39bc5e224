/*
 * Builds a KeyframeSnapshot of a player: health, hunger, experience, ping, absorption, held slot,
 * air, the main and off-hand items, four armour slots, 36 inventory slots and active potion
 * effects. Each item is turned into a ReplayEntry with a namespaced id, durability or variant
 * suffix, display name, enchantment labels, leather colour, book data and banner data. Nearly
 * every platform call sits in its own try/catch that returns a neutral value (0, -1, null or an
 * empty list), so one failing call loses only that field, not the whole snapshot. Lists are
 * capped: 64 effects, 32 enchantments, 100 book pages, 16 banner patterns.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.block.Banner;
import org.bukkit.block.BlockState;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.potion.PotionEffect;

import uk.co.pridenia.replaycore.internal.legacy.KeyframeSnapshot;
import uk.co.pridenia.replaycore.internal.legacy.ReplayEntry;
import uk.co.pridenia.replaycore.internal.legacy.TypeDescriptor;

final class PlayerSnapshotFactory {

    private static final double DEFAULT_MAX_HEALTH = 20.0d;
    /**
     * Maps legacy enchantment names to lowercase keys; a name missing from this table is simply
     * lowercased in enchantmentKey.
     */
    private static final Map<String, String> ENCHANT_NAMES = new HashMap<String, String>(40);
    /**
     * Cache of computed item ids, filled lazily by materialId the first time each material is
     * seen.
     */
    private static final Map<Material, String> MATERIAL_IDS = new EnumMap<Material, String>(Material.class);
    private static final int LEATHER_DEFAULT_COLOUR = 0xA06540;

    static {
        ENCHANT_NAMES.put("PROTECTION_ENVIRONMENTAL", "protection");
        ENCHANT_NAMES.put("PROTECTION_FIRE", "fire_protection");
        ENCHANT_NAMES.put("PROTECTION_FALL", "feather_falling");
        ENCHANT_NAMES.put("PROTECTION_EXPLOSIONS", "blast_protection");
        ENCHANT_NAMES.put("PROTECTION_PROJECTILE", "projectile_protection");
        ENCHANT_NAMES.put("OXYGEN", "respiration");
        ENCHANT_NAMES.put("WATER_WORKER", "aqua_affinity");
        ENCHANT_NAMES.put("THORNS", "thorns");
        ENCHANT_NAMES.put("DEPTH_STRIDER", "depth_strider");
        ENCHANT_NAMES.put("DAMAGE_ALL", "sharpness");
        ENCHANT_NAMES.put("DAMAGE_UNDEAD", "smite");
        ENCHANT_NAMES.put("DAMAGE_ARTHROPODS", "bane_of_arthropods");
        ENCHANT_NAMES.put("KNOCKBACK", "knockback");
        ENCHANT_NAMES.put("FIRE_ASPECT", "fire_aspect");
        ENCHANT_NAMES.put("LOOT_BONUS_MOBS", "looting");
        ENCHANT_NAMES.put("DIG_SPEED", "efficiency");
        ENCHANT_NAMES.put("SILK_TOUCH", "silk_touch");
        ENCHANT_NAMES.put("DURABILITY", "unbreaking");
        ENCHANT_NAMES.put("LOOT_BONUS_BLOCKS", "fortune");
        ENCHANT_NAMES.put("ARROW_DAMAGE", "power");
        ENCHANT_NAMES.put("ARROW_KNOCKBACK", "punch");
        ENCHANT_NAMES.put("ARROW_FIRE", "flame");
        ENCHANT_NAMES.put("ARROW_INFINITE", "infinity");
        ENCHANT_NAMES.put("LUCK", "luck_of_the_sea");
        ENCHANT_NAMES.put("LURE", "lure");
    }

    private PlayerSnapshotFactory() {
    }

    /**
     * Scalar fields are read first, then the item slots, then the effects; a null slot in the
     * result means empty or unreadable.
     */
    static KeyframeSnapshot create(Player player) {
        double health = health(player);
        double maxHealth = maxHealth(player);
        int hunger = foodLevel(player);
        double saturation = saturation(player);
        int xp = experienceLevel(player);
        double xpProgress = experienceProgress(player);
        int ping = PingReader.pingOf(player);
        double absorption = absorptionHearts(player);
        int heldSlot = heldSlot(player);
        int air = remainingAir(player);

        // Stay null if the inventory is missing or its read fails.
        ReplayEntry main = null;
        ReplayEntry off = null;
        ReplayEntry[] armour = new ReplayEntry[4];
        ReplayEntry[] inventory = new ReplayEntry[36];

        // One catch covers the whole inventory block: if a later step throws, the entries filled
        // before it are kept and the rest stay null.
        try {
            PlayerInventory playerInv = player.getInventory();
            if (playerInv != null) {
                main = snapshotItem(playerInv.getItemInHand());
                off = snapshotItem(OffHandLookup.getOffHandItem(playerInv));
                fillArmour(playerInv, armour);
                fillInventory(playerInv, inventory);
            }
        } catch (Throwable ignored) {
        }

        List<TypeDescriptor> effects = activeEffects(player);

        return new KeyframeSnapshot(health, maxHealth, hunger, saturation, xp, main, off,
                armour, inventory, effects, ping, absorption, heldSlot, air, 0, xpProgress);
    }

    private static int remainingAir(Player player) {
        try {
            int air = player.getRemainingAir();
            int maxAir = player.getMaximumAir();
            // Full or out-of-range air is reported as -1. For example, with a maximum of 300, air
            // 300 gives -1 and air 120 gives 120.
            if (air < 0 || air >= maxAir) {
                return -1;
            }
            return air;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static int heldSlot(Player player) {
        try {
            return player.getInventory().getHeldItemSlot();
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static double absorptionHearts(Player player) {
        double a = AbsorptionLookup.getAbsorptionHearts(player);
        // Zero, negative and NaN values all become 0, since the comparison is false for each of
        // them.
        return a > 0 ? a : 0.0d;
    }

    private static double health(Player player) {
        try {
            return player.getHealth();
        } catch (Throwable ignored) {
            return 0.0d;
        }
    }

    private static double maxHealth(Player player) {
        try {
            double max = player.getMaxHealth();
            // A non-positive maximum falls back to 20, so callers never see a zero or negative
            // maximum.
            return max > 0 ? max : DEFAULT_MAX_HEALTH;
        } catch (Throwable ignored) {
            return DEFAULT_MAX_HEALTH;
        }
    }

    private static int foodLevel(Player player) {
        try {
            return player.getFoodLevel();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static double saturation(Player player) {
        try {
            return player.getSaturation();
        } catch (Throwable ignored) {
            return 0.0d;
        }
    }

    private static int experienceLevel(Player player) {
        try {
            return player.getLevel();
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static double experienceProgress(Player player) {
        try {
            return player.getExp();
        } catch (Throwable ignored) {
            return 0.0d;
        }
    }

    private static void fillArmour(PlayerInventory inventory, ReplayEntry[] armour) {
        ItemStack[] raw;
        try {
            raw = inventory.getArmorContents();
        } catch (Throwable e) {
            return;
        }
        if (raw == null) {
            return;
        }
        // Armour contents come boots first; store them in reverse order.
        for (int i = 0; i < raw.length && i < 4; i++) {
            ReplayEntry entry = snapshotItem(raw[i]);
            // Reverses the order: raw[0] (boots) lands in armour[3] and raw[3] lands in armour[0].
            int mapped = 3 - i;
            if (mapped >= 0 && mapped < 4) {
                armour[mapped] = entry;
            }
        }
    }

    private static void fillInventory(PlayerInventory inventory, ReplayEntry[] out) {
        ItemStack[] raw;
        try {
            raw = inventory.getContents();
        } catch (Throwable e) {
            return;
        }
        if (raw == null) {
            return;
        }
        // Contents longer than 36 are truncated; shorter contents leave the remaining slots null.
        int limit = Math.min(raw.length, 36);
        for (int i = 0; i < limit; i++) {
            out[i] = snapshotItem(raw[i]);
        }
    }

    private static List<TypeDescriptor> activeEffects(Player player) {
        try {
            Collection<PotionEffect> active = player.getActivePotionEffects();
            if (active == null || active.isEmpty()) {
                return Collections.emptyList();
            }
            List<TypeDescriptor> out = new ArrayList<TypeDescriptor>(active.size());
            for (PotionEffect effect : active) {
                // Null effects or effects with no type are skipped rather than written with a
                // missing key.
                if (effect == null || effect.getType() == null) {
                    continue;
                }
                String key = PotionEffectKeys.toEffectKey(effect.getType().getName());
                out.add(new TypeDescriptor(key, effect.getAmplifier(), effect.getDuration()));
                if (out.size() >= 64) {
                    break;
                }
            }
            return out;
        } catch (Throwable e) {
            return Collections.emptyList();
        }
    }

    /**
     * For example, DIAMOND_SWORD gives "minecraft:diamond_sword"; Locale.ROOT keeps the
     * lowercasing independent of the server's default locale.
     */
    static String materialId(Material material) {
        String cached = MATERIAL_IDS.get(material);
        if (cached != null) {
            return cached;
        }
        String computed = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        MATERIAL_IDS.put(material, computed);
        return computed;
    }

    static ReplayEntry snapshotItem(ItemStack item) {
        return snapshotItem(item, null);
    }

    /**
     * Returns null for a null item, for AIR, or if reading the type or building the entry fails.
     * overrideId replaces only the material id; a variant suffix is still appended to it.
     */
    static ReplayEntry snapshotItem(ItemStack item, String overrideId) {
        if (item == null) {
            return null;
        }
        Material material;
        try {
            material = item.getType();
        } catch (Throwable e) {
            return null;
        }
        if (material == null || material == Material.AIR) {
            return null;
        }

        String id = overrideId != null ? overrideId : materialId(material);
        short durability = 0;
        try {
            short raw = item.getDurability();
            // Positive data on a damageable material (positive max durability) is kept as damage.
            // On any other material it becomes part of the id instead, so data 3 gives
            // "minecraft:<name>:3" with durability 0.
            if (raw > 0) {
                int max = material.getMaxDurability();
                if (max > 0) {
                    durability = raw;
                } else {
                    // Non-damageable items use the data value as a variant suffix.
                    id = id + ":" + raw;
                }
            }
        } catch (Throwable ignored) {
        }

        int count;
        try {
            count = item.getAmount();
        } catch (Throwable e) {
            // An unreadable stack size is recorded as 1, not 0.
            count = 1;
        }

        ItemMeta meta = metaOf(item);
        String displayName = displayName(meta);
        List<String> enchLabels = enchantmentLabels(item);
        int leatherColour = leatherColour(meta);
        BookData book = bookData(meta);
        BannerData banner = bannerData(meta);

        try {
            return new ReplayEntry(id, count, displayName, enchLabels, 0, durability,
                    leatherColour, null,
                    book == null ? null : book.title,
                    book == null ? null : book.author,
                    book == null ? null : book.pages,
                    banner == null ? null : banner.baseColour,
                    banner == null ? null : banner.patterns);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Appends ":damage" only when the material's max durability is exactly zero and the damage is
     * positive. For example, damage 2 on such a material turns "x" into "x:2", while any
     * damageable material or a null argument returns id unchanged.
     */
    static String withDurability(String id, Material material, int damage) {
        if (id == null || material == null || damage <= 0) {
            return id;
        }
        try {
            int max = material.getMaxDurability();
            if (max != 0) {
                return id;
            }
            return id + ":" + damage;
        } catch (Throwable ignored) {
            return id;
        }
    }

    private static ItemMeta metaOf(ItemStack item) {
        try {
            // Checks hasItemMeta first, so items without meta give null and every later meta
            // helper takes its "absent" path.
            return item.hasItemMeta() ? item.getItemMeta() : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static final class BookData {
        final String title;
        final String author;
        final List<String> pages;
        BookData(String title, String author, List<String> pages) {
            this.title = title;
            this.author = author;
            this.pages = pages;
        }
    }

    private static final class BannerData {
        final String baseColour;
        final List<String> patterns;
        BannerData(String baseColour, List<String> patterns) {
            this.baseColour = baseColour;
            this.patterns = patterns;
        }
    }

    /**
     * Title and author are kept only when present and non-empty. Pages are copied up to the first
     * 100, and a null page becomes "" so that page positions are preserved.
     */
    private static BookData bookData(ItemMeta meta) {
        try {
            if (!(meta instanceof BookMeta)) {
                return null;
            }
            BookMeta book = (BookMeta) meta;
            String title = null;
            try {
                if (book.hasTitle()) {
                    String t = book.getTitle();
                    if (t != null && !t.isEmpty()) {
                        title = t;
                    }
                }
            } catch (Throwable ignored) {
            }
            String author = null;
            try {
                if (book.hasAuthor()) {
                    String a = book.getAuthor();
                    if (a != null && !a.isEmpty()) {
                        author = a;
                    }
                }
            } catch (Throwable ignored) {
            }
            List<String> pages = null;
            try {
                List<String> raw = book.getPages();
                if (raw != null && !raw.isEmpty()) {
                    int limit = Math.min(raw.size(), 100);
                    pages = new ArrayList<String>(limit);
                    for (int i = 0; i < limit; i++) {
                        String p = raw.get(i);
                        pages.add(p == null ? "" : p);
                    }
                }
            } catch (Throwable ignored) {
            }
            // Returns null when nothing useful was found, so plain books carry no book fields.
            if (title == null && author == null && (pages == null || pages.isEmpty())) {
                return null;
            }
            return new BookData(title, author, pages);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Reads banner data from two sources: a BannerMeta directly, or a BlockStateMeta whose stored
     * block state is a Banner. Base colours are stored as DyeColor enum names.
     */
    private static BannerData bannerData(ItemMeta meta) {
        try {
            if (meta instanceof BannerMeta) {
                BannerMeta bm = (BannerMeta) meta;
                String base = null;
                try {
                    DyeColor c = bm.getBaseColor();
                    if (c != null) {
                        base = c.name();
                    }
                } catch (Throwable ignored) {
                }
                List<String> patterns = patternLabels(bm.getPatterns());
                // A banner with neither a base colour nor patterns yields null.
                if (base == null && patterns.isEmpty()) {
                    return null;
                }
                return new BannerData(base, patterns);
            }
            if (!(meta instanceof BlockStateMeta)) {
                return null;
            }
            BlockStateMeta bsm = (BlockStateMeta) meta;
            if (!bsm.hasBlockState()) {
                return null;
            }
            BlockState state = bsm.getBlockState();
            if (!(state instanceof Banner)) {
                return null;
            }
            Banner b = (Banner) state;
            String base = null;
            try {
                DyeColor c = b.getBaseColor();
                if (c != null) {
                    base = c.name();
                }
            } catch (Throwable ignored) {
            }
            List<String> patterns = patternLabels(b.getPatterns());
            if (base == null && patterns.isEmpty()) {
                return null;
            }
            return new BannerData(base, patterns);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static List<String> patternLabels(List<Pattern> patterns) {
        if (patterns == null || patterns.isEmpty()) {
            return Collections.emptyList();
        }
        // Each label is "COLOUR shape"; for example, RED with STRIPE_TOP gives "RED stripe_top". A
        // part that cannot be read becomes "?", and the list stops at 16 entries.
        List<String> out = new ArrayList<String>(Math.min(patterns.size(), 16));
        for (Pattern p : patterns) {
            if (p == null) {
                continue;
            }
            String colour;
            try {
                DyeColor c = p.getColor();
                colour = c == null ? "?" : c.name();
            } catch (Throwable e) {
                colour = "?";
            }
            String shape;
            try {
                PatternType t = p.getPattern();
                shape = t == null ? "?" : t.name().toLowerCase(Locale.ROOT);
            } catch (Throwable e) {
                shape = "?";
            }
            out.add(colour + " " + shape);
            if (out.size() >= 16) {
                break;
            }
        }
        return out;
    }

    private static int leatherColour(ItemMeta meta) {
        try {
            if (!(meta instanceof LeatherArmorMeta)) {
                return -1;
            }
            Color color = ((LeatherArmorMeta) meta).getColor();
            if (color == null) {
                return -1;
            }
            // Masks the value to 24 bits so that only the RGB channels take part in the comparison
            // and in the stored value.
            int rgb = color.asRGB() & 0xFFFFFF;
            // The undyed leather colour is reported as no colour.
            return rgb == LEATHER_DEFAULT_COLOUR ? -1 : rgb;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    private static String displayName(ItemMeta meta) {
        try {
            if (meta == null || !meta.hasDisplayName()) {
                return null;
            }
            String name = meta.getDisplayName();
            return name == null || name.isEmpty() ? null : name;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Produces labels of the form "key level"; for example, DAMAGE_ALL at level 5 gives "sharpness
     * 5". Enchantments whose name cannot be read are skipped, and the list stops at 32.
     */
    private static List<String> enchantmentLabels(ItemStack item) {
        try {
            Map<Enchantment, Integer> enchants = item.getEnchantments();
            if (enchants == null || enchants.isEmpty()) {
                return Collections.emptyList();
            }
            List<String> out = new ArrayList<String>(enchants.size());
            for (Map.Entry<Enchantment, Integer> e : enchants.entrySet()) {
                String key = enchantmentKey(e.getKey());
                if (key == null) {
                    continue;
                }
                out.add(key + " " + e.getValue());
                if (out.size() >= 32) {
                    break;
                }
            }
            return out;
        } catch (Throwable e) {
            return Collections.emptyList();
        }
    }

    private static String enchantmentKey(Enchantment enchantment) {
        try {
            String name = enchantment.getName();
            if (name == null || name.isEmpty()) {
                return null;
            }
            String mapped = ENCHANT_NAMES.get(name);
            // A null or empty name gives null, which makes enchantmentLabels drop that
            // enchantment.
            return mapped != null ? mapped : name.toLowerCase(Locale.ROOT);
        } catch (Throwable e) {
            return null;
        }
    }
}
