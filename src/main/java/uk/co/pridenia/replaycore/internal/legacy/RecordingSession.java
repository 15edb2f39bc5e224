/*
 * Declares what the recording manager needs from one session: its run state with start and
 * discard, its tick range, id, segment count, entries and byte size, listener registration, and
 * writing its data to a stream.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Session operations used by the recording manager.
 */
public interface RecordingSession {

    boolean isRunning();

    long getFirstTick();

    long getLastTick();

    UUID getRecordingId();

    int getSegmentCount();

    List<ArchivePlayer> getEntries();

    long getSizeBytes();

    void addListener(ReplayHeader.ReplaySegment listener);

    void removeListener(ReplayHeader.ReplaySegment listener);

    void writeTo(OutputStream out) throws IOException;

    void start();

    void discard();
}
