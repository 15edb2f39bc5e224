package uk.co.pridenia.replaycore.api.plugin;

/**
 * Listener for capture lifecycle notifications.
 */
public interface RecordingListener {

    /** Called when a capture session begins. */
    default void onRecordingStarted(final RecordingSession session) {
        // Optional callback.
    }

    /** Called when a capture session concludes. */
    default void onRecordingStopped(final RecordingSession session) {
        // Optional callback.
    }

    /** Called when an asset becomes ready. */
    default void onAssetReady(final ReplayOperationResult result) {
        // Optional callback.
    }

    /** Called when an asset operation fails. */
    default void onAssetFailed(final ReplayOperationResult result) {
        // Optional callback.
    }
}
