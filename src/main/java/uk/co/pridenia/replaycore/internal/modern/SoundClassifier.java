/*
 * Sorts sound keys into ignored, regular or notable for SoundAggregator. normalize reduces a key
 * to a bare lowercase name. classify runs that name through a fixed sequence of ignore rules and
 * then looks it up in the notable set. A name that passes every rule but is not in the set is
 * regular.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class SoundClassifier {

    public static final int CLASS_IGNORED = 0;

    public static final int CLASS_REGULAR = 1;

    public static final int CLASS_NOTABLE = 2;

    /**
     * Holds normalised names, without namespace and in lower case, so lookups must use the output
     * of normalize.
     */
    private static final Set<String> NOTABLE_SOUNDS = setOf(
            // Feedback / UI-ish cues
            "entity.player.levelup",
            "ui.toast.challenge_complete",
            "ui.toast.in",
            "ui.toast.out",
            "block.bell.use",
            "block.bell.resonate",
            // Structures / rituals / portals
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
            // Weather / global
            "entity.lightning_bolt.thunder",
            "entity.lightning_bolt.impact",
            "event.raid.horn",
            // Boss audio
            "entity.wither.spawn",
            "entity.wither.death",
            "entity.ender_dragon.growl",
            "entity.ender_dragon.death",
            "entity.evoker.prepare_summon",
            "entity.evoker.prepare_attack",
            "entity.evoker.cast_spell",
            "entity.warden.sonic_boom");

    private SoundClassifier() {
    }

    public static int classify(String key, int category) {
        String sound = normalize(key);
        if (sound.isEmpty()) {
            return CLASS_IGNORED;
        }
        // Any non-zero result from SoundExclusions.check marks the sound ignored; this runs before
        // every other rule except the empty check.
        if (SoundExclusions.check(sound) != 0) {
            return CLASS_IGNORED;
        }

        // Category values 1 and 2 are ignored whatever the name, so even entity.wither.spawn is
        // dropped under them.
        if (category == 1 || category == 2) {
            return CLASS_IGNORED;
        }

        if (sound.startsWith("block.note_block.")) {
            return CLASS_IGNORED;
        }
        if (sound.startsWith("ambient.")) {
            return CLASS_IGNORED;
        }
        // The match includes the dot, so block.stone.step is ignored but a name ending in
        // 'footstep' is not.
        if (hasMechanicalSuffix(sound)) {
            return CLASS_IGNORED;
        }

        // Reached only after every ignore rule, so a name that matches both an ignore rule and
        // this set is ignored.
        if (NOTABLE_SOUNDS.contains(sound)) {
            return CLASS_NOTABLE;
        }
        return CLASS_REGULAR;
    }

    private static boolean hasMechanicalSuffix(String sound) {
        return sound.endsWith(".step")
                || sound.endsWith(".fall")
                || sound.endsWith(".hit")
                || sound.endsWith(".break")
                || sound.endsWith(".place")
                || sound.endsWith(".dig");
    }

    public static String normalize(String key) {
        if (key == null) {
            return "";
        }
        String sound = key.trim();
        int namespaceSeparator = sound.indexOf(':');
        // Strips text up to the first colon only when something follows it.
        // 'minecraft:Block.Bell.Use' becomes 'block.bell.use', while 'minecraft:' is kept whole.
        if (namespaceSeparator >= 0 && namespaceSeparator + 1 < sound.length()) {
            sound = sound.substring(namespaceSeparator + 1);
        }
        // Locale.ROOT makes the lowercasing independent of the default locale.
        return sound.toLowerCase(Locale.ROOT);
    }

    private static Set<String> setOf(String... values) {
        HashSet<String> set = new HashSet<String>();
        Collections.addAll(set, values);
        // Read-only, so the notable set cannot change after class initialisation.
        return Collections.unmodifiableSet(set);
    }
}
