/*
 * Holds fixed validation rules for managed menus: a read-only set of accepted material names, and
 * a check that a static title fits a byte budget and contains no brace or percent characters. Both
 * checks are static methods that read only constant data, so they can be called in any order
 * without setup.
 */
package uk.co.pridenia.replaycore.recorder.contract;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ManagedMenuContract {
    /** UTF-8 byte budget for a static title. */
    public static final int MAX_TITLE_BYTES = 32;

    /**
     * Matching is exact, case-sensitive string equality, so "stone" or "STONE " is rejected; the
     * unmodifiable wrapper keeps the set fixed after class initialisation.
     */
    private static final Set<String> MATERIALS = Collections.unmodifiableSet(new LinkedHashSet<>((Arrays.asList(
            "ANVIL", "ARROW", "BARRIER", "BEACON", "BEDROCK", "BLAZE_ROD",
            "BONE", "BOOK", "BOW", "BREAD", "BUCKET", "CAKE", "CHEST",
            "COAL", "COBBLESTONE", "COMPASS", "COOKIE", "DIAMOND",
            "DIAMOND_SWORD", "DIRT", "EMERALD", "ENDER_CHEST", "ENDER_PEARL",
            "FEATHER", "FURNACE", "GLASS", "GOLD_INGOT", "GOLDEN_APPLE",
            "GRAVEL", "HOPPER", "IRON_INGOT", "IRON_SWORD", "LADDER",
            "LAVA_BUCKET", "LEATHER", "LEVER", "MAP", "NAME_TAG",
            "NETHER_STAR", "OBSIDIAN", "PAPER", "QUARTZ", "REDSTONE",
            "SAND", "SLIME_BALL", "STONE", "STONE_SWORD", "STRING", "TNT",
            "TORCH", "TRIPWIRE_HOOK", "WATER_BUCKET"))));

    private ManagedMenuContract() {
    }

    public static boolean supportsMaterial(String material) {
        // A null material yields false instead of an exception.
        return material != null && MATERIALS.contains(material);
    }

    /**
     * Rejects placeholder delimiters and percent tokens instead of trying to repair them. The byte
     * budget alone does not prevent them from becoming unexpected text.
     */
    public static boolean isSafeStaticTitle(String title) {
        // The limit counts UTF-8 bytes, not chars: "é" encodes as two bytes, so sixteen of them
        // fill the 32-byte budget exactly and a seventeenth fails. A null title returns false
        // instead of throwing.
        return title != null
                && title.getBytes(StandardCharsets.UTF_8).length <= MAX_TITLE_BYTES
                && title.indexOf('{') < 0
                && title.indexOf('}') < 0
                && title.indexOf('%') < 0;
    }
}
