/*
 * Maps names to small integer ids through fixed tables built once when the class loads. Every
 * lookup method passes its string through normalizeName (trim, drop any prefix up to the last
 * colon, lower-case in the root locale) and then does a plain map lookup. Null, blank or unknown
 * names give NO_VARIANT. The pack methods combine small fields into one int by masking each field
 * to its width and shifting it into place.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class VariantIdTables {

    /** Sentinel returned when a variant name is not known to this table. */
    public static final int NO_VARIANT = -1;


    /**
     * Static helpers only; no instances.
     */
    private VariantIdTables() {
    }


    /**
     * The low nibble goes in bits 0-3 and the high nibble in bits 4-7, with extra bits masked off.
     * Example: packNibbles(3, 10) = 3 | (10 << 4) = 163 (0xA3), and a low value of 19 also yields
     * 3.
     */
    public static int packNibbles(int lowNibble, int highNibble) {
        return (lowNibble & 0x0F) | ((highNibble & 0x0F) << 4);
    }


    /**
     * Computes the same value as packNibbles for the same inputs.
     */
    public static int packNibblesCopy(int lowNibble, int highNibble) {
        return (lowNibble & 0x0F) | ((highNibble & 0x0F) << 4);
    }


    /**
     * field1 goes to bits 0-2, field2 to bits 3-6 and field3 to bits 7-9, so results stay within
     * 0..1023. Example: (5, 9, 2) gives 5 + 72 + 256 = 333.
     */
    public static int packThreeFields(int field1, int field2, int field3) {
        return (field1 & 0x07) | ((field2 & 0x0F) << 3) | ((field3 & 0x07) << 7);
    }


    /**
     * Each table is independent: the same name can carry different ids, as black is 2 here but 1
     * among cat variants, so callers must use the matching lookup.
     */
    private static final Map<String, Integer> coatTypes = buildTable(
            "pale", 0, "ashen", 1, "black", 2, "chestnut", 3,
            "rusty", 4, "snowy", 5, "spotted", 6, "striped", 7, "woods", 8);

    private static final Map<String, Integer> catVariants = buildTable(
            "tabby", 0, "black", 1, "red", 2, "siamese", 3, "british_shorthair", 4,
            "calico", 5, "persian", 6, "ragdoll", 7, "white", 8, "jellie", 9, "all_black", 10);

    private static final Map<String, Integer> temperatureIds = buildTable(
            "temperate", 0, "warm", 1, "cold", 2);

    private static final Map<String, Integer> llamaColors = buildTable(
            "creamy", 0, "white", 1, "brown", 2, "gray", 3);

    private static final Map<String, Integer> rabbitVariants = buildTable(
            "brown", 0, "white", 1, "black", 2, "black_and_white", 3,
            "gold", 4, "salt_and_pepper", 5, "the_killer_bunny", 6);

    private static final Map<String, Integer> foxVariants = buildTable(
            "red", 0, "snow", 1);

    /**
     * Two pairs of names share ids (yellow_blue and cyan are 3, grey and gray are 4), so an id
     * cannot be mapped back to a single name.
     */
    private static final Map<String, Integer> parrotVariants = buildTable(
            "red_blue", 0, "blue", 1, "green", 2, "yellow_blue", 3, "cyan", 3, "grey", 4, "gray", 4);

    private static final Map<String, Integer> axolotlVariants = buildTable(
            "lucy", 0, "wild", 1, "gold", 2, "cyan", 3, "blue", 4);

    private static final Map<String, Integer> mooshroomVariants = buildTable(
            "red", 0, "brown", 1);

    private static final Map<String, Integer> sizeClasses = buildTable(
            "small", 0, "medium", 1, "large", 2);

    /**
     * Same names and ids as temperatureIds; each of the four temperature tables has its own lookup
     * method.
     */
    private static final Map<String, Integer> temperatureIdsB = buildTable(
            "temperate", 0, "warm", 1, "cold", 2);

    private static final Map<String, Integer> temperatureIdsC = buildTable(
            "temperate", 0, "warm", 1, "cold", 2);

    private static final Map<String, Integer> temperatureIdsD = buildTable(
            "temperate", 0, "warm", 1, "cold", 2);

    private static final Map<String, Integer> horseColors = buildTable(
            "white", 0, "creamy", 1, "chestnut", 2, "brown", 3,
            "black", 4, "gray", 5, "dark_brown", 6);

    /**
     * Here none is an ordinary entry with id 0, not NO_VARIANT.
     */
    private static final Map<String, Integer> horseMarkings = buildTable(
            "none", 0, "white", 1, "whitefield", 2, "white_dots", 3, "black_dots", 4);

    private static final Map<String, Integer> pandaGenes = buildTable(
            "normal", 0, "lazy", 1, "worried", 2, "playful", 3,
            "brown", 4, "weak", 5, "aggressive", 6);

    private static final Map<String, Integer> villagerTypes = buildTable(
            "desert", 0, "jungle", 1, "plains", 2, "savanna", 3,
            "snow", 4, "swamp", 5, "taiga", 6);

    /**
     * none maps to 11 here, unlike horseMarkings, where it is 0.
     */
    private static final Map<String, Integer> villagerProfessions = buildTable(
            "armorer", 0, "butcher", 1, "cartographer", 2, "cleric", 3,
            "farmer", 4, "fisherman", 5, "fletcher", 6, "leatherworker", 7,
            "librarian", 8, "mason", 9, "nitwit", 10, "none", 11,
            "shepherd", 12, "toolsmith", 13, "weaponsmith", 14);

    private static final Map<String, Integer> tropicalFishVariants = buildTable(
            "kob", 0, "sunstreak", 1, "snooper", 2, "dasher", 3,
            "brinely", 4, "spotty", 5, "flopper", 6, "stripey", 7,
            "glitter", 8, "blockfish", 9, "betty", 10, "clayfish", 11);


    /**
     * Example: lookupCoatType with Snowy normalises to snowy and returns 5, while a null name
     * returns NO_VARIANT.
     */
    public static int lookupCoatType(String rawName) {
        return lookupId(coatTypes, rawName);
    }


    public static int lookupCatVariant(String rawName) {
        return lookupId(catVariants, rawName);
    }


    public static int lookupTemperatureId(String rawName) {
        return lookupId(temperatureIds, rawName);
    }


    public static int lookupLlamaColor(String rawName) {
        return lookupId(llamaColors, rawName);
    }


    public static int lookupRabbitVariant(String rawName) {
        return lookupId(rabbitVariants, rawName);
    }


    public static int lookupFoxVariant(String rawName) {
        return lookupId(foxVariants, rawName);
    }


    public static int lookupParrotVariant(String rawName) {
        return lookupId(parrotVariants, rawName);
    }


    public static int lookupAxolotlVariant(String rawName) {
        return lookupId(axolotlVariants, rawName);
    }


    public static int lookupMooshroomVariant(String rawName) {
        return lookupId(mooshroomVariants, rawName);
    }


    public static int lookupSizeClass(String rawName) {
        return lookupId(sizeClasses, rawName);
    }


    public static int lookupTemperatureIdB(String rawName) {
        return lookupId(temperatureIdsB, rawName);
    }


    public static int lookupTemperatureIdC(String rawName) {
        return lookupId(temperatureIdsC, rawName);
    }


    public static int lookupTemperatureIdD(String rawName) {
        return lookupId(temperatureIdsD, rawName);
    }


    public static int lookupHorseColor(String rawName) {
        return lookupId(horseColors, rawName);
    }


    public static int lookupHorseMarking(String rawName) {
        return lookupId(horseMarkings, rawName);
    }


    public static int lookupPandaGene(String rawName) {
        return lookupId(pandaGenes, rawName);
    }


    public static int lookupVillagerType(String rawName) {
        return lookupId(villagerTypes, rawName);
    }


    public static int lookupVillagerProfession(String rawName) {
        return lookupId(villagerProfessions, rawName);
    }


    /**
     * Returns 0 to 11, or NO_VARIANT.
     */
    public static int lookupTropicalFishVariant(String rawName) {
        return lookupId(tropicalFishVariants, rawName);
    }


    /**
     * A null from normalizeName and a name missing from the table both give NO_VARIANT, so callers
     * cannot tell blank input from an unknown name.
     */
    private static int lookupId(Map<String, Integer> table, String rawName) {
        String key = normalizeName(rawName);
        if (key == null) {
            return NO_VARIANT;
        }
        Integer found = table.get(key);
        return found != null ? found : NO_VARIANT;
    }


    /**
     * Example: a padded ns:Calico trims to ns:Calico, and the last colon strips ns:, leaving
     * calico, which gives 5 via lookupCatVariant. A trailing colon, as in ns:, is kept, so such
     * input matches no table. Null or blank input returns null.
     */
    public static String normalizeName(String rawName) {
        if (rawName == null) {
            return null;
        }
        String trimmed = rawName.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        int colon = trimmed.lastIndexOf(':');
        if (colon >= 0 && colon + 1 < trimmed.length()) {
            trimmed = trimmed.substring(colon + 1);
        }
        return trimmed.toLowerCase(Locale.ROOT);
    }


    /**
     * Takes alternating name and id arguments; an odd count throws AssertionError, which during
     * static initialisation stops the class from loading. A repeated name keeps its last id, and
     * sizing the map at twice the entry count means filling it needs no resize.
     */
    private static Map<String, Integer> buildTable(Object... kvPairs) {
        if ((kvPairs.length & 1) != 0) {
            throw new AssertionError("variant table needs an even number of name/id entries");
        }
        Map<String, Integer> table = new HashMap<>(kvPairs.length);
        for (int i = 0; i < kvPairs.length; i += 2) {
            table.put((String) kvPairs[i], (Integer) kvPairs[i + 1]);
        }
        return table;
    }
}
