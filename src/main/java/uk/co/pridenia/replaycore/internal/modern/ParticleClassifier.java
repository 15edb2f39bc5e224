package uk.co.pridenia.replaycore.internal.modern;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Maps particle names to a retention kind and strips a leading namespace
 * prefix so prefixed and bare names collapse to one identifier.
 *
 * <p>Kinds: {@code 0=none, 1=effect, 2=explosion}.</p>
 *
 * <p><b>Name normalisation.</b> Names arrive as bare tokens
 * ({@code explosion_large}) or prefixed ({@code minecraft:explosion}).
 * The part up to the first colon is stripped; lookup is case-insensitive.</p>
 */
public final class ParticleClassifier {

    /** Particle is not retained. */
    public static final int KIND_NONE = 0;

    /** Effect-class particle. */
    public static final int KIND_EFFECT = 1;

    /** Explosion-class particle. */
    public static final int KIND_EXPLOSION = 2;

    /** Explosion-class names (lowercased). */
    private static final Set<String> EXPLOSION_NAMES = setOf(
            "firework", "fireworks_spark", "flash", "explosion", "explosion_emitter",
            "explosion_large", "explosion_huge",
            "largeexplode", "hugeexplosion", "totem_of_undying", "totem",
            "dragon_breath", "sonic_boom", "elder_guardian", "mob_appearance");

    /** Effect-class names (lowercased). */
    private static final Set<String> EFFECT_NAMES = setOf(
            "block", "block_dust", "block_crack", "blockcrack", "blockdust",
            "falling_dust", "dust", "dust_color_transition", "dust_plume",
            "splash", "effect", "instant_effect", "entity_effect",
            "spell", "instant_spell", "mob_spell",
            "sweep_attack",
            "crit", "enchanted_hit", "crit_magic", "magic_crit",
            "damage_indicator",
            "item");

    private ParticleClassifier() {}

    /**
     * Returns the kind for the supplied particle name. Normalises the name
     * first.
     *
     * @param name particle effect name
     * @return {@link #KIND_NONE}, {@link #KIND_EFFECT}, or {@link #KIND_EXPLOSION}
     */
    public static int kindOf(final String name) {
        // Normalising first makes null, blank and prefixed names resolve the same way. Null and
        // blank give KIND_NONE.
        final String lc = normalise(name);
        if (lc.isEmpty()) {
            return KIND_NONE;
        }
        // Explosion is checked before effect, so a name added to both sets would count as an
        // explosion.
        if (EXPLOSION_NAMES.contains(lc)) {
            return KIND_EXPLOSION;
        }
        if (EFFECT_NAMES.contains(lc)) {
            return KIND_EFFECT;
        }
        return KIND_NONE;
    }

    /**
     * Returns the trimmed name lowercased with a leading namespace prefix
     * removed; {@code null} gives an empty string.
     */
    public static String normalise(final String name) {
        if (name == null) {
            return "";
        }
        final String trimmed = name.trim();
        final int colon = trimmed.indexOf(':');
        // Only the part up to the first colon is stripped. A name ending in the colon, such as
        // "minecraft:", is kept whole. For example, " minecraft:Explosion " becomes "explosion".
        final String tail = (colon < 0 || colon + 1 >= trimmed.length())
                ? trimmed : trimmed.substring(colon + 1);
        // Locale.ROOT keeps lowercasing independent of the default locale, so names with 'I' do
        // not change in a Turkish locale.
        return tail.toLowerCase(Locale.ROOT);
    }

    private static Set<String> setOf(final String... entries) {
        // The returned set is unmodifiable, so the kind tables cannot change at run time.
        final Set<String> s = new HashSet<>();
        Collections.addAll(s, entries);
        return Collections.unmodifiableSet(s);
    }
}
