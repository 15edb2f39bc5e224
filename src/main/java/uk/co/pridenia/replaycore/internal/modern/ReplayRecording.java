package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

import uk.co.pridenia.replaycore.internal.modern.ReplayHeader.SessionSegment;

/**
 * A recording across session segments, with its participant entries, tick range, byte count and
 * stream output.
 */
public interface ReplayRecording {

    boolean isActive();

    long startTick();

    long endTick();

    UUID recordingId();

    int segmentCount();

    List<ArchivePlayer> entries();

    long byteCount();

    void startSegment(SessionSegment segment);

    void endSegment(SessionSegment segment);

    void writeTo(OutputStream output) throws IOException;

    void flush();

    void close();
}
