/*
 * Sorts particle names into CATEGORY_FIREWORK, CATEGORY_BLOCK or CATEGORY_NONE. categoryOf first
 * normalises the name with normalizeName, then looks it up in two fixed sets, fireworks first. A
 * name found in neither set, or a blank one, is CATEGORY_NONE.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class ParticleNames {
    public static final int CATEGORY_NONE = 0;
    public static final int CATEGORY_BLOCK = 1;
    public static final int CATEGORY_FIREWORK = 2;

    private static final Set<String> FIREWORK_TYPES = setOf(
            "firework",
            "fireworks_spark",
            "flash",
            "explosion",
            "explosion_emitter",
            "explosion_large",
            "explosion_huge",
            "largeexplode",
            "hugeexplosion",
            "totem_of_undying",
            "totem",
            "dragon_breath",
            "sonic_boom",
            "elder_guardian",
            "mob_appearance"
    );

    private static final Set<String> BLOCK_TYPES = setOf(
            "block",
            "block_dust",
            "block_crack",
            "blockcrack",
            "blockdust",
            "falling_dust",
            "dust",
            "dust_color_transition",
            "dust_plume",
            "splash",
            "effect",
            "instant_effect",
            "entity_effect",
            "spell",
            "instant_spell",
            "mob_spell",
            "sweep_attack",
            "crit",
            "enchanted_hit",
            "crit_magic",
            "magic_crit",
            "damage_indicator",
            "item"
    );

    private ParticleNames() {
    }

    public static int categoryOf(String name) {
        String normalized = normalizeName(name);
        if (normalized.isEmpty()) {
            return CATEGORY_NONE;
        }
        // Fireworks are checked first, so a name added to both sets would come out as
        // CATEGORY_FIREWORK.
        if (FIREWORK_TYPES.contains(normalized)) {
            return CATEGORY_FIREWORK;
        }
        if (BLOCK_TYPES.contains(normalized)) {
            return CATEGORY_BLOCK;
        }
        return CATEGORY_NONE;
    }

    public static String normalizeName(String raw) {
        if (raw == null) {
            return "";
        }
        String trimmed = raw.trim();
        // Only the part after the first colon is kept: "ns:crit" gives "crit", "a:b:c" gives
        // "b:c", and "crit:" stays "crit:" because nothing follows the colon. Text after the colon
        // is not trimmed again, so "ns: crit" gives " crit", which matches neither set.
        int colon = trimmed.indexOf(':');
        if (colon >= 0 && colon + 1 < trimmed.length()) {
            trimmed = trimmed.substring(colon + 1);
        }
        // Locale.ROOT keeps lowercasing independent of the default locale.
        return trimmed.toLowerCase(Locale.ROOT);
    }

    private static Set<String> setOf(String... names) {
        HashSet<String> set = new HashSet<>();
        Collections.addAll(set, names);
        return Collections.unmodifiableSet(set);
    }
}
