/*
 * Receives packed death-cam bytes from MarkerLayer's worker thread: writeHeader for header frames,
 * writeFrame for entity frames.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;

public interface DeathCamFrameSink {
    void writeHeader(byte[] frameBytes, String tenantId, String replayId) throws IOException, InterruptedException;

    void writeFrame(byte[] frameBytes, long timestampMillis, String tenantId, String replayId) throws IOException, InterruptedException;
}
