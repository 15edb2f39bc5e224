/*
 * Holds a fixed, case-sensitive whitelist of item names and a text check that limits the UTF-8
 * size and rejects '{', '}' and '%'. Both methods return false for null.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ItemNames {
    public static final int MAX_NAME_BYTES = 32;
    /**
     * The set cannot be modified and keeps its listed order. Membership is an exact match, so
     * "stone" is rejected while "STONE" is accepted.
     */
    private static final Set<String> ITEM_NAMES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "ANVIL", "ARROW", "BARRIER", "BEACON", "BEDROCK", "BLAZE_ROD", "BONE", "BOOK", "BOW", "BREAD",
            "BUCKET", "CAKE", "CHEST", "COAL", "COBBLESTONE", "COMPASS", "COOKIE", "DIAMOND", "DIAMOND_SWORD",
            "DIRT", "EMERALD", "ENDER_CHEST", "ENDER_PEARL", "FEATHER", "FURNACE", "GLASS", "GOLD_INGOT",
            "GOLDEN_APPLE", "GRAVEL", "HOPPER", "IRON_INGOT", "IRON_SWORD", "LADDER", "LAVA_BUCKET",
            "LEATHER", "LEVER", "MAP", "NAME_TAG", "NETHER_STAR", "OBSIDIAN", "PAPER", "QUARTZ", "REDSTONE",
            "SAND", "SLIME_BALL", "STONE", "STONE_SWORD", "STRING", "TNT", "TORCH", "TRIPWIRE_HOOK",
            "WATER_BUCKET")));

    private ItemNames() {
    }

    public static boolean isItemName(String value) {
        return value != null && ITEM_NAMES.contains(value);
    }

    /**
     * Measures length in UTF-8 bytes, not in chars. Sixteen two-byte characters come to 32 bytes
     * and pass. Seventeen come to 34 bytes and fail.
     */
    public static boolean isSafeText(String value) {
        return value != null && value.getBytes(StandardCharsets.UTF_8).length <= MAX_NAME_BYTES
                && value.indexOf('{') < 0 && value.indexOf('}') < 0 && value.indexOf('%') < 0;
    }
}
