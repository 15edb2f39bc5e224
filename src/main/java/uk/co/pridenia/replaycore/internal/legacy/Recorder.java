package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Core interface for arena recording implementations.
 */
public interface Recorder {

    /**
     * Attach the audit-log sink that receives recorder lifecycle events.
     *
     * @param auditLogger audit sink
     */
    public void attachAuditLogger(AuditLogger auditLogger);

    /**
     * Writes the given snapshot data.
     *
     * @param anchor the ReplayHeaderSource to write
     * @throws IOException if writing fails
     */
    public void writeData(ReplayHeaderSource anchor) throws IOException;

    /**
     * Applies metadata to the recorder.
     *
     * @param engineData the TickFrame containing metadata
     */
    public void applyMetadata(TickFrame engineData);

    /**
     * Applies keyframe metadata to the recorder.
     *
     * @param header keyframe metadata
     */
    public void applyIndex(Keyframe header);

    /**
     * As with writeData, write failures reach the caller as IOException; the stream is supplied by
     * the caller.
     */
    public void writeTo(OutputStream out) throws IOException;

    /**
     * Starts the recording session.
     */
    public void start();

    /**
     * Checks if the recording is currently running.
     *
     * @return true if running, false otherwise
     */
    public boolean isRunning();
}
