/*
 * Sorts an item's material name into a small integer category using fixed name checks in a set
 * order. Single named items are checked first, then bundle names, then potion-like names, then
 * food-like names, and anything else falls back to OTHER. A null or empty name also gives OTHER,
 * so getCategory never returns CATEGORY_NONE.
 */
package uk.co.pridenia.replaycore.internal.modern;

/**
 * Maps Material names to compact category IDs.
 */
public final class ItemCategory {
    public static final int CATEGORY_NONE = 0;
    public static final int CATEGORY_BOW = 1;
    public static final int CATEGORY_CROSSBOW = 2;
    public static final int CATEGORY_FOOD = 3;
    public static final int CATEGORY_POTION = 4;
    public static final int CATEGORY_SHIELD = 5;
    public static final int CATEGORY_TRIDENT = 6;
    public static final int CATEGORY_SPYGLASS = 7;
    public static final int CATEGORY_GOAT_HORN = 8;
    public static final int CATEGORY_OTHER = 9;
    public static final int CATEGORY_BRUSH = 10;
    public static final int CATEGORY_BUNDLE = 11;

    // Alias of CATEGORY_BUNDLE.
    public static final int CATEGORY_BUNDLE_ALT = CATEGORY_BUNDLE;

    private ItemCategory() {
    }

    /**
     * The order of the checks decides ties. For example, "RED_BUNDLE" returns 11 at the bundle
     * check before the potion and food checks run. Names are compared case-sensitively, so "bow"
     * falls through every check and gives OTHER.
     */
    public static int getCategory(String materialName) {
        if (materialName == null || materialName.isEmpty()) {
            return CATEGORY_OTHER;
        }

        if (materialName.equals("BOW")) return CATEGORY_BOW;
        if (materialName.equals("CROSSBOW")) return CATEGORY_CROSSBOW;
        if (materialName.equals("SHIELD")) return CATEGORY_SHIELD;
        if (materialName.equals("TRIDENT")) return CATEGORY_TRIDENT;
        if (materialName.equals("SPYGLASS")) return CATEGORY_SPYGLASS;
        if (materialName.equals("GOAT_HORN")) return CATEGORY_GOAT_HORN;
        if (materialName.equals("BRUSH")) return CATEGORY_BRUSH;
        // Matches the plain name and any colour variant that ends in "_BUNDLE". The result is 11,
        // the same value as CATEGORY_BUNDLE.
        if (materialName.equals("BUNDLE") || materialName.endsWith("_BUNDLE")) {
            return CATEGORY_BUNDLE_ALT;
        }

        if (isPotionLike(materialName)) {
            return CATEGORY_POTION;
        }

        if (isFoodLike(materialName)) {
            return CATEGORY_FOOD;
        }

        return CATEGORY_OTHER;
    }

    /**
     * Uses exact matches only. "MILK_BUCKET" lands here before isFoodLike could see its _BUCKET
     * suffix.
     */
    private static boolean isPotionLike(String materialName) {
        return materialName.equals("POTION")
                || materialName.equals("MILK_BUCKET")
                || materialName.equals("HONEY_BOTTLE")
                || materialName.equals("SPLASH_POTION")
                || materialName.equals("LINGERING_POTION")
                || materialName.equals("OMINOUS_BOTTLE");
    }

    /**
     * Works in three stages. An exact list returns true. An exclusion list then returns false.
     * Finally, the substring checks below decide any name left over.
     */
    private static boolean isFoodLike(String materialName) {
        if (materialName.equals("APPLE")
                || materialName.equals("GOLDEN_APPLE")
                || materialName.equals("ENCHANTED_GOLDEN_APPLE")
                || materialName.equals("CARROT")
                || materialName.equals("GOLDEN_CARROT")
                || materialName.equals("POTATO")
                || materialName.equals("BAKED_POTATO")
                || materialName.equals("POISONOUS_POTATO")
                || materialName.equals("BREAD")
                || materialName.equals("COOKIE")
                || materialName.equals("MELON_SLICE")
                || materialName.equals("MELON")
                || materialName.equals("PUMPKIN_PIE")
                || materialName.equals("CAKE")
                || materialName.equals("CHORUS_FRUIT")
                || materialName.equals("DRIED_KELP")
                || materialName.equals("SWEET_BERRIES")
                || materialName.equals("GLOW_BERRIES")
                || materialName.equals("HONEYCOMB")
                || materialName.equals("SPIDER_EYE")
                || materialName.equals("ROTTEN_FLESH")) {
            return true;
        }

        // This exclusion must run before the substring checks. Without it, "COD_BUCKET" would
        // match "COD", "FISHING_ROD" would match "FISH" and "BEETROOT_SEEDS" would match
        // "BEETROOT", so all three would count as food.
        if (materialName.endsWith("_SPAWN_EGG")
                || materialName.endsWith("_BUCKET")
                || materialName.equals("FISHING_ROD")
                || materialName.equals("RABBIT_HIDE")
                || materialName.equals("RABBIT_FOOT")
                || materialName.equals("BEETROOT_SEEDS")) {
            return false;
        }

        // Substring match: apart from the non-food names excluded above, any name containing one
        // of these, such as COOKED_BEEF, RABBIT_STEW or TROPICAL_FISH, counts as food.
        return materialName.contains("BEEF")
                || materialName.contains("PORKCHOP")
                || materialName.contains("MUTTON")
                || materialName.contains("CHICKEN")
                || materialName.contains("RABBIT")
                || materialName.contains("COD")
                || materialName.contains("SALMON")
                || materialName.contains("FISH")
                || materialName.contains("STEW")
                || materialName.contains("SOUP")
                || materialName.contains("BEETROOT");
    }
}
