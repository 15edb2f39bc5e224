package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Guard rules for icon material names and short user-facing labels.
 */
public final class IconRules {
    private IconRules() {
    }

    /** Fixed icon tokens. */
    private static final Set<String> ALLOWED_ICONS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "ANVIL", "ARROW", "BARRIER", "BEACON", "BEDROCK", "BLAZE_ROD", "BONE", "BOOK", "BOW",
            "BREAD", "BUCKET", "CAKE", "CHEST", "COAL", "COBBLESTONE", "COMPASS", "COOKIE", "DIAMOND",
            "DIAMOND_SWORD", "DIRT", "EMERALD", "ENDER_CHEST", "ENDER_PEARL", "FEATHER", "FURNACE",
            "GLASS", "GOLD_INGOT", "GOLDEN_APPLE", "GRAVEL", "HOPPER", "IRON_INGOT", "IRON_SWORD",
            "LADDER", "LAVA_BUCKET", "LEATHER", "LEVER", "MAP", "NAME_TAG", "NETHER_STAR", "OBSIDIAN",
            "PAPER", "QUARTZ", "REDSTONE", "SAND", "SLIME_BALL", "STONE", "STONE_SWORD", "STRING",
            "TNT", "TORCH", "TRIPWIRE_HOOK", "WATER_BUCKET")));

    /** UTF-8 byte cap for labels. */
    public static final int MAX_LABEL_BYTES = 32;

    /** True when the token is one of the fixed icon tokens. */
    public static boolean isAllowedIcon(final String icon) {
        // null returns false instead of throwing.
        return icon != null && ALLOWED_ICONS.contains(icon);
    }

    /**
     * True when the label fits the byte cap and contains none of
     * {@code { } %}.
     */
    public static boolean isSafeLabel(final String label) {
        if (label == null) {
            return false;
        }
        // The cap counts UTF-8 bytes, not chars. 32 ASCII characters pass, but 11 three-byte
        // characters (33 bytes) fail.
        if (label.getBytes(StandardCharsets.UTF_8).length > MAX_LABEL_BYTES) {
            return false;
        }
        // Any '{', '}' or '%' anywhere rejects the label. An empty label passes both checks.
        return label.indexOf('{') < 0 && label.indexOf('}') < 0 && label.indexOf('%') < 0;
    }
}
