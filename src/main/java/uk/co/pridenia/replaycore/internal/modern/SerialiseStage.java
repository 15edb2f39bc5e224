package uk.co.pridenia.replaycore.internal.modern;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.Deflater;

/**
 * Final stage of the 5-stage recording pipeline: encode a batch of events and emit
 * it through a {@link Consumer} sink.
 *
 * <p>Output format per batch:
 * <pre>
 *   int    MAGIC         = 0x52430002
 *   int    eventCount
 *   int    uncompressedLen
 *   int    compressedLen
 *   byte[] compressedData  (compressed length-prefixed event payloads)
 * </pre>
 *
 * <p>The sink is a {@link Consumer}{@code <byte[]>} — the pipeline hands each batch
 * to the consumer; the consumer is responsible for its own blocking/buffering/backpressure.
 *
 * <p>Compression is pluggable via {@link Compressor}. Use {@link #createDeflater(int)}
 * for the JDK Deflater, or provide a custom implementation.
 */
public final class SerialiseStage implements Stage {

    /**
     * Differs from TransformStage.MAGIC in the low byte, so a batch header is distinguishable from
     * an event payload.
     */
    static final int MAGIC = 0x52430002;
    private static final String NAME = "SerialiseStage";

    private final Compressor compressor;
    private final Consumer<byte[]> sink;

    private long batchCount;
    private long inputBytes;
    private long outputBytes;

    public SerialiseStage(Compressor compressor, Consumer<byte[]> sink) {
        if (compressor == null) {
            throw new IllegalArgumentException("algorithm must not be null");
        }
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        this.compressor = compressor;
        this.sink = sink;
    }

    /** Create a Deflater-backed compressor at the given level. */
    public static Compressor createDeflater(int level) {
        return data -> {
            // Each call builds its own Deflater and ends it in finally. This frees native zlib
            // memory even if compression throws, and nothing is shared between threads.
            Deflater deflater = new Deflater(level);
            try {
                deflater.setInput(data);
                deflater.finish();
                // Presized to the input length.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
                byte[] buf = new byte[4096];
                // Loops until finished, because one deflate call fills at most the 4096-byte
                // buffer.
                while (!deflater.finished()) {
                    int n = deflater.deflate(buf);
                    bos.write(buf, 0, n);
                }
                return bos.toByteArray();
            } finally {
                deflater.end();
            }
        };
    }

    /**
     * Write a single event as a batch of one. Equivalent to calling {@link #writeBatch}
     * with a single-element list; convenience for incremental callers.
     *
     * @throws StageException if the event is invalid or serialisation fails.
     */
    @Override
    public boolean process(PipelineEvent event) throws StageException {
        // This stage throws on bad input rather than returning false.
        if (event == null) {
            throw new StageException(NAME, null, "event must not be null");
        }
        if (event.getPayloadLength() == 0) {
            throw new StageException(NAME, event, "event payload must not be null");
        }
        // This is the single-event path; the pipeline itself sends batches through writeBatch.
        List<PipelineEvent> batch = new ArrayList<>(1);
        batch.add(event);
        try {
            writeBatch(batch);
            return true;
        } catch (IOException e) {
            throw new StageException(NAME, event, "serialisation failed", e);
        }
    }

    /**
     * Write a batch of events. Serialises each event's payload, compresses the entire
     * batch, and emits through the sink.
     *
     * @param events events to write; null or empty is a no-op
     * @throws IOException if compression fails
     */
    public void writeBatch(List<PipelineEvent> events) throws IOException {
        // An empty batch writes no header, does not call the sink and leaves the counters
        // unchanged.
        if (events == null || events.isEmpty()) {
            return;
        }

        // Length-prefix each event's payload into a raw buffer
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream rawOut = new DataOutputStream(raw);
        for (PipelineEvent e : events) {
            // Each entry is a 4-byte big-endian length followed by the bytes. For example,
            // payloads of 42 and 58 bytes give 4+42+4+58 = 108 uncompressed bytes.
            rawOut.writeInt(e.getPayloadLength());
            rawOut.write(e.payloadView(), 0, e.getPayloadLength());
        }
        rawOut.flush();
        byte[] uncompressed = raw.toByteArray();

        // Compress
        byte[] compressed = compressor.compress(uncompressed);

        // Write header + payload
        ByteArrayOutputStream out = new ByteArrayOutputStream(16 + compressed.length);
        // 16 is the four header ints; the buffer is sized to the header plus the compressed data.
        DataOutputStream dos = new DataOutputStream(out);
        dos.writeInt(MAGIC);
        dos.writeInt(events.size());
        dos.writeInt(uncompressed.length);
        dos.writeInt(compressed.length);
        dos.write(compressed);
        dos.flush();

        // Emit through sink
        byte[] batch = out.toByteArray();
        // The counters are updated after the sink call, so a sink that throws leaves them
        // unchanged.
        sink.accept(batch);

        batchCount++;
        inputBytes += uncompressed.length;
        outputBytes += compressed.length;
    }

    @Override
    public void close() {
        // Nothing to close; sink ownership stays with the caller.
    }

    @Override
    public String getName() {
        return NAME;
    }

    public long getBatchCount() {
        return batchCount;
    }

    public long getInputBytes() {
        return inputBytes;
    }

    public long getOutputBytes() {
        return outputBytes;
    }

    /** Compression ratio: {@code outputBytes / inputBytes}. Lower is better. */
    public double getCompressionRatio() {
        // Zero input reports 1.0 instead of dividing by zero. For example, 1000 bytes in and 250
        // out gives 0.25. The header bytes are not counted.
        return inputBytes == 0 ? 1.0 : (double) outputBytes / inputBytes;
    }

    /** Pluggable compression algorithm. */
    @FunctionalInterface
    public interface Compressor {
        /** Compress the given data and return the compressed bytes. */
        byte[] compress(byte[] data) throws IOException;
    }
}
