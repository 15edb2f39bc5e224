package uk.co.pridenia.replaycore.recorder.modern;

import uk.co.pridenia.replaycore.internal.modern.MapPatch;

/**
 * Minimal abstraction for writing recorded frames.
 */
interface RecordSink {
    /**
     * Writes {@code payload[0..length)} as a frame of the given type for the
     * given tick. Returns {@code true} on success.
     */
    boolean writeFrame(int frameType, int substitutedTick, byte[] payload, int length);

    /**
     * Notify the sink that the recording loop failed. Does nothing by default.
     */
    default void onError(String where, Throwable t) { }

    /**
     * Whether this recorder is still in the recording state.
     */
    boolean isRecordingActive();

    /**
     * The current tick as seen by this sink. Defaults to 0.
     */
    default int currentTick() { return 0; }

    /**
     * Whether delivery of {@code patch} may be skipped. Defaults to
     * {@code false}: never skip.
     */
    default boolean shouldSkipCapture(MapPatch patch) { return false; }
}
