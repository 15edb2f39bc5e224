/*
 * Receives encoded header frames and entity frames, each tagged with a tenant id and replay id;
 * entity frames also carry a tick.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;

public interface FrameSink {
    void writeFrame(byte[] payload, String tenantId, String replayId) throws IOException, InterruptedException;

    void writeEntityFrame(byte[] payload, long mcTick, String tenantId, String replayId) throws IOException, InterruptedException;
}
