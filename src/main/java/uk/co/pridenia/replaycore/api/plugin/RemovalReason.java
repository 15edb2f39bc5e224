package uk.co.pridenia.replaycore.api.plugin;

/**
 * Reason for retiring authored input.
 */
public enum RemovalReason {
    /**
     * ordinal() values follow this declaration order and shift if a constant is inserted.
     */
    EXPLICIT,
    REPLACED,
    SCOPE_ENDED,
    RECORDING_STOPPED,
    INTEGRATION_SHUTDOWN,
    ERROR
}
