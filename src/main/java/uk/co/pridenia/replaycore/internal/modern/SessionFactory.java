package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;

/**
 * Factory for creating recording sessions.
 */
public interface SessionFactory {

    /**
     * Create and start a new recording session bound to the given segment.
     *
     * @param segment the session segment to write to
     * @return a started recording session
     * @throws IOException if session creation or start fails
     */
    RecordingSession createStartedSession(ReplayHeader.SessionSegment segment) throws IOException;
}
