package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;

/**
 * Narrow runtime seam between optional plugin listeners and the
 * recorder/bookmark internals.
 */
public interface IntegrationEventSink {
    /**
     * The manager passes this one sink to every adapter and to the placeholder values.
     */
    boolean isRecordingActive();

    int currentTick();

    boolean emitBookmark(IntegrationBookmark bookmark);
}
