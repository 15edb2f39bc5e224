package uk.co.pridenia.replaycore.api.plugin;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.UUID;

/**
 * Recording-capable runtime capability for the ReplayCore capture runtime.
 */
public interface RecordingControlApi {

    boolean isRecording();

    OptionalLong currentTick();

    Optional<RecordingSession> currentSession();

    /**
     * Replace the identity details of an active subject. The default implementation does not
     * support this and returns {@code false}.
     */
    default boolean updateSubject(final UUID uuid, final String canonicalName,
            final String displayName, final CaptureVisibility visibility,
            final Map<String, String> metadata) {
        // The default never changes a subject, so callers must treat false as not applied.
        return false;
    }
}
