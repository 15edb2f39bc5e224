package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Maps legacy Bukkit potion effect enum names ({@code "SPEED"},
 * {@code "NIGHT_VISION"}) to the namespaced keys
 * ({@code "minecraft:speed"}, {@code "minecraft:night_vision"}).
 */
final class PotionEffectKeys {

    /**
     * Filled only in the static initialiser and only read afterwards. Its 23 entries stay under
     * the resize threshold of 24 (32 × 0.75).
     */
    private static final Map<String, String> EFFECT_NAMES = new HashMap<>(32);

    static {
        // Legacy enum names → namespaced minecraft key
        EFFECT_NAMES.put("SPEED",            "minecraft:speed");
        // Lookup is case-sensitive. "SLOW" maps to minecraft:slowness, but "slow" misses the table
        // and falls back to minecraft:slow.
        EFFECT_NAMES.put("SLOW",             "minecraft:slowness");
        EFFECT_NAMES.put("FAST_DIGGING",     "minecraft:haste");
        EFFECT_NAMES.put("SLOW_DIGGING",     "minecraft:mining_fatigue");
        EFFECT_NAMES.put("INCREASE_DAMAGE",  "minecraft:strength");
        EFFECT_NAMES.put("HEAL",             "minecraft:instant_health");
        EFFECT_NAMES.put("HARM",             "minecraft:instant_damage");
        EFFECT_NAMES.put("JUMP",             "minecraft:jump_boost");
        EFFECT_NAMES.put("CONFUSION",        "minecraft:nausea");
        EFFECT_NAMES.put("REGENERATION",     "minecraft:regeneration");
        EFFECT_NAMES.put("DAMAGE_RESISTANCE","minecraft:resistance");
        EFFECT_NAMES.put("FIRE_RESISTANCE",  "minecraft:fire_resistance");
        EFFECT_NAMES.put("WATER_BREATHING",  "minecraft:water_breathing");
        EFFECT_NAMES.put("INVISIBILITY",     "minecraft:invisibility");
        EFFECT_NAMES.put("BLINDNESS",        "minecraft:blindness");
        EFFECT_NAMES.put("NIGHT_VISION",     "minecraft:night_vision");
        EFFECT_NAMES.put("HUNGER",           "minecraft:hunger");
        EFFECT_NAMES.put("WEAKNESS",         "minecraft:weakness");
        EFFECT_NAMES.put("POISON",           "minecraft:poison");
        EFFECT_NAMES.put("WITHER",           "minecraft:wither");
        EFFECT_NAMES.put("HEALTH_BOOST",     "minecraft:health_boost");
        EFFECT_NAMES.put("ABSORPTION",       "minecraft:absorption");
        EFFECT_NAMES.put("SATURATION",       "minecraft:saturation");
    }

    private PotionEffectKeys() {
        // Static-only utility holder; not instantiable.
    }

    /**
     * Resolves a legacy enum name to its namespaced key.
     *
     * @param legacyName {@code PotionEffectType#getName()}-style identifier
     *                   such as {@code "SPEED"} (a {@code null} or empty
     *                   input yields {@code "minecraft:unknown"})
     * @return           namespaced key such as {@code "minecraft:speed"}
     *                   (names unknown to the table become
     *                   {@code "minecraft:" + name.lowercase()})
     */
    static String toEffectKey(final String legacyName) {
        // Null and empty input share one sentinel key instead of producing a bare "minecraft:".
        if (legacyName == null || legacyName.isEmpty()) return "minecraft:unknown";
        final String mapped = EFFECT_NAMES.get(legacyName);
        if (mapped != null) return mapped;
        // Fallback: lowercase the name under the minecraft namespace.
        return "minecraft:" + legacyName.toLowerCase(Locale.ROOT);
    }
}
