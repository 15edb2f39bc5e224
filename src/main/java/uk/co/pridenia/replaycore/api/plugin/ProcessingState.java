package uk.co.pridenia.replaycore.api.plugin;

/**
 * Processing state of a replay asset in the catalogue.
 */
public enum ProcessingState {
    /** Asset is still being recorded/assembled. */
    RECORDING,

    /** Asset is finalizing local persistence. */
    FINALIZING,

    /** Asset is queued for processing. */
    QUEUED,

    /** Asset is uploading. */
    UPLOADING,

    /** Asset is being processed. */
    PROCESSING,

    /** Asset is available for playback. */
    READY,

    /** Asset processing failed. */
    FAILED,

    /** Asset has expired by retention policy. */
    EXPIRED,

    /** Asset has been explicitly deleted. */
    DELETED
}
