package uk.co.pridenia.replaycore.api.plugin;

/** Supported baseline replay visibilities. */
public enum ReplayVisibility {
    /**
     * Reordering these constants changes their ordinal() values and the order of values().
     */
    PUBLIC,
    UNLISTED,
    PARTICIPANTS,
    STAFF_ONLY,
    PRIVATE
}
