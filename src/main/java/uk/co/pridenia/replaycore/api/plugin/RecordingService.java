package uk.co.pridenia.replaycore.api.plugin;

import java.util.Optional;

/**
 * Legacy runtime-query shape, superseded by {@link RecordingControlApi}.
 *
 * @deprecated Use {@link RecordingControlApi}.
 */
@Deprecated
public interface RecordingService {

    /** Whether the provider currently has an active local capture session. */
    boolean isRecording();

    /** Current relative tick, if a capture session is active. */
    Optional<Long> currentTick();

    /** Current local capture session handle, if any. */
    Optional<RecordingSession> currentSession();

    /**
     * Adds a bookmark to the current capture.
     *
     * @deprecated Bookmarks are no longer supported.
     */
    @Deprecated
    boolean addBookmark(Bookmark bookmark);
}
