package uk.co.pridenia.replaycore.internal.modern;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The muted sound rules shared by the sound classifiers: sounds that loop continuously or are
 * chosen by the client, so they carry no recorded activity. A muted sound is ignored even when it
 * is on a notable list.
 */
public final class SoundExclusions {

    /** Not muted. */
    public static final int NOT_MUTED = 0;
    /** Muted by its exact key. */
    public static final int MUTED_KEY = 1;
    /** Muted by its family prefix. */
    public static final int MUTED_FAMILY = 2;

    private static final Set<String> MUTED_KEYS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "weather.rain",
            "weather.rain.above",
            "block.portal.ambient",
            "block.portal.travel",
            "entity.player.breath",
            "entity.player.swim",
            "entity.generic.swim")));

    /** Background music tracks; music discs use "music_disc." and are not muted. */
    private static final String[] MUTED_FAMILIES = {"music."};

    private SoundExclusions() {
    }

    /**
     * @param sound a normalised key: no namespace, lower case (see {@link SoundClassifier#normalize})
     * @return {@link #NOT_MUTED}, or the rule that mutes the sound
     */
    public static int check(String sound) {
        if (sound == null || sound.isEmpty()) {
            return NOT_MUTED;
        }
        if (MUTED_KEYS.contains(sound)) {
            return MUTED_KEY;
        }
        for (String family : MUTED_FAMILIES) {
            if (sound.startsWith(family)) {
                return MUTED_FAMILY;
            }
        }
        return NOT_MUTED;
    }
}
