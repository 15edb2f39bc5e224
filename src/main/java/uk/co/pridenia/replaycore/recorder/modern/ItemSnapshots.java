/*
 * Turns a live player and its items into replay records. capture reads health, hunger, experience,
 * ping, air, freeze, the held slot, potion effects and every inventory slot into a
 * ReplayPlayerState, and itemSnapshot condenses one ItemStack into an ItemSnapshot. Server reads
 * sit in try blocks that catch Throwable and return a default of 0, -1, null or an empty list, so
 * a missing method or a failing hook costs only that field. itemSnapshot fetches the ItemMeta once
 * and passes it to each per-field helper, and the results go to the ItemSnapshot constructor in
 * one call. Lists read from players or items are capped so one oversized item cannot bloat a
 * frame.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Color;
import org.bukkit.DyeColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Banner;
import org.bukkit.block.BlockState;
import org.bukkit.block.banner.Pattern;
import org.bukkit.block.banner.PatternType;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.BannerMeta;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.BundleMeta;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.CrossbowMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.FireworkEffectMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.inventory.meta.trim.ArmorTrim;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

import uk.co.pridenia.replaycore.internal.modern.PlayerSkin;
import uk.co.pridenia.replaycore.internal.modern.ReplayEffect;
import uk.co.pridenia.replaycore.internal.modern.ItemSnapshot;
import uk.co.pridenia.replaycore.internal.modern.ReplayPlayerState;
import uk.co.pridenia.replaycore.internal.modern.AttributeSet;

/**
 * Holds only static helpers; the values it reads are returned in the records it builds and are not
 * kept here.
 */
final class ItemSnapshots {
    /**
     * Value maxHealth returns when the server reports zero, a negative value or throws.
     */
    private static final double DEFAULT_MAX_HEALTH = 20.0D;
    /**
     * An RGB value compared against the masked leather colour; a colour equal to it is recorded as
     * -1, the same as no colour.
     */
    private static final int DEFAULT_LEATHER_COLOR = 0xa06540;

    /**
     * Never instantiated.
     */
    private ItemSnapshots() {
    }

    /**
     * Builds one frame of a player's state. Scalar fields are read first through helpers that each
     * fall back on their own, then the inventory is read in a single guarded block, then the
     * effects. armor holds four slots with the helmet first, and hider holds the 36 storage slots
     * in storage-contents order. Both arrays are allocated up front, so a failed or missing
     * inventory still yields correctly sized arrays of nulls, where null means an empty slot.
     */
    static ReplayPlayerState capture(Player player) {
        double health = health(player);
        double maxHealth = maxHealth(player);
        int food = foodLevel(player);
        double saturation = saturation(player);
        int xpLevel = level(player);
        double xpProgress = exp(player);
        int ping = ping(player);
        double absorption = absorption(player);
        int heldSlot = heldSlot(player);
        int air = remainingAir(player);
        int freeze = freezeTicks(player);
        ItemSnapshot mainHand = null;
        ItemSnapshot offHand = null;
        ItemSnapshot[] armor = new ItemSnapshot[4];
        ItemSnapshot[] hider = new ItemSnapshot[36];

        // Main hand, off hand, armor and storage share one guard, so a throw part-way keeps the
        // slots filled before it and leaves the rest null.
        try {
            PlayerInventory inventory = player.getInventory();
            if (inventory != null) {
                mainHand = itemSnapshot(inventory.getItemInMainHand());
                offHand = itemSnapshot(inventory.getItemInOffHand());
                fillArmor(inventory, armor);
                fillStorage(inventory, hider);
            }
        } catch (Throwable ignored) {
            // A failed inventory read should not discard the whole frame.
        }

        // Read outside the inventory guard because activeEffects catches its own failures and
        // returns an empty list.
        java.util.List<ReplayEffect> effects = activeEffects(player);

        // Argument order must match the ReplayPlayerState constructor; xpProgress is passed last,
        // not beside xpLevel.
        return new ReplayPlayerState(
                health,
                maxHealth,
                food,
                saturation,
                xpLevel,
                mainHand,
                offHand,
                armor,
                hider,
                effects,
                ping,
                absorption,
                heldSlot,
                air,
                freeze,
                xpProgress
        );
    }

    /**
     * Current remaining air, or -1 when the air bar is full or the value is unavailable.
     */
    private static int remainingAir(Player player) {
        try {
            int remaining = player.getRemainingAir();
            int max = player.getMaximumAir();
            // Example with a maximum of 300: a reading of 300 gives -1 because the bar is full,
            // 120 gives 120, and any negative reading gives -1.
            return remaining < 0 || remaining >= max ? -1 : remaining;
        } catch (Throwable unsupported) {
            return -1;
        }
    }

    /** Powder-snow freeze ticks, never negative; 0 when unavailable. */
    private static int freezeTicks(Player player) {
        try {
            return Math.max(0, player.getFreezeTicks());
        } catch (Throwable unsupported) {
            return 0;
        }
    }

    /** Selected hotbar slot, or -1 when unavailable. */
    private static int heldSlot(Player player) {
        // Reads the inventory again instead of reusing capture's reference, so this read can fail
        // without affecting the inventory block.
        try {
            return player.getInventory().getHeldItemSlot();
        } catch (Throwable unsupported) {
            return -1;
        }
    }

    private static double absorption(Player player) {
        try {
            double amount = player.getAbsorptionAmount();
            // Zero or negative amounts collapse to 0.0, the same value returned when the call
            // throws.
            return amount > 0.0D ? amount : 0.0D;
        } catch (Throwable unsupported) {
            return 0.0D;
        }
    }

    /**
     * Latency in milliseconds, or -1 when unavailable.
     */
    private static int ping(Player player) {
        try {
            int ping = player.getPing();
            // Any negative latency becomes -1, the same value as a failed call, so readers need
            // only one check.
            return ping < 0 ? -1 : ping;
        } catch (Throwable unsupported) {
            return -1;
        }
    }

    private static double health(Player player) {
        try {
            // Falls back to 0.0 if the read throws.
            return player.getHealth();
        } catch (Throwable unsupported) {
            return 0.0D;
        }
    }

    private static double maxHealth(Player player) {
        try {
            // Reads the maximum through the LivingEntity view. Zero, a negative value or a throw
            // all give DEFAULT_MAX_HEALTH, so the stored maximum is always positive.
            double value = ((LivingEntity) player).getMaxHealth();
            return value > 0.0D ? value : DEFAULT_MAX_HEALTH;
        } catch (Throwable unsupported) {
            return DEFAULT_MAX_HEALTH;
        }
    }

    private static int foodLevel(Player player) {
        try {
            return player.getFoodLevel();
        } catch (Throwable unsupported) {
            return 0;
        }
    }

    private static double saturation(Player player) {
        try {
            return player.getSaturation();
        } catch (Throwable unsupported) {
            return 0.0D;
        }
    }

    private static int level(Player player) {
        try {
            return player.getLevel();
        } catch (Throwable unsupported) {
            return 0;
        }
    }

    private static double exp(Player player) {
        try {
            // getExp is the progress toward the next level as a fraction, stored apart from the
            // integer level read by level().
            return player.getExp();
        } catch (Throwable unsupported) {
            return 0.0D;
        }
    }

    /**
     * Bukkit returns armor boots first and helmet last; target = 3 - i reverses that, so index 0
     * holds the helmet and 3 the boots. At most four entries are read, and a null or throwing read
     * leaves the array as allocated.
     */
    private static void fillArmor(PlayerInventory inventory, ItemSnapshot[] armor) {
        ItemStack[] contents;
        try {
            contents = inventory.getArmorContents();
        } catch (Throwable unsupported) {
            return;
        }
        if (contents == null) {
            return;
        }

        for (int i = 0; i < contents.length && i < 4; i++) {
            ItemSnapshot metadata = itemSnapshot(contents[i]);
            // Example: i = 0 (boots) lands in armor[3], and i = 3 (helmet) lands in armor[0].
            int target = 3 - i;
            if (target >= 0 && target < 4) {
                armor[target] = metadata;
            }
        }
    }

    /**
     * Copies up to 36 slots in the order getStorageContents returns them. Extra entries are
     * ignored, and a shorter array leaves the remaining slots null.
     */
    private static void fillStorage(PlayerInventory inventory, ItemSnapshot[] storage) {
        ItemStack[] contents;
        try {
            contents = inventory.getStorageContents();
        } catch (Throwable unsupported) {
            return;
        }
        if (contents == null) {
            return;
        }

        int size = Math.min(contents.length, 36);
        for (int i = 0; i < size; i++) {
            storage[i] = itemSnapshot(contents[i]);
        }
    }

    /**
     * Converts each active effect into its namespaced key, amplifier and remaining duration, in
     * the collection's iteration order. Null effects and effects whose key cannot be read are
     * skipped and do not count toward the cap.
     */
    private static java.util.List<ReplayEffect> activeEffects(Player player) {
        try {
            java.util.Collection<PotionEffect> effects = player.getActivePotionEffects();
            if (effects == null || effects.isEmpty()) {
                return java.util.Collections.emptyList();
            }
            java.util.List<ReplayEffect> captured = new java.util.ArrayList<>(effects.size());
            for (PotionEffect effect : effects) {
                if (effect == null) {
                    continue;
                }
                String key = effectKey(effect);
                if (key == null) {
                    continue;
                }
                captured.add(new ReplayEffect(key, effect.getAmplifier(), effect.getDuration()));
                // The check runs after each add, so at most 64 effects are kept.
                if (captured.size() >= 64) {
                    break;
                }
            }
            return captured;
        } catch (Throwable unsupported) {
            return java.util.Collections.emptyList();
        }
    }

    private static String effectKey(PotionEffect effect) {
        try {
            // asString keeps the namespace, unlike enchantKey, which keeps only the path.
            return effect.getType().getKey().asString();
        } catch (Throwable unsupported) {
            return null;
        }
    }

    /**
     * Returns null for a null stack or for any of the three air materials, and callers store that
     * null as an empty slot. Each metadata helper below yields null, 0 or -1 on its own failure.
     * Only a failure to read the type, its key or the final constructor drops the whole snapshot.
     */
    static ItemSnapshot itemSnapshot(ItemStack item) {
        if (item == null) {
            return null;
        }

        Material material;
        try {
            material = item.getType();
            if (material == null || material == Material.AIR
                    || material == Material.CAVE_AIR || material == Material.VOID_AIR) {
                return null;
            }
        } catch (Throwable unsupported) {
            return null;
        }

        String type;
        try {
            // type is the namespaced key, such as minecraft:diamond_sword; specialData matches on
            // this string rather than on the Material.
            type = material.getKey().asString();
        } catch (Throwable unsupported) {
            return null;
        }

        int amount;
        try {
            amount = item.getAmount();
        } catch (Throwable unsupported) {
            // A failed amount read is recorded as a single item.
            amount = 1;
        }

        // Meta is fetched once and shared by the helpers below. It is null when the stack has no
        // stored meta, and the helpers that take only meta treat null as nothing to record.
        ItemMeta meta = itemMeta(item);
        String displayName = displayName(meta);
        int customModelData = customModelData(meta);
        // damage is computed before modelData because modelData needs it to set the broken flag
        // and to decide whether to add the damage source.
        int damage = damage(meta);
        int leatherColor = leatherColor(meta);
        String customItemId = customItemId(item);
        java.util.List<String> enchantments = enchantmentLines(item, meta);
        BookData book = bookData(meta);
        BannerData banner = bannerData(meta);
        String smithingTrim = trimText(meta);
        AttributeSet style = modelData(material, meta, damage);

        PlayerSkin special = specialData(type, item, meta);

        // BookData and BannerData are unpacked here; when either is missing, its positions get
        // nulls.
        try {
            return new ItemSnapshot(type, amount, displayName, enchantments, customModelData, damage, leatherColor, customItemId,
                    book == null ? null : book.title, book == null ? null : book.author, book == null ? null : book.pages,
                    banner == null ? null : banner.baseColor, banner == null ? null : banner.patterns, smithingTrim, style, special);
        } catch (Throwable unsupported) {
            return null;
        }
    }

    /**
     * The heavier captures for heads, decorated pots and filled maps, isolated so a
     * failure here can never cost the rest of the metadata.
     */
    private static PlayerSkin specialData(String material, ItemStack item, ItemMeta meta) {
        try {
            // Matches both the held head key and the wall-mounted head key. Decorated pots pass
            // the whole stack, while heads and maps pass only the meta; any other type falls
            // through to null.
            if ("minecraft:player_head".equals(material) || "minecraft:player_wall_head".equals(material)) {
                return ItemMetaExtractor.captureSkull(meta);
            }
            if ("minecraft:decorated_pot".equals(material)) {
                return ItemMetaExtractor.captureDecoratedPot(item);
            }
            if ("minecraft:filled_map".equals(material)) {
                return ItemMetaExtractor.captureMap(meta);
            }
        } catch (Throwable unsupported) {
            return null;
        }
        return null;
    }

    /** A written book's contents. Holds its pages, so it is bounded below. */
    private static final class BookData {
        final String title;
        final String author;
        /**
         * One entry per captured page, with blank pages stored as empty strings; null when the
         * book reports no pages.
         */
        final java.util.List<String> pages;

        BookData(String title, String author, java.util.List<String> pages) {
            this.title = title;
            this.author = author;
            this.pages = pages;
        }
    }

    /**
     * A shield's or banner item's painted surface: its base colour and each layer.
     */
    private static final class BannerData {
        /**
         * A DyeColor enum name such as RED. Only the shield path sets it; banner items leave it
         * null.
         */
        final String baseColor;
        /**
         * Each entry is formatted by patternList as a colour name, a space and a shape.
         */
        final java.util.List<String> patterns;

        BannerData(String baseColor, java.util.List<String> patterns) {
            this.baseColor = baseColor;
            this.patterns = patterns;
        }
    }

    /** Bound on book pages captured. */
    private static final int MAX_BOOK_PAGES = 100;
    /** Bound on banner layers captured. */
    private static final int MAX_BANNER_PATTERNS = 16;

    /**
     * Title, author and pages are read in separate guards, so a failure in one keeps the others.
     * Returns null unless at least one of them has content.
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
                    // Prefers the component form through textOf and falls back to the plain string
                    // getter.
                    title = textOf(book.title(), book.getTitle());
                }
            } catch (Throwable virtualSafety) {
                title = null;
            }
            String author = null;
            try {
                if (book.hasAuthor()) {
                    author = textOf(book.author(), book.getAuthor());
                }
            } catch (Throwable virtualSafety) {
                author = null;
            }
            java.util.List<String> pages = null;
            try {
                int count = book.getPageCount();
                if (count > 0) {
                    // Bukkit numbers pages from 1, so the loop runs from 1 to cap inclusive.
                    // Example: a 150-page book yields pages 1 to 100.
                    int cap = Math.min(count, MAX_BOOK_PAGES);
                    pages = new java.util.ArrayList<>(cap);
                    for (int i = 1; i <= cap; i++) {
                        String page = null;
                        try {
                            // With a null fallback, a page with no plain text becomes null and
                            // then an empty string below, which keeps page positions aligned.
                            page = textOf(book.page(i), null);
                        } catch (Throwable virtualSafety) {
                            page = null;
                        }
                        pages.add(page == null ? "" : page);
                    }
                }
            } catch (Throwable virtualSafety) {
                // Keep whatever pages were captured so far.
            }
            if (title == null && author == null && (pages == null || pages.isEmpty())) {
                return null;
            }
            return new BookData(title, author, pages);
        } catch (Throwable unsupported) {
            return null;
        }
    }

    /**
     * Returns the component's plain text when it is non-empty, otherwise the fallback when it is
     * non-empty, otherwise null; it never returns an empty string.
     */
    private static String textOf(net.kyori.adventure.text.Component component, String fallback) {
        try {
            if (component != null) {
                String plain = PlainTextComponentSerializer.plainText().serialize(component);
                if (plain != null && !plain.isEmpty()) {
                    return plain;
                }
            }
        } catch (Throwable unsupported) {
            // fall through to the deprecated string
        }
        return (fallback != null && !fallback.isEmpty()) ? fallback : null;
    }

    /**
     * An armor trim's pattern and material ids, joined by a space.
     */
    private static String trimText(ItemMeta meta) {
        try {
            if (!(meta instanceof ArmorMeta)) {
                return null;
            }
            ArmorMeta armor = (ArmorMeta) meta;
            if (!armor.hasTrim()) {
                return null;
            }
            ArmorTrim trim = armor.getTrim();
            if (trim == null) {
                return null;
            }
            // Both halves use NamespacedKey.toString, which gives namespace:path. Example:
            // minecraft:coast minecraft:gold. A missing half leaves that side empty but keeps the
            // space.
            String pattern = trim.getPattern() == null ? null : trim.getPattern().getKey().toString();
            String material = trim.getMaterial() == null ? null : trim.getMaterial().getKey().toString();
            if (pattern == null && material == null) {
                return null;
            }
            return (pattern == null ? "" : pattern) + " " + (material == null ? "" : material);
        } catch (Throwable unsupported) {
            return null;
        }
    }

    /**
     * Player banners and shields store their layers either on the item directly
     * (banner items) or on the tile-state of a shield held as an item.
     */
    private static BannerData bannerData(ItemMeta meta) {
        try {
            // Only the layers are read from BannerMeta and the base colour is left null, so a
            // banner item with no layers yields null.
            if (meta instanceof BannerMeta) {
                java.util.List<String> patterns = patternList(((BannerMeta) meta).getPatterns());
                return patterns.isEmpty() ? null : new BannerData(null, patterns);
            }
            // Shields keep their design in a block state, which must be a Banner for anything to
            // be recorded.
            if (meta instanceof BlockStateMeta) {
                BlockStateMeta block = (BlockStateMeta) meta;
                if (!block.hasBlockState()) {
                    return null;
                }
                BlockState state = block.getBlockState();
                if (!(state instanceof Banner)) {
                    return null;
                }
                Banner tile = (Banner) state;
                String base = null;
                try {
                    DyeColor color = tile.getBaseColor();
                    if (color != null) {
                        base = color.name();
                    }
                } catch (Throwable virtualSafety) {
                    base = null;
                }
                java.util.List<String> patterns = patternList(tile.getPatterns());
                // A shield with a base colour but no layers is still recorded.
                if (base == null && patterns.isEmpty()) {
                    return null;
                }
                return new BannerData(base, patterns);
            }
        } catch (Throwable unsupported) {
            return null;
        }
        return null;
    }

    /**
     * Formats layers in stacking order, writing ? for any part that cannot be read. Null layers
     * are skipped and not counted. With no layers it returns the shared immutable empty list.
     */
    private static java.util.List<String> patternList(java.util.List<Pattern> patterns) {
        if (patterns == null || patterns.isEmpty()) {
            return java.util.Collections.emptyList();
        }
        java.util.List<String> out = new java.util.ArrayList<>(Math.min(patterns.size(), MAX_BANNER_PATTERNS));
        for (Pattern pattern : patterns) {
            if (pattern == null) {
                continue;
            }
            String color;
            try {
                DyeColor dye = pattern.getColor();
                color = dye == null ? "?" : dye.name();
            } catch (Throwable virtualSafety) {
                color = "?";
            }
            String shape;
            try {
                shape = patternName(pattern.getPattern());
            } catch (Throwable virtualSafety) {
                shape = "?";
            }
            // Stored as "COLOR shape", e.g. "RED cross".
            out.add(color + " " + shape);
            // The cap is checked after each add, so at most MAX_BANNER_PATTERNS layers are kept.
            if (out.size() >= MAX_BANNER_PATTERNS) {
                break;
            }
        }
        return out;
    }

    /** A PatternType's name, from either API generation. */
    static String patternName(PatternType type) {
        // Prefers the lowercased registry key path without its namespace, such as stripe_top. If
        // the key is missing, empty or throws, it lowercases toString instead, and returns ? if
        // that also fails.
        if (type == null) {
            return "?";
        }
        try {
            NamespacedKey key = type.getKey();
            if (key != null && key.getKey() != null && !key.getKey().isEmpty()) {
                return key.getKey().toLowerCase(Locale.ROOT);
            }
        } catch (Throwable virtualSafety) {
            // fall through to the enum name
        }
        try {
            return type.toString().toLowerCase(Locale.ROOT);
        } catch (Throwable virtualSafety) {
            return "?";
        }
    }

    private static String customItemId(ItemStack item) {
        try {
            // Asks the default custom-content resolver for an id; an empty result or any failure
            // becomes null.
            return uk.co.pridenia.replaycore.recorder.modern.integrations.CustomContentResolvers
                    .defaultResolver().customItemId(item).orElse(null);
        } catch (Throwable unsupported) {
            return null;
        }
    }

    private static ItemMeta itemMeta(ItemStack item) {
        try {
            // Checks hasItemMeta first, so a stack without stored meta is reported as null.
            return item.hasItemMeta() ? item.getItemMeta() : null;
        } catch (Throwable unsupported) {
            return null;
        }
    }

    private static String displayName(ItemMeta meta) {
        try {
            // Records only an explicitly set name, as plain text with formatting removed; an empty
            // result is stored as null.
            if (meta == null || !meta.hasDisplayName()) {
                return null;
            }
            net.kyori.adventure.text.Component name = meta.displayName();
            if (name == null) {
                return null;
            }
            String plain = PlainTextComponentSerializer.plainText().serialize(name);
            return plain == null || plain.isEmpty() ? null : plain;
        } catch (Throwable unsupported) {
            return null;
        }
    }

    private static int customModelData(ItemMeta meta) {
        try {
            // Returns the legacy integer, or 0 when it is unset or cannot be read.
            return meta == null || !meta.hasCustomModelData() ? 0 : meta.getCustomModelData();
        } catch (Throwable unsupported) {
            return 0;
        }
    }

    /**
     * Every property that can make an item look different from its base type, or
     * null when there is none.
     */
    private static AttributeSet modelData(Material base, ItemMeta meta, int durability) {
        // Without meta there is nothing to inspect, so null is returned before any work.
        if (meta == null) {
            return null;
        }
        try {
            String modelId = null;
            // Collects the id of every data component found to be set. It is handed to AttributeSet
            // along with the decoded values.
            java.util.List<String> sources = new java.util.ArrayList<>();

            // The item model is recorded as the key's namespace:path string.
            if (meta.hasItemModel() && meta.getItemModel() != null) {
                modelId = meta.getItemModel().toString();
                sources.add("minecraft:item_model");
            }

            // floats, flags and colors start as empty arrays rather than null, so they stay valid
            // even if the component read fails.
            float[] floats = new float[0];
            boolean[] flags = new boolean[0];
            java.util.List<String> strings = java.util.Collections.emptyList();
            int[] colors = new int[0];
            try {
                org.bukkit.inventory.meta.components.CustomModelDataComponent component =
                        meta.getCustomModelDataComponent();
                if (component != null) {
                    java.util.List<Float> f = component.getFloats();
                    if (f != null && !f.isEmpty()) {
                        // Each component list is cut to 64 entries. Null elements become 0, false
                        // or 0 respectively.
                        floats = new float[Math.min(f.size(), 64)];
                        for (int i = 0; i < floats.length; i++) {
                            Float value = f.get(i);
                            floats[i] = value == null ? 0f : value;
                        }
                    }
                    java.util.List<Boolean> b = component.getFlags();
                    if (b != null && !b.isEmpty()) {
                        flags = new boolean[Math.min(b.size(), 64)];
                        for (int i = 0; i < flags.length; i++) {
                            flags[i] = Boolean.TRUE.equals(b.get(i));
                        }
                    }
                    strings = component.getStrings();
                    java.util.List<Color> c = component.getColors();
                    if (c != null && !c.isEmpty()) {
                        colors = new int[Math.min(c.size(), 64)];
                        for (int i = 0; i < colors.length; i++) {
                            Color colour = c.get(i);
                            colors[i] = colour == null ? 0 : colour.asRGB();
                        }
                    }
                }
            } catch (Throwable unsupported) {
                // Component form unavailable; the numeric form is still checked below.
            }
            // The legacy integer also counts, so either the component or the numeric form adds the
            // custom_model_data source.
            boolean legacyCustomModelData = meta.hasCustomModelData();

            if (legacyCustomModelData || floats.length > 0 || flags.length > 0
                    || (strings != null && !strings.isEmpty()) || colors.length > 0) {
                sources.add("minecraft:custom_model_data");
            }

            // chargedProjectile is 0 when no first projectile can be read, 2 when the first
            // projectile is a firework rocket, and 1 for any other first projectile. Only the
            // first projectile is inspected.
            int chargedProjectile = 0;
            if (meta instanceof CrossbowMeta) {
                CrossbowMeta crossbow = (CrossbowMeta) meta;
                if (crossbow.hasChargedProjectiles()) {
                    sources.add("minecraft:charged_projectiles");
                    java.util.List<ItemStack> projectiles = crossbow.getChargedProjectiles();
                    if (projectiles != null && !projectiles.isEmpty() && projectiles.get(0) != null) {
                        chargedProjectile =
                                projectiles.get(0).getType() == Material.FIREWORK_ROCKET ? 2 : 1;
                    }
                }
            }

            boolean broken = false;
            try {
                short maxDurability = base == null ? 0 : base.getMaxDurability();
                // broken is true from one point below maximum durability upward. Example: with a
                // maximum of 250, damage 249 or 250 sets it, but 248 does not. Items whose maximum
                // is 0 are never broken.
                broken = maxDurability > 0 && durability >= maxDurability - 1;
                if (durability > 0) {
                    sources.add("minecraft:damage");
                }
            } catch (Throwable unsupported) {
                // No durability report.
            }

            try {
                if (meta.isUnbreakable()) {
                    sources.add("minecraft:unbreakable");
                }
            } catch (Throwable unsupported) {
                // Older servers may not expose unbreakable state on every item type.
            }

            // Every leather meta adds dyed_color, whether or not its colour differs from the
            // default.
            if (meta instanceof LeatherArmorMeta) {
                sources.add("minecraft:dyed_color");
            }
            if (meta instanceof org.bukkit.inventory.meta.ArmorMeta
                    && ((org.bukkit.inventory.meta.ArmorMeta) meta).hasTrim()) {
                sources.add("minecraft:trim");
            }
            if (meta instanceof CompassMeta && ((CompassMeta) meta).hasLodestone()) {
                sources.add("minecraft:lodestone_tracker");
            }
            try {
                // Any key in the persistent data container counts as custom data.
                if (!meta.getPersistentDataContainer().getKeys().isEmpty()) {
                    sources.add("minecraft:custom_data");
                }
            } catch (Throwable unsupported) {
                // Older servers may not expose item custom data.
            }

            // bundleLevel is fullness from 0 to 1: each stack adds its amount divided by its max
            // stack size. Example: 32 items of a 64 stack add 0.5 and 8 items of a 16 stack add
            // 0.5, giving 1.0. Any total above 1 is clamped to 1.
            float bundleLevel = 0f;
            if (meta instanceof BundleMeta) {
                BundleMeta bundle = (BundleMeta) meta;
                if (bundle.hasItems()) {
                    sources.add("minecraft:bundle_contents");
                    double used = 0d;
                    for (ItemStack item : bundle.getItems()) {
                        if (item == null || item.getAmount() <= 0) {
                            continue;
                        }
                        // The max stack size is floored at 1 so the division can never be by zero.
                        int stack = Math.max(1, item.getMaxStackSize());
                        used += (double) item.getAmount() / (double) stack;
                    }
                    bundleLevel = (float) Math.min(1d, used);
                }
            }

            int potionColor = potionColor(meta);
            // Every potion meta adds potion_contents even when potionColor is -1. Maps and
            // fireworks add their source only when a colour was found.
            if (meta instanceof PotionMeta) {
                sources.add("minecraft:potion_contents");
            }

            int mapColor = mapColor(meta);
            if (meta instanceof MapMeta && mapColor != -1) {
                sources.add("minecraft:map_color");
            }

            int fireworkColor = fireworkColor(meta);
            if (meta instanceof FireworkEffectMeta && fireworkColor != -1) {
                sources.add("minecraft:firework_explosion");
            }

            AttributeSet style = new AttributeSet(modelId, floats, flags, strings, colors,
                    chargedProjectile, broken, sources, bundleLevel, false,
                    potionColor, mapColor, fireworkColor);
            // An AttributeSet that reports itself empty becomes null, so items with no visual
            // change carry no style.
            return style.isEmpty() ? null : style;
        } catch (Throwable unsupported) {
            return null;
        }
    }

    /**
     * An explicit colour wins. Otherwise the effects of the base type and any custom effects are
     * averaged per channel, each weighted by amplifier + 1 with a minimum of 1. Example: red
     * (255,0,0) at amplifier 0 and blue (0,0,255) at amplifier 2 have weights 1 and 3, so red =
     * 255/4 = 63 and blue = 765/4 = 191 after truncation. -1 means no colour could be derived.
     */
    private static int potionColor(ItemMeta meta) {
        if (!(meta instanceof PotionMeta)) {
            return -1;
        }
        try {
            PotionMeta potion = (PotionMeta) meta;
            if (potion.hasColor() && potion.getColor() != null) {
                return potion.getColor().asRGB();
            }
            java.util.List<PotionEffect> effects = new java.util.ArrayList<>();
            PotionType type = potion.getBasePotionType();
            if (type != null && type.getPotionEffects() != null) {
                effects.addAll(type.getPotionEffects());
            }
            if (potion.hasCustomEffects() && potion.getCustomEffects() != null) {
                effects.addAll(potion.getCustomEffects());
            }
            // Long sums keep the weighted totals from overflowing, even with large amplifiers.
            long red = 0L;
            long green = 0L;
            long blue = 0L;
            long weight = 0L;
            for (PotionEffect effect : effects) {
                if (effect == null || effect.getType() == null || effect.getType().getColor() == null) {
                    continue;
                }
                Color color = effect.getType().getColor();
                int level = Math.max(1, effect.getAmplifier() + 1);
                red += color.getRed() * (long) level;
                green += color.getGreen() * (long) level;
                blue += color.getBlue() * (long) level;
                weight += level;
            }
            if (weight == 0L) {
                return -1;
            }
            // The three channels are packed as 0xRRGGBB.
            return ((int) (red / weight) << 16) | ((int) (green / weight) << 8) | (int) (blue / weight);
        } catch (Throwable unsupported) {
            return -1;
        }
    }

    private static int mapColor(ItemMeta meta) {
        if (!(meta instanceof MapMeta)) {
            return -1;
        }
        try {
            MapMeta map = (MapMeta) meta;
            // Returns -1 when the map has no colour set.
            return !map.hasColor() || map.getColor() == null ? -1 : map.getColor().asRGB();
        } catch (Throwable unsupported) {
            return -1;
        }
    }

    /**
     * Takes the unweighted per-channel mean of the effect's primary colours; fade colours are not
     * read. Example: (255,0,0) and (0,255,0) average to (127,127,0) after truncation. Null colours
     * are skipped and not counted.
     */
    private static int fireworkColor(ItemMeta meta) {
        if (!(meta instanceof FireworkEffectMeta)) {
            return -1;
        }
        try {
            FireworkEffectMeta firework = (FireworkEffectMeta) meta;
            if (!firework.hasEffect() || firework.getEffect() == null) {
                return -1;
            }
            java.util.List<Color> colors = firework.getEffect().getColors();
            if (colors == null || colors.isEmpty()) {
                return -1;
            }
            long red = 0L;
            long green = 0L;
            long blue = 0L;
            int count = 0;
            for (Color color : colors) {
                if (color == null) {
                    continue;
                }
                red += color.getRed();
                green += color.getGreen();
                blue += color.getBlue();
                count++;
            }
            if (count == 0) {
                return -1;
            }
            return ((int) (red / count) << 16) | ((int) (green / count) << 8) | (int) (blue / count);
        } catch (Throwable unsupported) {
            return -1;
        }
    }

    private static int damage(ItemMeta meta) {
        try {
            if (!(meta instanceof Damageable)) {
                return 0;
            }
            Damageable damageable = (Damageable) meta;
            // Meta that is not Damageable and unset damage both give 0, and negative damage is
            // clamped to 0.
            return damageable.hasDamage() ? Math.max(0, damageable.getDamage()) : 0;
        } catch (Throwable unsupported) {
            return 0;
        }
    }

    /**
     * Returns the dye colour as 0xRRGGBB, or -1 when the meta is not leather, has no colour, or
     * matches DEFAULT_LEATHER_COLOR.
     */
    private static int leatherColor(ItemMeta meta) {
        try {
            if (!(meta instanceof LeatherArmorMeta)) {
                return -1;
            }
            Color color = ((LeatherArmorMeta) meta).getColor();
            if (color == null) {
                return -1;
            }
            // Masking to 24 bits drops any bits above the RGB channels before the comparison.
            int rgb = color.asRGB() & 0xFFFFFF;
            return rgb == DEFAULT_LEATHER_COLOR ? -1 : rgb;
        } catch (Throwable unsupported) {
            return -1;
        }
    }

    /**
     * Applied enchantments come first, then those stored on an enchanted book, all in one list.
     * The 32-line cap in addEnchantments applies to both sources together, and a key present in
     * both is listed twice.
     */
    private static java.util.List<String> enchantmentLines(ItemStack item, ItemMeta meta) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        try {
            addEnchantments(lines, item.getEnchantments());
        } catch (Throwable unsupported) {
            // Keep metadata resilient across API/server variance.
        }
        try {
            if (meta instanceof EnchantmentStorageMeta) {
                addEnchantments(lines, ((EnchantmentStorageMeta) meta).getStoredEnchants());
            }
        } catch (Throwable unsupported) {
            // Optional metadata must never destabilise capture.
        }
        // An empty result becomes the shared empty list.
        return lines.isEmpty() ? java.util.Collections.emptyList() : lines;
    }

    /**
     * Each line is the key, a space and the level, such as sharpness 5. The cap is checked before
     * each add, so at most 32 lines are kept, and entries whose key cannot be read are skipped.
     */
    private static void addEnchantments(java.util.List<String> lines, Map<Enchantment, Integer> enchantments) {
        if (enchantments == null || enchantments.isEmpty()) {
            return;
        }
        for (Map.Entry<Enchantment, Integer> entry : enchantments.entrySet()) {
            if (lines.size() >= 32) {
                return;
            }
            String key = enchantKey(entry.getKey());
            if (key == null) {
                continue;
            }
            lines.add(key + " " + entry.getValue());
        }
    }

    private static String enchantKey(Enchantment enchantment) {
        try {
            // Keeps only the key path, lowercased, so minecraft:sharpness becomes sharpness.
            String key = enchantment.getKey().getKey();
            return key == null || key.isEmpty() ? null : key.toLowerCase(java.util.Locale.ROOT);
        } catch (Throwable unsupported) {
            return null;
        }
    }
}
