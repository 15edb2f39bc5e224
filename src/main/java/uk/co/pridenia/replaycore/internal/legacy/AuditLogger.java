package uk.co.pridenia.replaycore.internal.legacy;

import java.util.UUID;
import java.util.logging.Logger;

/**
 * Bridge used to record Recorder lifecycle audit events.
 *
 * <p>A no-op implementation is available as {@link #NOOP}.</p>
 */
public interface AuditLogger {

    /**
     * No-op implementation used when no backend has been wired.
     */
    public static final AuditLogger NOOP = new AuditLogger() {
        // Every method discards its input, and recordSummary keeps the interface's default no-op.
        @Override
        public void recordEvent(UUID sessionId, UUID actorId, String message, long timestamp) {
            // no-op
        }

        @Override
        public void recordTime(UUID sessionId, UUID actorId, long timestamp) {
            // no-op
        }

        @Override
        public void recordMarker(UUID sessionId, UUID actorId, String message, long timestamp) {
            // no-op
        }
    };

    /**
     * Logs a warning when the given logger is {@link #NOOP}, so an operator
     * knows lifecycle events are not being recorded.
     */
    public static void warnIfUnconfigured(AuditLogger auditLogger, UUID id) {
        // This is a reference comparison, so only the shared NOOP instance triggers the warning;
        // null or another do-nothing implementation stays silent.
        if (auditLogger == NOOP) {
            Logger.getLogger("uk.co.pridenia.replaycore.recorder")
                .warning("ReplayCore audit: no audit logger configured for session " + id
                    + ". Lifecycle events will not be recorded. Call setAuditLogger() before start() to enable audit logging.");
        }
    }

    /**
     * Record a punctual audit event.
     *
     * @param sessionId current session identifier
     * @param actorId   actor UUID that triggered the event
     * @param message   human-readable event description
     * @param timestamp wall-clock milliseconds since epoch
     */
    public void recordEvent(UUID sessionId, UUID actorId, String message, long timestamp);

    /**
     * Record a timestamp-only audit event.
     */
    public void recordTime(UUID sessionId, UUID actorId, long timestamp);

    /**
     * Record a marker annotating the current session timeline.
     */
    public void recordMarker(UUID sessionId, UUID actorId, String message, long timestamp);

    /**
     * Overflow summary backend hook. Defaults to a no-op.
     */
    public default void recordSummary(UUID sessionId, UUID actorId, String message, long timestamp) {
    }
}
