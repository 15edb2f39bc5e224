package uk.co.pridenia.replaycore.internal.modern;

import java.util.UUID;
import java.util.logging.Logger;

/**
 * Optional callback interface for recording audit trail events during recording.
 *
 * <p>Implement this interface to capture audit data from the recording
 * session. {@link #NOOP_LOGGER} discards all events.</p>
 */
public interface ReplayAuditLogger {

    /** No-op audit logger that discards all events. */
    ReplayAuditLogger NOOP_LOGGER = new ReplayAuditLogger() {
        // The no-op overrides only the three abstract methods; recordExtra is already empty by
        // default.
        @Override

        public void recordEvent(UUID sessionId, UUID replayId, String event, long tick) {
        }

        @Override

        public void recordDuration(UUID sessionId, UUID replayId, long tick) {
        }

        @Override

        public void recordNote(UUID sessionId, UUID replayId, String event, long tick) {
        }
    };

    /**
     * Logs a warning to the recorder logger if the given logger is the no-op default.
     *
     * @param logger    the configured audit logger
     * @param sessionId the session ID being recorded
     */
    static void warnIfUnconfigured(ReplayAuditLogger logger, UUID sessionId) {
        // Identity check: only the shared NOOP_LOGGER instance triggers the warning, and any other
        // implementation, even an empty one, stays silent. The method only logs at WARNING through
        // java.util.logging and throws nothing.
        if (logger == NOOP_LOGGER) {
            Logger.getLogger("uk.co.pridenia.replaycore.recorder")
                  .warning("ReplayCore audit: no audit logger configured for session "
                           + sessionId
                           + ". Lifecycle events will not be recorded. "
                           + "Call setAuditLogger() before start() to enable audit logging.");
        }
    }

    /**
     * Called when a lifecycle event occurs.
     *
     * @param sessionId the recording session UUID
     * @param entityId  the player or entity UUID
     * @param eventId   the event identifier
     * @param tick      the current tick when the event occurred
     */
    void recordEvent(UUID sessionId, UUID entityId, String eventId, long tick);

    /**
     * Called to record a timing value during recording.
     *
     * @param sessionId the recording session UUID
     * @param entityId  the player or entity UUID
     * @param duration  the measured duration
     */
    void recordDuration(UUID sessionId, UUID entityId, long duration);

    /**
     * Called to record a note about the recording session.
     *
     * @param sessionId the recording session UUID
     * @param entityId  the player or entity UUID
     * @param note      the note text
     * @param tick      the tick when the note was taken
     */
    void recordNote(UUID sessionId, UUID entityId, String note, long tick);

    /**
     * Optional extended callback for additional audit data; does nothing by default.
     *
     * @param sessionId the recording session UUID
     * @param entityId  the player or entity UUID
     * @param payload   the payload string
     * @param tick      the tick when the data was captured
     */
    default void recordExtra(UUID sessionId, UUID entityId, String payload, long tick) {
    }
}
