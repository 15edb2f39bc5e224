package uk.co.pridenia.replaycore.api.plugin;

/**
 * Catalogue event kind used by the public query surface.
 */
public enum EventKind {
    /** Kill event. */
    KILL,

    /** Death event. */
    DEATH,

    /** Round-end boundary event. */
    ROUND_END,

    /** Win boundary event. */
    WIN,

    /** Host-defined event kind. */
    CUSTOM
}
