package uk.co.pridenia.replaycore.internal.legacy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps a namespaced entity type name (e.g. {@code "minecraft:zombie"}) to a fixed
 * small integer ID. {@link #UNKNOWN_ID} (0) is returned for names that are not in the table.
 */
public final class EntityTypeIds {

    /**
     * Id 0 never appears in ENTITY_ID_TABLE, so it cannot clash with a real entry.
     */
    public static final int UNKNOWN_ID = 0;

    /** Interleaved {@code [Integer id, String name]} pairs. */
    private static final Object[] ENTITY_ID_TABLE = {
        1, "boat", 2, "item", 10, "minecart",
        20, "arrow", 21, "snowball", 22, "egg", 23, "ender_pearl",
        24, "experience_orb", 25, "firework_rocket", 26, "trident",
        27, "fishing_bobber", 28, "tnt", 29, "falling_block",
        50, "creeper", 51, "skeleton", 52, "spider", 53, "giant",
        54, "zombie", 55, "slime", 56, "ghast", 57, "zombified_piglin",
        58, "enderman", 59, "cave_spider", 60, "silverfish", 61, "blaze",
        62, "magma_cube", 63, "ender_dragon", 64, "wither", 65, "bat",
        66, "witch", 67, "endermite", 68, "guardian",
        90, "pig", 91, "sheep", 92, "cow", 93, "chicken", 94, "squid", 95, "wolf",
        96, "mooshroom", 97, "snow_golem", 98, "ocelot", 99, "iron_golem",
        100, "horse",
        101, "rabbit",
        120, "villager",
    };

    /**
     * Legacy name aliases as interleaved {@code [String name, Integer id]} pairs. They map to
     * ids already used by {@link #ENTITY_ID_TABLE} and are only used for name-to-id lookup.
     */
    private static final Object[] LEGACY_ID_TABLE = {
        "dropped_item", 2,
        "minecart_chest", 10,
        "snowman", 97,
        "mushroom_cow", 96,
        "pig_zombie", 57,
        "firework", 25,
        "fishing_hook", 27,
        "primed_tnt", 28,
    };

    /** name → id. Includes both {@link #ENTITY_ID_TABLE} entries and
     * {@link #LEGACY_ID_TABLE} aliases. Built in the static initializer. */
    private static final Map<String, Integer> nameToId;

    /** id → name — reads {@link #ENTITY_ID_TABLE} only (no aliases). */
    private static final Map<Integer, String> idToName;

    static {
        // The tables must alternate strictly. A misplaced pair throws ClassCastException during
        // class initialisation, and an odd length throws ArrayIndexOutOfBoundsException.
        final Map<String, Integer> n2i = new HashMap<>(ENTITY_ID_TABLE.length);
        final Map<Integer, String> i2n = new HashMap<>(ENTITY_ID_TABLE.length);
        for (int i = 0; i < ENTITY_ID_TABLE.length; i += 2) {
            final Integer id = (Integer) ENTITY_ID_TABLE[i];
            final String name = (String) ENTITY_ID_TABLE[i + 1];
            n2i.put(name, id);
            i2n.put(id, name);
        }
        // This runs after the canonical loop, so an alias would overwrite a canonical name that
        // has the same spelling.
        for (int i = 0; i < LEGACY_ID_TABLE.length; i += 2) {
            // The legacy table is ordered name-then-id, the reverse of ENTITY_ID_TABLE.
            n2i.put((String) LEGACY_ID_TABLE[i], (Integer) LEGACY_ID_TABLE[i + 1]);
        }
        nameToId = n2i;
        idToName = i2n;
    }

    private EntityTypeIds() {
    }

    /** Total number of canonical (forward-mapped) entity ids. Legacy aliases excluded. */
    public static int knownCount() {
        // Aliases are never put in idToName, so they do not count here.
        return idToName.size();
    }

    /**
     * Returns the id for {@code entityType}, or {@link #UNKNOWN_ID}
     * (0) when the name is not recognised. Accepts both the
     * {@code "minecraft:zombie"} form and bare {@code "zombie"}, and retries in lower case.
     * <p>
     * Also accepts the legacy aliases from {@link #LEGACY_ID_TABLE}.
     */
    public static int idForName(final String entityType) {
        if (entityType == null || entityType.isEmpty()) return UNKNOWN_ID;
        String key = entityType;
        // Everything up to the first colon is dropped without checking the namespace. For example,
        // "other:zombie" also maps to 54.
        final int colon = key.indexOf(':');
        if (colon >= 0) key = key.substring(colon + 1);
        Integer id = nameToId.get(key);
        if (id == null) {
            // The lower-case retry runs only after an exact miss, so "minecraft:ZOMBIE" resolves
            // to 54. Locale.ROOT keeps case mapping independent of the default locale.
            id = nameToId.get(key.toLowerCase(Locale.ROOT));
        }
        return id != null ? id : UNKNOWN_ID;
    }

    /** Returns the canonical (bare, non-namespaced) name for {@code id}, or null when unknown. */
    public static String nameForId(final int id) {
        // This returns the canonical bare name only. A legacy alias is never returned.
        return idToName.get(id);
    }

}
