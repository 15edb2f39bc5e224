/*
 * Maps short entity names to fixed numeric ids and back, using two maps built once in a static
 * initializer from two flat tables. Canonical names fill both directions, while aliases map only
 * name to id, so nameForId returns the canonical name. Name lookups drop any namespace prefix and
 * fall back to a lower-case match.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class EntityTypeRegistry {

    /**
     * Returned for null, empty or unknown names; no table entry uses id 0.
     */
    public static final int DEFAULT_ID = 0;

    /**
     * Flat pairs of id then name, read two at a time by the static block.
     */
    private static final Object[] ENTITY_NAMES = {
        1, "boat",           2, "item",           10, "minecart",
        20, "arrow",         21, "snowball",      22, "egg",
        23, "ender_pearl",   24, "experience_orb",25, "firework_rocket",
        26, "trident",       27, "fishing_bobber", 28, "tnt",
        29, "falling_block",

        50, "creeper",       51, "skeleton",      52, "spider",
        53, "giant",         54, "zombie",        55, "slime",
        56, "ghast",         57, "zombified_piglin", 58, "enderman",
        59, "cave_spider",   60, "silverfish",    61, "blaze",
        62, "magma_cube",    63, "ender_dragon",  64, "wither",
        65, "bat",           66, "witch",         67, "endermite",
        68, "guardian",

        90, "pig",           91, "sheep",         92, "cow",
        93, "chicken",       94, "squid",         95, "wolf",
        96, "mooshroom",     97, "snow_golem",    98, "ocelot",
        99, "iron_golem",   100, "horse",        101, "rabbit",
       120, "villager",
    };

    /**
     * Pairs in the opposite order, name then id; they are added only to the name map, after the
     * canonical names.
     */
    private static final Object[] NAME_ALIASES = {
        "dropped_item",   2,
        "minecart_chest", 10,
        "snowman",        97,
        "mushroom_cow",   96,
        "pig_zombie",     57,
        "firework",       25,
        "fishing_hook",   27,
        "primed_tnt",     28,
    };

    private static final Map<String, Integer> ID_BY_NAME;
    private static final Map<Integer, String> NAME_BY_ID;

    static {
        Map<String, Integer> byName = new HashMap<>(ENTITY_NAMES.length);
        Map<Integer, String> byId = new HashMap<>(ENTITY_NAMES.length);
        for (int i = 0; i < ENTITY_NAMES.length; i += 2) {
            int id = (Integer) ENTITY_NAMES[i];
            String name = (String) ENTITY_NAMES[i + 1];
            byName.put(name, id);
            byId.put(id, name);
        }
        for (int i = 0; i < NAME_ALIASES.length; i += 2) {
            byName.put((String) NAME_ALIASES[i], (Integer) NAME_ALIASES[i + 1]);
        }
        ID_BY_NAME = byName;
        NAME_BY_ID = byId;
    }

    private EntityTypeRegistry() {
    }

    /**
     * Counts distinct ids, so aliases are not included.
     */
    public static int count() {
        return NAME_BY_ID.size();
    }

    /**
     * Only the text after the first colon is used. For example, minecraft:Pig becomes Pig, misses,
     * then matches pig and returns 90. Lower-casing uses Locale.ROOT so the result does not depend
     * on the default locale.
     */
    public static int idForName(String rawName) {
        if (rawName == null || rawName.isEmpty()) {
            return DEFAULT_ID;
        }
        String name = rawName;
        int colon = name.indexOf(':');
        if (colon >= 0) {
            name = name.substring(colon + 1);
        }
        Integer id = ID_BY_NAME.get(name);
        if (id == null) {
            id = ID_BY_NAME.get(name.toLowerCase(Locale.ROOT));
        }
        return id != null ? id : DEFAULT_ID;
    }

    /**
     * Returns null for an id with no entry, including DEFAULT_ID.
     */
    public static String nameForId(int id) {
        return NAME_BY_ID.get(id);
    }
}
