package uk.co.pridenia.replaycore.api.plugin;

import java.time.Instant;
import java.util.Optional;

/**
 * Stable handle for a local ReplayCore capture session.
 */
public interface RecordingSession {

    String sessionId();

    String serverId();

    Optional<String> integration();

    /**
     * An Instant, so the start time carries no server time zone.
     */
    Instant startedAt();
}
