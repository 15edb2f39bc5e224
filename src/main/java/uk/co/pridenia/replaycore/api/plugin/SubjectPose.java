package uk.co.pridenia.replaycore.api.plugin;

/**
 * Subject poses a plugin may capture for a subject.
 */
public enum SubjectPose {
    /**
     * Reordering these constants changes their ordinal() values and the order of values().
     */
    STANDING,
    CROUCHING,
    SLEEPING,
    SWIMMING,
    FALL_FLYING,
    SPIN_ATTACK,
    DYING,
    RIDING
}
