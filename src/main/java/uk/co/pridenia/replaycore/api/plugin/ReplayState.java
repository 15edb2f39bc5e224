package uk.co.pridenia.replaycore.api.plugin;

import java.util.Objects;

/**
 * State of a recording's replay as reported to integrations. READY, FAILED, EXPIRED and DELETED
 * are terminal.
 */
public enum ReplayState {
    /** Still recording. */
    RECORDING,

    /** Recorded; being finalized, queued, uploaded or processed. */
    PROCESSING,

    /** Available for playback. */
    READY,

    /** Processing failed. */
    FAILED,

    /** Expired by retention policy. */
    EXPIRED,

    /** Explicitly deleted. */
    DELETED;

    /**
     * Maps a catalogue processing state: FINALIZING, QUEUED, UPLOADING and PROCESSING become
     * PROCESSING, every other state keeps its name.
     */
    public static ReplayState fromProcessingState(final ProcessingState state) {
        switch (Objects.requireNonNull(state, "state must not be null")) {
            case RECORDING:
                return RECORDING;
            case READY:
                return READY;
            case FAILED:
                return FAILED;
            case EXPIRED:
                return EXPIRED;
            case DELETED:
                return DELETED;
            default:
                return PROCESSING;
        }
    }
}
