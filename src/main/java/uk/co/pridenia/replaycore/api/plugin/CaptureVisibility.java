package uk.co.pridenia.replaycore.api.plugin;

/**
 * Capture visibility assigned to a subject.
 */
public enum CaptureVisibility {
    /** The state is visible according to the normal capture policy. */
    VISIBLE,

    /** The state is intentionally hidden from normal capture views. */
    HIDDEN,

    /** The state is redacted from normal capture views. */
    REDACTED
}
