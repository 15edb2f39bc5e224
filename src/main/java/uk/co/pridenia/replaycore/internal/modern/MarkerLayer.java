/*
 * Separates frame production from delivery. offerHeader and offerFrame encode JSON bodies on the
 * caller's thread, pack them with DeathCamFramePacker and put them on a bounded queue. A single
 * daemon worker started in the constructor drains that queue into the DeathCamFrameSink in FIFO
 * order. Each frame carries the tenant and replay ids of the latest header. close stops new offers
 * and stops the worker, and only the first sink failure is reported.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class MarkerLayer implements Closeable {
    /**
     * Mutable so callers can reuse instances; offerFrame encodes the entries before it returns, so
     * reusing them afterwards does not change queued frames. Null ids become empty strings.
     */
    public static final class MarkerEntry {
        private String entityId = "";
        private String entityType = "";
        private double x;
        private double y;
        private double z;

        public MarkerEntry() { }

        public MarkerEntry(String entityId, String entityType, double x, double y, double z) {
            set(entityId, entityType, x, y, z);
        }

        public void set(String entityId, String entityType, double x, double y, double z) {
            this.entityId = entityId == null ? "" : entityId;
            this.entityType = entityType == null ? "" : entityType;
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public String getEntityId() { return entityId; }
        public String getEntityType() { return entityType; }
        public double getX() { return x; }
        public double getY() { return y; }
        public double getZ() { return z; }
    }

    /**
     * keyed selects writeHeader over writeFrame. For frames, tick holds the timestamp passed to
     * offerFrame, and headers use 0.
     */
    private static final class QueuedFrame {
        final byte[] bytes;
        final boolean keyed;
        final long tick;
        final String tenantId;
        final String replayId;

        QueuedFrame(byte[] bytes, boolean keyed, long tick, String tenantId, String replayId) {
            this.bytes = bytes;
            this.keyed = keyed;
            this.tick = tick;
            this.tenantId = tenantId;
            this.replayId = replayId;
        }
    }

    private final DeathCamFrameSink sink;
    private final BlockingQueue<QueuedFrame> queue;
    private final Consumer<String> errorReporter;
    /**
     * Cleared by close; both offer methods return early once it is false.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Limits error reporting to the first sink failure in this layer's lifetime.
     */
    private final AtomicBoolean errorReported = new AtomicBoolean(false);
    private final Thread worker;
    /**
     * Ids of the latest header, copied into every frame queued after it; empty until a header is
     * offered.
     */
    private volatile String tenantId = "";
    private volatile String replayId = "";

    public MarkerLayer(DeathCamFrameSink sink, int queueCapacity, Consumer<String> errorReporter) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        this.sink = sink;
        // Capacity is at least 1, so a zero or negative value still gives a usable queue.
        this.queue = new ArrayBlockingQueue<>(Math.max(1, queueCapacity));
        this.errorReporter = errorReporter == null ? (message -> { }) : errorReporter;
        this.worker = new Thread(this::drain, "replaycore-deathcam-feed");
        // As a daemon, a worker that is never closed does not keep the JVM alive.
        this.worker.setDaemon(true);
        this.worker.start();
    }

    public void offerHeader(String tenantId, String replayId, int tickRate, String lane, int centreX, int centreZ) {
        if (!running.get()) {
            return;
        }
        this.tenantId = tenantId == null ? "" : tenantId;
        this.replayId = replayId == null ? "" : replayId;
        byte[] body = FrameJsonEncoder.encodeHeader(tenantId, replayId, tickRate, lane, centreX, centreZ);
        byte[] bytes = DeathCamFramePacker.encodeFrame(0, 0, body);
        // offer does not block, so the header is dropped when the queue is full.
        queue.offer(new QueuedFrame(bytes, true, 0L, this.tenantId, this.replayId));
    }

    public void offerFrame(int tick, long timestamp, List<MarkerEntry> entries) {
        if (!running.get() || entries == null || entries.isEmpty()) {
            return;
        }
        // Ticks outside 0 to 16,777,215 (0xFFFFFF, 24 bits) are dropped without an error.
        if (tick < 0 || tick > 0xFFFFFF) {
            return;
        }
        FrameJsonEncoder.FrameJsonBuilder builder = new FrameJsonEncoder.FrameJsonBuilder();
        for (MarkerEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            // Markers go out as entity_move events with zero velocity. Null entries are skipped,
            // and if every entry was null no frame is queued.
            builder.addMove(entry.entityId, entry.entityType, entry.x, entry.y, entry.z, 0.0, 0.0, 0.0);
        }
        if (builder.isEmpty()) {
            return;
        }
        byte[] body = builder.toBytes();
        byte[] bytes = DeathCamFramePacker.encodeFrame(1, tick, body);
        // Dropped without notice when the queue is full.
        queue.offer(new QueuedFrame(bytes, false, timestamp, this.tenantId, this.replayId));
    }

    private void drain() {
        // After close clears running, the loop keeps polling while frames remain. close also
        // interrupts this thread, though, and an interrupt during poll or a sink call ends the
        // worker at once.
        while (running.get() || !queue.isEmpty()) {
            QueuedFrame frame;
            try {
                // The 200 ms timeout lets the loop re-check running even when no frames arrive.
                frame = queue.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            if (frame == null) {
                continue;
            }
            try {
                if (frame.keyed) {
                    sink.writeHeader(frame.bytes, frame.tenantId, frame.replayId);
                } else {
                    sink.writeFrame(frame.bytes, frame.tick, frame.tenantId, frame.replayId);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable throwable) {
                if (errorReported.compareAndSet(false, true)) {
                    errorReporter.accept("ReplayCore death-cam frame feed error (further errors suppressed): "
                            + throwable.getMessage());
                }
            }
        }
    }

    /**
     * Waits at most 2 s for the worker; if the calling thread is interrupted meanwhile, its
     * interrupt flag is restored.
     */
    @Override
    public void close() {
        running.set(false);
        worker.interrupt();
        try {
            worker.join(TimeUnit.SECONDS.toMillis(2));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
