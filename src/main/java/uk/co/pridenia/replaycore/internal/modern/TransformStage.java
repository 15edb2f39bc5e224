package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.util.Arrays;

/**
 * Third stage of the 5-stage recording pipeline: encode the event into a binary wire
 * representation ready for {@link SerialiseStage}. The encoded bytes are copied into
 * the event's payload for the next stage to consume.
 *
 * <p>Payload format (binary, big-endian):
 * <pre>
 *   int    MAGIC          = 0x52430001
 *   long   idMostBits
 *   long   idLeastBits
 *   long   tick
 *   long   timestampMs
 *   byte   eventKind      (ordinal)
 *   int    importance
 *   byte   hasActor       (1 or 0)
 *   if hasActor:
 *     long   actorMostBits
 *     long   actorLeastBits
 * </pre>
 */
public final class TransformStage implements Stage {

    static final int MAGIC = 0x52430001;
    private static final String NAME = "TransformStage";

    // Per-thread scratch buffer, large enough for the longest encoding
    private static final ThreadLocal<byte[]> buffer = ThreadLocal.withInitial(() -> new byte[61]);

    @Override
    public boolean process(PipelineEvent event) throws StageException {
        // Encode into the thread-local buffer, then copy the encoded bytes into the event.
        int len = encodeInto(event);
        // The copy is needed because the next event encoded on this thread overwrites the shared
        // buffer.
        event.copyPayload(buffer.get(), len);
        return true;
    }

    @Override
    public void close() {
    }

    @Override
    public String getName() {
        return NAME;
    }

    /** Encode a single event to a newly-allocated, exactly-sized byte array. */
    static byte[] encode(PipelineEvent event) throws IOException {
        int len = encodeInto(event);
        // Copies out exactly len bytes, since the buffer is reused.
        return Arrays.copyOf(buffer.get(), len);
    }

    /**
     * Encode the event into the thread-local buffer and return the number of bytes written.
     */
    static int encodeInto(PipelineEvent event) {
        // The longest encoding is 4+8+8+8+8+1+4+1+8+8 = 58 bytes with an actor and 42 without, so
        // the 61-byte buffer never overflows.
        byte[] buf = buffer.get();
        int pos = 0;
        pos = writeInt(buf, pos, MAGIC);
        pos = writeLong(buf, pos, event.idMostBits());
        pos = writeLong(buf, pos, event.idLeastBits());
        // The tick is widened to a long on the wire.
        pos = writeLong(buf, pos, event.getTick());
        pos = writeLong(buf, pos, event.getTimestampMs());
        // The kind is stored as a one-byte ordinal, so reordering EventKind changes how recorded
        // data decodes.
        buf[pos++] = (byte) event.getKind().ordinal();
        pos = writeInt(buf, pos, event.getImportance());
        if (event.hasActor()) {
            buf[pos++] = 1;
            pos = writeLong(buf, pos, event.actorMostBits());
            pos = writeLong(buf, pos, event.actorLeastBits());
        } else {
            buf[pos++] = 0;
        }
        return pos;
    }

    /**
     * Big-endian, the same byte order DataOutputStream uses in SerialiseStage.
     */
    private static int writeInt(byte[] buffer, int pos, int value) {
        buffer[pos++] = (byte) (value >>> 24);
        buffer[pos++] = (byte) (value >>> 16);
        buffer[pos++] = (byte) (value >>> 8);
        buffer[pos++] = (byte) value;
        return pos;
    }

    private static int writeLong(byte[] buffer, int pos, long value) {
        buffer[pos++] = (byte) (value >>> 56);
        buffer[pos++] = (byte) (value >>> 48);
        buffer[pos++] = (byte) (value >>> 40);
        buffer[pos++] = (byte) (value >>> 32);
        buffer[pos++] = (byte) (value >>> 24);
        buffer[pos++] = (byte) (value >>> 16);
        buffer[pos++] = (byte) (value >>> 8);
        buffer[pos++] = (byte) value;
        return pos;
    }
}
