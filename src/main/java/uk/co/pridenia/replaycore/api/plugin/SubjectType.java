package uk.co.pridenia.replaycore.api.plugin;

/**
 * Capture rigs available to plugin-capture subjects.
 */
public enum SubjectType {
    /**
     * This is the only constant, so any non-null SubjectType is PLAYER_SHAPED.
     */
    PLAYER_SHAPED
}
