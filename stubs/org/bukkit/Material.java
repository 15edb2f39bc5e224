// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

import java.util.Locale;

/**
 * Item and block types: AIR and the ones managed menus may use (the bundled menus use these too).
 */
public enum Material {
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
    TORCH, TRIPWIRE_HOOK, WATER_BUCKET;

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
}
