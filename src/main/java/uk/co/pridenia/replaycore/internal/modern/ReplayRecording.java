package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import uk.co.pridenia.replaycore.internal.modern.ReplayHeader.SessionSegment;

/**
 * A recording of packets across session segments, with tick range, byte count and stream output.
 */
public interface ReplayRecording {

    boolean isActive();

    long startTick();

    long endTick();

    UUID recordingId();

    int segmentCount();

    List<ArchivePlayer> packets();

    long byteCount();

    void startSegment(SessionSegment segment);

    void endSegment(SessionSegment segment);

    void writeTo(OutputStream output) throws IOException;

    void flush();

    void close();
}
