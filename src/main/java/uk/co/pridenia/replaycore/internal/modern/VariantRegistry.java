package uk.co.pridenia.replaycore.internal.modern;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Pure name-to-variant-id tables.
 *
 * <p>Each parse method normalizes the given name (trims it, strips any
 * namespace prefix up to the last ':' and lowercases it) and looks it up in
 * its table, returning {@link #NOT_FOUND} for unknown or blank names.
 * No Bukkit types.</p>
 */
public final class VariantRegistry {

    /** Returned by every parse method when the name is not a known variant. */
    public static final int NOT_FOUND = -1;

    /**
     * Only static members are used; the private constructor keeps the class from being
     * instantiated.
     */
    private VariantRegistry() {
    }

    /**
     * Packs two 4-bit fields into one byte: {@code low} in bits 0-3 and
     * {@code high} in bits 4-7. Inputs are masked to 0-15 first.
     */
    public static int packNibbles(int low, int high) {
        // Example: packNibbles(3, 10) = 3 | (10 << 4) = 163 (0xA3). Bits above the low four are
        // dropped, so packNibbles(17, 0) = 1.
        return (low & 0xF) | ((high & 0xF) << 4);
    }

    /** Same packing as {@link #packNibbles(int, int)}. */
    public static int packNibbleBytes(int low, int high) {
        // Delegates, so the masking and bit layout always match packNibbles.
        return packNibbles(low, high);
    }

    /** Packs a 3-bit, a 4-bit and a 3-bit field into bits 0-2, 3-6 and 7-9. */
    public static int packThreeFields(int a, int b, int c) {
        // Example: packThreeFields(5, 9, 2) = 5 | (9 << 3) | (2 << 7) = 5 + 72 + 256 = 333. The
        // result always fits in 10 bits (0-1023).
        return (a & 0x7) | ((b & 0xF) << 3) | ((c & 0x7) << 7);
    }

    // --- native id tables ---------------------------------------------------

    private static final Map<String, Integer> HORSE_COLORS = buildTable(
            "pale", 0, "ashen", 1, "black", 2, "chestnut", 3,
            "rusty", 4, "snowy", 5, "spotted", 6, "striped", 7, "woods", 8);

    /**
     * Table keys must already be in normalized form (lowercase, no namespace), because lookups
     * normalize the name before calling get. A key with capitals or a ':' can never match.
     */
    private static final Map<String, Integer> CAT_TYPES = buildTable(
            "tabby", 0, "black", 1, "red", 2, "siamese", 3,
            "british_shorthair", 4, "calico", 5, "persian", 6, "ragdoll", 7,
            "white", 8, "jellie", 9, "all_black", 10);

    private static final Map<String, Integer> CLIMATE_VARIANTS = buildTable(
            "temperate", 0, "warm", 1, "cold", 2);

    private static final Map<String, Integer> LLAMA_COLORS = buildTable(
            "creamy", 0, "white", 1, "brown", 2, "gray", 3);

    private static final Map<String, Integer> RABBIT_VARIANTS = buildTable(
            "brown", 0, "white", 1, "black", 2, "black_and_white", 3, "gold", 4,
            "salt_and_pepper", 5, "the_killer_bunny", 6);

    private static final Map<String, Integer> FOX_TYPES = buildTable(
            "red", 0, "snow", 1);

    /**
     * Some names are aliases. "yellow_blue" and "cyan" both map to 3, and "grey" and "gray" both
     * map to 4, so ids are not unique per name.
     */
    private static final Map<String, Integer> PARROT_VARIANTS = buildTable(
            "red_blue", 0, "blue", 1, "green", 2, "yellow_blue", 3, "cyan", 3,
            "grey", 4, "gray", 4);

    private static final Map<String, Integer> AXOLOTL_VARIANTS = buildTable(
            "lucy", 0, "wild", 1, "gold", 2, "cyan", 3, "blue", 4);

    private static final Map<String, Integer> MOOSHROOM_TYPES = buildTable(
            "red", 0, "brown", 1);

    private static final Map<String, Integer> SIZE_VARIANTS = buildTable(
            "small", 0, "medium", 1, "large", 2);

    private static final Map<String, Integer> BIOME_CLIMATE = buildTable(
            "temperate", 0, "warm", 1, "cold", 2);

    private static final Map<String, Integer> HABITAT_CLIMATE = buildTable(
            "temperate", 0, "warm", 1, "cold", 2);

    private static final Map<String, Integer> REGION_CLIMATE = buildTable(
            "temperate", 0, "warm", 1, "cold", 2);

    /**
     * This table is separate from HORSE_COLORS. "black" and "chestnut" appear in both with
     * different ids, so the parser chosen decides the result.
     */
    private static final Map<String, Integer> HORSE_VARIANTS = buildTable(
            "white", 0, "creamy", 1, "chestnut", 2, "brown", 3,
            "black", 4, "gray", 5, "dark_brown", 6);

    private static final Map<String, Integer> HORSE_MARKINGS = buildTable(
            "none", 0, "white", 1, "whitefield", 2, "white_dots", 3,
            "black_dots", 4);

    /** Maps horse color names to ids (0-8). */
    public static int parseHorseColor(String name) {
        return lookupVariant(HORSE_COLORS, name);
    }

    /** Maps cat type names to ids (0-10). */
    public static int parseCatType(String name) {
        return lookupVariant(CAT_TYPES, name);
    }

    /** Maps climate names (temperate, warm, cold) to ids (0-2). */
    public static int parseClimate(String name) {
        return lookupVariant(CLIMATE_VARIANTS, name);
    }

    /** Maps llama color names to ids (0-3). */
    public static int parseLlamaColor(String name) {
        return lookupVariant(LLAMA_COLORS, name);
    }

    /** Maps rabbit variant names to ids (0-6). */
    public static int parseRabbitVariant(String name) {
        return lookupVariant(RABBIT_VARIANTS, name);
    }

    /** Maps fox type names to ids (0-1). */
    public static int parseFoxType(String name) {
        return lookupVariant(FOX_TYPES, name);
    }

    /** Maps parrot variant names to ids (0-4). */
    public static int parseParrotVariant(String name) {
        return lookupVariant(PARROT_VARIANTS, name);
    }

    /** Maps axolotl variant names to ids (0-4). */
    public static int parseAxolotlVariant(String name) {
        return lookupVariant(AXOLOTL_VARIANTS, name);
    }

    /** Maps mooshroom type names to ids (0-1). */
    public static int parseMooshroomType(String name) {
        return lookupVariant(MOOSHROOM_TYPES, name);
    }

    /** Maps size names (small, medium, large) to ids (0-2). */
    public static int parsePaintingSize(String name) {
        return lookupVariant(SIZE_VARIANTS, name);
    }

    /** Maps biome climate names to ids (0-2). */
    public static int parseBiomeClimate(String name) {
        return lookupVariant(BIOME_CLIMATE, name);
    }

    /** Maps habitat climate names to ids (0-2). */
    public static int parseHabitatClimate(String name) {
        return lookupVariant(HABITAT_CLIMATE, name);
    }

    /** Maps region climate names to ids (0-2). */
    public static int parseRegionClimate(String name) {
        return lookupVariant(REGION_CLIMATE, name);
    }

    /** Maps horse variant names to ids (0-6). */
    public static int parseHorseVariant(String name) {
        return lookupVariant(HORSE_VARIANTS, name);
    }

    /** Maps horse marking names to ids (0-4). */
    public static int parseHorseMarking(String name) {
        return lookupVariant(HORSE_MARKINGS, name);
    }

    private static final Map<String, Integer> PANDA_GENES = buildTable(
            "normal", 0, "lazy", 1, "worried", 2, "playful", 3,
            "brown", 4, "weak", 5, "aggressive", 6);

    private static final Map<String, Integer> VILLAGER_BIOMES = buildTable(
            "desert", 0, "jungle", 1, "plains", 2, "savanna", 3,
            "snow", 4, "swamp", 5, "taiga", 6);

    private static final Map<String, Integer> VILLAGER_PROFESSIONS = buildTable(
            "armorer", 0, "butcher", 1, "cartographer", 2, "cleric", 3,
            "farmer", 4, "fisherman", 5, "fletcher", 6, "leatherworker", 7,
            "librarian", 8, "mason", 9, "nitwit", 10, "none", 11,
            "shepherd", 12, "toolsmith", 13, "weaponsmith", 14);

    /** Maps panda gene names to ids (0-6). */
    public static int parsePandaGene(String name) {
        return lookupVariant(PANDA_GENES, name);
    }

    /** Maps villager biome names to ids (0-6). */
    public static int parseVillagerBiome(String name) {
        return lookupVariant(VILLAGER_BIOMES, name);
    }

    /** Maps villager profession names to ids (0-14). */
    public static int parseVillagerProfession(String name) {
        return lookupVariant(VILLAGER_PROFESSIONS, name);
    }

    private static final Map<String, Integer> TROPICAL_FISH_TYPES = buildTable(
            "kob", 0, "sunstreak", 1, "snooper", 2, "dasher", 3,
            "brinely", 4, "spotty", 5, "flopper", 6, "stripey", 7,
            "glitter", 8, "blockfish", 9, "betty", 10, "clayfish", 11);

    /** Maps tropical fish pattern names to ids (0-11). */
    public static int parseTropicalFishType(String name) {
        return lookupVariant(TROPICAL_FISH_TYPES, name);
    }

    /**
     * Normalizes an attribute or enum name for lookup: trims surrounding
     * whitespace, strips a leading namespace qualifier (anything up to and
     * including the last ':'), and folds case with
     * {@link Locale#ROOT} so lookups stay stable under any default Locale.
     * Returns null for null or blank input.
     */
    public static String normalizeVariantName(String name) {
        if (name == null) {
            return null;
        }

        String trimmed = name.trim();
        if (trimmed.isEmpty()) {
            return null;
        }

        int namespaceEnd = trimmed.lastIndexOf(':');
        // The prefix is stripped only when something follows the last ':'. "ns:Tabby" becomes
        // "tabby" and "a:b:c" becomes "c". A trailing colon, as in "ns:", keeps the whole string,
        // colon included.
        if (namespaceEnd >= 0 && namespaceEnd + 1 < trimmed.length()) {
            trimmed = trimmed.substring(namespaceEnd + 1);
        }

        return trimmed.toLowerCase(Locale.ROOT);
    }

    private static int lookupVariant(Map<String, Integer> table, String name) {
        String key = normalizeVariantName(name);
        // Null and blank names give NOT_FOUND rather than an exception.
        if (key == null) {
            return NOT_FOUND;
        }

        Integer id = table.get(key);
        // Every table id is zero or more, so NOT_FOUND (-1) cannot collide with a real id.
        return id != null ? id : NOT_FOUND;
    }

    private static Map<String, Integer> buildTable(Object... nameIdPairs) {
        // This runs during static initialization, so an odd-length table makes the whole class
        // fail to load, not just one lookup.
        if ((nameIdPairs.length & 1) != 0) {
            throw new AssertionError("variant table needs an even number of name/id entries");
        }

        // The initial capacity is twice the entry count, so the map never rehashes while it is
        // being filled.
        Map<String, Integer> table = new HashMap<String, Integer>(nameIdPairs.length);
        for (int i = 0; i < nameIdPairs.length; i += 2) {
            // A non-String name or non-Integer id fails here with ClassCastException. If a name is
            // repeated, the later id overwrites the earlier one.
            table.put((String) nameIdPairs[i], (Integer) nameIdPairs[i + 1]);
        }
        return table;
    }
}
