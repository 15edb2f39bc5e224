package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Only writeHeader and writeTo declare IOException; the other methods cannot throw checked
 * exceptions.
 */
public interface RecordingWriter {

    void attachAuditLogger(ReplayAuditLogger auditLogger);

    void writeHeader(ReplayHeaderSource header) throws IOException;

    void writeTick(TickSnapshot tick);

    void writeFooter(Keyframe keyframe);

    void writeTo(OutputStream out) throws IOException;

    void finish();

    boolean isOpen();
}
