package uk.co.pridenia.replaycore.api.plugin;

/**
 * Non-exception publish outcomes for external subjects.
 */
public enum ExternalSubjectPublishResult {
    /**
     * These outcomes are returned instead of thrown, so callers must inspect the result.
     */
    ACCEPTED,
    DUPLICATE,
    BACKPRESSURE,
    CLOSED,
    WRONG_SCOPE,
    OUT_OF_ORDER,
    INVALID
}
