/*
 * Maps a material name to one of the int KIND_ constants through ordered checks: exact names for
 * single-item kinds, then a bundle rule, then drinks, then food. Any unmatched, null or empty name
 * falls to KIND_OTHER. isFood decides food in three stages: exact names, then a list of
 * exclusions, then broad substring fragments. The order of those stages decides most of its
 * results.
 */
package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Item kind classification.
 *
 * <p>Maps an item's material name to a kind number.
 */
public final class ItemKinds {
    private ItemKinds() {
    }

    public static final int KIND_NONE = 0;
    public static final int KIND_BOW = 1;
    public static final int KIND_CROSSBOW = 2;
    public static final int KIND_FOOD = 3;
    public static final int KIND_DRINK = 4;
    public static final int KIND_SHIELD = 5;
    public static final int KIND_TRIDENT = 6;
    public static final int KIND_SPYGLASS = 7;
    public static final int KIND_GOAT_HORN = 8;
    public static final int KIND_OTHER = 9;
    public static final int KIND_BRUSH = 10;
    public static final int KIND_BUNDLE = 11;

    // Same value as KIND_BUNDLE.
    public static final int KIND_BUNDLE_ALIAS = 11;

    /**
     * Kind for an item material name.
     *
     * @param material the item's material name
     * @return one of the {@code KIND_} constants
     */
    public static int kindOf(final String material) {
        // Null and empty names get the same result as an unknown material, so callers cannot tell
        // these cases apart.
        if (material == null || material.isEmpty()) {
            return KIND_OTHER;
        }
        if (material.equals("BOW")) {
            return KIND_BOW;
        }
        if (material.equals("CROSSBOW")) {
            return KIND_CROSSBOW;
        }
        if (material.equals("SHIELD")) {
            return KIND_SHIELD;
        }
        if (material.equals("TRIDENT")) {
            return KIND_TRIDENT;
        }
        if (material.equals("SPYGLASS")) {
            return KIND_SPYGLASS;
        }
        if (material.equals("GOAT_HORN")) {
            return KIND_GOAT_HORN;
        }
        if (material.equals("BRUSH")) {
            return KIND_BRUSH;
        }
        // Matches plain BUNDLE and any name ending in _BUNDLE, so RED_BUNDLE and similar dyed
        // names map to KIND_BUNDLE.
        if (material.equals("BUNDLE") || material.endsWith("_BUNDLE")) {
            return KIND_BUNDLE;
        }
        // Drinks are checked before the food rules.
        if (isPotion(material)) {
            return KIND_DRINK;
        }
        // Running isPotion first matters for MILK_BUCKET. isFood would hit its _BUCKET exclusion
        // and return false, so the name would end as KIND_OTHER instead of KIND_DRINK.
        if (isFood(material)) {
            return KIND_FOOD;
        }
        return KIND_OTHER;
    }

    /**
     * Exact names only. A name such as WATER_BUCKET is not a drink here, and it later fails isFood
     * through the _BUCKET exclusion.
     */
    private static boolean isPotion(final String material) {
        return material.equals("POTION")
                || material.equals("MILK_BUCKET")
                || material.equals("HONEY_BOTTLE")
                || material.equals("SPLASH_POTION")
                || material.equals("LINGERING_POTION")
                || material.equals("OMINOUS_BOTTLE");
    }

    /**
     * Returns true for the exact list and false for the exclusions, and otherwise applies the
     * substring fragments. The exclusions only have an effect because they run before the
     * fragments.
     */
    private static boolean isFood(final String material) {
        // Exact food names first, then name fragments.
        if (material.equals("APPLE")
                || material.equals("GOLDEN_APPLE")
                || material.equals("ENCHANTED_GOLDEN_APPLE")
                || material.equals("CARROT")
                || material.equals("GOLDEN_CARROT")
                || material.equals("POTATO")
                || material.equals("BAKED_POTATO")
                || material.equals("POISONOUS_POTATO")
                || material.equals("BREAD")
                || material.equals("COOKIE")
                || material.equals("MELON_SLICE")
                || material.equals("MELON")
                || material.equals("PUMPKIN_PIE")
                || material.equals("CAKE")
                || material.equals("CHORUS_FRUIT")
                || material.equals("DRIED_KELP")
                || material.equals("SWEET_BERRIES")
                || material.equals("GLOW_BERRIES")
                || material.equals("HONEYCOMB")
                || material.equals("SPIDER_EYE")
                || material.equals("ROTTEN_FLESH")) {
            return true;
        }
        // Each of these names would otherwise hit a fragment: RABBIT_HIDE and RABBIT_FOOT contain
        // RABBIT, FISHING_ROD contains FISH, BEETROOT_SEEDS contains BEETROOT, COD_BUCKET contains
        // COD, and CHICKEN_SPAWN_EGG contains CHICKEN.
        if (material.endsWith("_SPAWN_EGG")
                || material.endsWith("_BUCKET")
                || material.equals("FISHING_ROD")
                || material.equals("RABBIT_HIDE")
                || material.equals("RABBIT_FOOT")
                || material.equals("BEETROOT_SEEDS")) {
            return false;
        }
        // These are substring matches: apart from the non-food names excluded above, any name
        // containing a fragment is food. For example, COOKED_BEEF and MUSHROOM_STEW.
        return material.contains("BEEF")
                || material.contains("PORKCHOP")
                || material.contains("MUTTON")
                || material.contains("CHICKEN")
                || material.contains("RABBIT")
                || material.contains("COD")
                || material.contains("SALMON")
                || material.contains("FISH")
                || material.contains("STEW")
                || material.contains("SOUP")
                || material.contains("BEETROOT");
    }
}
