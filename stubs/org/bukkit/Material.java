// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

import java.util.Locale;
import java.util.HashMap;
import java.util.Map;

/**
 * Item and block types: AIR and the ones managed menus may use (the bundled menus use these too).
 */
public enum Material implements Keyed {
    AIR,
    ANVIL, ARROW, BARRIER, BEACON, BEDROCK, BLAZE_ROD,
    BONE, BOOK, BOW, BREAD, BUCKET, CAKE, CHEST,
    COAL, COBBLESTONE, COMPASS, COOKIE, DIAMOND,
    DIAMOND_SWORD, DIRT, EMERALD, ENDER_CHEST, ENDER_PEARL,
    FEATHER, FURNACE, GLASS, GOLD_INGOT, GOLDEN_APPLE,
    GRAVEL, HOPPER, IRON_INGOT, IRON_SWORD, LADDER,
    LAVA_BUCKET, LEATHER, LEVER, MAP, NAME_TAG,
    NETHER_STAR, OBSIDIAN, PAPER, QUARTZ, REDSTONE,
    SAND, SLIME_BALL, STONE, STONE_SWORD, STRING, TNT,
    TORCH, TRIPWIRE_HOOK, WATER_BUCKET,
    FIRE, STICK, DRAGON_EGG,
    /** 1.13+ names. */
    WATER, LAVA, CAVE_AIR, VOID_AIR, POWDER_SNOW, BELL, IRON_DOOR, STICKY_PISTON,
    WOODEN_SWORD, GOLDEN_SWORD, NETHERITE_SWORD, POTION, MILK_BUCKET, FILLED_MAP, FIREWORK_ROCKET,
    GRAY_STAINED_GLASS_PANE, POWDER_SNOW_BUCKET, AXOLOTL_BUCKET, COD_BUCKET, SALMON_BUCKET,
    PUFFERFISH_BUCKET, TROPICAL_FISH_BUCKET, TADPOLE_BUCKET,
    /** Pre-1.13 block names. */
    STATIONARY_WATER, STATIONARY_LAVA, PISTON_STICKY_BASE;

    /**
     * Looks a material up by name, ignoring case, a {@code minecraft:} namespace and spaces
     * written for underscores; {@code null} when none matches.
     */
    public static Material matchMaterial(final String name) {
        if (name == null) {
            return null;
        }
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        key = key.replaceAll("\\s+", "_");
        for (final Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }

    /** The pre-1.13 numeric ids of the materials that had one. */
    private static final String LEGACY_IDS = "AIR:0 STONE:1 DIRT:3 COBBLESTONE:4 BEDROCK:7 STATIONARY_WATER:9"
            + " STATIONARY_LAVA:11 SAND:12 GRAVEL:13 GLASS:20 PISTON_STICKY_BASE:29 TNT:46 OBSIDIAN:49 TORCH:50"
            + " FIRE:51 CHEST:54 FURNACE:61 LADDER:65 LEVER:69 ENDER_CHEST:130 TRIPWIRE_HOOK:131 BEACON:138"
            + " ANVIL:145 HOPPER:154 BARRIER:166 BOW:261 ARROW:262 COAL:263 DIAMOND:264 IRON_INGOT:265"
            + " GOLD_INGOT:266 IRON_SWORD:267 STONE_SWORD:272 DIAMOND_SWORD:276 STICK:280 STRING:287 FEATHER:288"
            + " BREAD:297 GOLDEN_APPLE:322 BUCKET:325 WATER_BUCKET:326 LAVA_BUCKET:327 REDSTONE:331 LEATHER:334"
            + " PAPER:339 BOOK:340 SLIME_BALL:341 COMPASS:345 BONE:352 CAKE:354 COOKIE:357 MAP:358"
            + " ENDER_PEARL:368 BLAZE_ROD:369 EMERALD:388 NETHER_STAR:399 QUARTZ:406 NAME_TAG:421";

    /** The uses a new tool or weapon has. */
    private static final String MAX_DURABILITY = "BOW:384 STONE_SWORD:131 IRON_SWORD:250 DIAMOND_SWORD:1561";

    private static final Map<String, Integer> IDS = table(LEGACY_IDS);
    private static final Map<String, Integer> DURABILITIES = table(MAX_DURABILITY);

    private static Map<String, Integer> table(final String entries) {
        final Map<String, Integer> out = new HashMap<>();
        for (final String entry : entries.split(" ")) {
            final int colon = entry.indexOf(':');
            out.put(entry.substring(0, colon), Integer.valueOf(entry.substring(colon + 1)));
        }
        return out;
    }

    /** The pre-1.13 numeric id; a material that came after the flattening has none. */
    public int getId() {
        final Integer id = IDS.get(name());
        if (id == null) {
            throw new IllegalArgumentException("Cannot get ID of Modern Material");
        }
        return id;
    }

    /** How many uses a new item of this material has; 0 for items without durability. */
    public short getMaxDurability() {
        return DURABILITIES.getOrDefault(name(), 0).shortValue();
    }

    /** The material with exactly this name, or {@code null}. */
    public static Material getMaterial(final String name) {
        for (final Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }

    /** The {@code minecraft:} key, e.g. {@code minecraft:stone}. */
    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** The default data of a block of this material (no state properties set). */
    public org.bukkit.block.data.BlockData createBlockData() {
        return new standin.StandInBlockData(this, "");
    }
}
