package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * A recording session as used by the recording coordinator.
 */
public interface RecordingSession {
    boolean isOpen();

    long getStartMillis();

    long getEndMillis();

    UUID getSessionId();

    int getSegmentCount();

    List<ArchivePlayer> getEntries();

    long getDurationTicks();

    void addListener(ReplayHeader.SessionSegment segment);

    void removeListener(ReplayHeader.SessionSegment segment);

    /** Write the session's contents to the given stream. */
    void writeTo(OutputStream out) throws IOException;

    void finish();

    void close();
}
