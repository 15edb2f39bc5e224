/*
 * Receives bookmarks and anticheat flags from integrations, and reports the recording state and
 * current tick.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

public interface IntegrationEventSink {

    boolean emitBookmark(IntegrationBookmark bookmark);

    boolean isRecordingActive();

    int currentTick();

    /**
     * Sinks that don't override this return false for every flag.
     */
    default boolean emitAnticheatFlag(AnticheatFlag flag) {
        return false;
    }
}
