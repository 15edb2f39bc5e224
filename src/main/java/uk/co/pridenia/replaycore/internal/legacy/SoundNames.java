package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import uk.co.pridenia.replaycore.internal.modern.SoundExclusions;

/**
 * Platform-agnostic classification of in-world sound names for the per-tick
 * dedup/cap policy, operating on plain strings and backed by the shared
 * {@link SoundExclusions} muted set.
 */
public final class SoundNames {

    /** Guaranteed capture: never deduplicated away, never dropped by the cap. */
    public static final int CATEGORY_PRIORITY = 2;

    /** Deduplicated/capped like any other promoted sound. */
    public static final int CATEGORY_NORMAL = 1;

    /** Muffled by source type, or not a recorded sound family. */
    public static final int CATEGORY_IGNORED = 0;

    /**
     * Maintained allowlist of deliberately recorded sounds (vanilla ids,
     * namespace stripped, lower-case). Sounds outside this list are
     * {@link #CATEGORY_NORMAL} and subject to the buffer cap.
     */
    private static final Set<String> PRIORITY_SOUNDS = setOf(
            "entity.player.levelup",
            "ui.toast.challenge_complete",
            "ui.toast.in",
            "ui.toast.out",
            "block.bell.use",
            "block.bell.resonate",
            "block.beacon.activate",
            "block.beacon.deactivate",
            "block.beacon.power_select",
            "block.conduit.activate",
            "block.conduit.deactivate",
            "block.anvil.land",
            "block.anvil.use",
            "block.anvil.destroy",
            "block.end_portal.spawn",
            "block.end_portal_frame.fill",
            "block.portal.trigger",
            "block.respawn_anchor.set_spawn",
            "entity.lightning_bolt.thunder",
            "entity.lightning_bolt.impact",
            "event.raid.horn",
            "entity.wither.spawn",
            "entity.wither.death",
            "entity.ender_dragon.growl",
            "entity.ender_dragon.death",
            "entity.evoker.prepare_summon",
            "entity.evoker.prepare_attack",
            "entity.evoker.cast_spell",
            "entity.warden.sonic_boom");

    private SoundNames() {
    }

    /**
     * Classifies one reported in-world sound.
     *
     * @param rawName          the sound id as reported (any namespace/case)
     * @param sourcePlayerOrPos source type ordinal; types 1 and 2 are never recorded
     */
    public static int classify(final String rawName, final int sourcePlayerOrPos) {
        // The id is normalised here, so callers may pass raw ids. A null or blank id becomes empty
        // and is ignored.
        final String name = normalize(rawName);
        if (name.isEmpty()) {
            return CATEGORY_IGNORED;
        }
        // Shared muted rules.
        if (SoundExclusions.check(name) != 0) {
            return CATEGORY_IGNORED;
        }
        // Every check down to the allowlist only returns IGNORED. Because the allowlist is
        // consulted last, a listed id that is muted, comes from source 1 or 2, or matches a prefix
        // or suffix rule is still ignored.
        if (sourcePlayerOrPos == 1 || sourcePlayerOrPos == 2) {
            // Source types 1 and 2 are never recorded.
            return CATEGORY_IGNORED;
        }
        // Note blocks emit a block.note_block.* sound per played note — not
        // part of recorded activity.
        if (name.startsWith("block.note_block.")) {
            return CATEGORY_IGNORED;
        }
        // ambient.* sounds are not recorded activity.
        if (name.startsWith("ambient.")) {
            return CATEGORY_IGNORED;
        }
        // Movement/impact sounds are dropped by their id suffix.
        if (hasNoiseSuffix(name)) {
            return CATEGORY_IGNORED;
        }
        return PRIORITY_SOUNDS.contains(name) ? CATEGORY_PRIORITY : CATEGORY_NORMAL;
    }

    /** Movement/impact sound suffixes. */
    private static boolean hasNoiseSuffix(final String name) {
        // The match is on the end of the whole id. For example, "block.stone.break" is ignored,
        // while "block.anvil.destroy" and "block.bell.use" pass.
        return name.endsWith(".step") || name.endsWith(".fall") || name.endsWith(".hit")
                || name.endsWith(".break") || name.endsWith(".place") || name.endsWith(".dig");
    }

    /** @return the sound id trimmed, stripped of any namespace prefix and lower-cased. */
    public static String normalize(final String rawName) {
        if (rawName == null) {
            return "";
        }
        final String trimmed = rawName.trim();
        final int colon = trimmed.indexOf(':');
        // Only the first colon counts. "minecraft:block.bell.use" gives "block.bell.use", while a
        // trailing colon such as "minecraft:" keeps the whole string.
        final String stripped = colon >= 0 && colon + 1 < trimmed.length()
                ? trimmed.substring(colon + 1) : trimmed;
        // Locale.ROOT keeps case mapping independent of the server locale, so ids containing "I"
        // do not change under a Turkish default.
        return stripped.toLowerCase(Locale.ROOT);
    }

    private static Set<String> setOf(final String... names) {
        final Set<String> set = new HashSet<>();
        Collections.addAll(set, names);
        return Collections.unmodifiableSet(set);
    }
}
