package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * A recording session as used by the recording coordinator.
 */
public interface RecordingSession2 {
    boolean isOpen();

    long getStartedAt();

    long getEndedAt();

    UUID getSessionId();

    /**
     * Ticks are ints here, while TransformStage widens each event's tick to a long on the wire.
     */
    int flushedThroughTick();

    List<CodecPacket> getPackets();

    long getBytesWritten();

    void attach(RecordingCodec.SessionSegment segment);

    void detach(RecordingCodec.SessionSegment segment);

    /** Write the session's contents to the given stream. */
    void writeTo(OutputStream out) throws IOException;

    void finish();

    void close();
}
