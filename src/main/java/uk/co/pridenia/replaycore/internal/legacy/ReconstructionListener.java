package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Receives reconstructed sessions from WAL segments found at startup, before
 * the segment is handed to the {@link ReplayListener}.
 */
public interface ReconstructionListener {

    interface SessionWriter {
        void writeTo(OutputStream out) throws IOException;
    }

    /**
     * Receives one reconstructed session; {@code writer} writes its data.
     */
    void onRecovered(UUID sessionId, ReplayHeaderSource header, int flushesObserved,
                     long expiryTimeMillis, SessionWriter writer) throws IOException;

    /**
     * Called once after recovery with the summed count from the reconstructed
     * segments and the configured minimum recovered duration.
     */
    default void onProgress(int skippedSegments, long minimumDurationMillis) {
    }

    /**
     * Receives only the WAL file's name, not its path. WriteAheadLog ignores exceptions thrown
     * here and continues recovery.
     */
    void onFailure(String walFile, Throwable error);
}
