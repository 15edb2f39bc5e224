package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Only writeHeader and writeRecording declare IOException; the other methods cannot throw checked
 * exceptions.
 */
public interface RecordingWriter {

    void attachAuditLogger(ReplayAuditLogger auditLogger);

    void writeHeader(ReplayWorld header) throws IOException;

    void writeTick(TickSnapshot tick);

    void writeFooter(Keyframe keyframe);

    void writeRecording(OutputStream out) throws IOException;

    void finish();

    boolean isOpen();
}
