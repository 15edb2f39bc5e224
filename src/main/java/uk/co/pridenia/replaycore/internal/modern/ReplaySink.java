package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Receives finished replay records and persists their bytes.
 */
public interface ReplaySink {

    /**
     * Emit a finished replay record.
     *
     * @param sessionId     unique identifier for the replay session
     * @param header        metadata describing the replayed session
     * @param payloadCount  payload count recorded for the session
     * @param wallMillis    recorded duration in milliseconds
     * @param payloadWriter producer for the replay byte body
     * @throws IOException if the sink cannot persist the body
     */
    void writeRecord(UUID sessionId, ReplayWorld header, int payloadCount,
                     long wallMillis, StreamWriter payloadWriter) throws IOException;

    /**
     * Optional progress callback; the default does nothing.
     */
    default void onProgress(int phase, long pct) { /* no-op */ }

    /**
     * Reports a failure with a message and its cause.
     */
    void onError(String debugInfo, Throwable t);

    /**
     * Writes the replay body into the {@link OutputStream} the sink provides.
     */
    interface StreamWriter {
        /**
         * Writes the complete replay body into the stream given by the caller. Any failure
         * surfaces as an IOException to whoever invoked write.
         */
        void write(OutputStream out) throws IOException;
    }
}
