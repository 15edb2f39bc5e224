/*
 * Turns death-cam header and entity updates into encoded frames and passes them to a FrameSink on
 * one background daemon thread, through a bounded queue. Producers call pushHeader and
 * pushEntities, which never block: a frame is dropped silently if the queue is full or the feed is
 * closed. pushHeader also records the tenant and replay ids that later entity frames are tagged
 * with, so it should come before the entity pushes for a replay. close stops the worker, which
 * reports only the first sink failure to the error handler.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import uk.co.pridenia.replaycore.internal.modern.DeathCamFramePacker;

public final class Markers implements Closeable {

    /**
     * Mutable holder for one tracked entity's id, type and position; set lets a caller reuse one
     * instance instead of allocating a new one.
     */
    public static final class Marker {

        private String entityId = "";
        private String entityType = "";
        private double posX;
        private double posY;
        private double posZ;

        public Marker() {
        }

        public Marker(String entityId, String entityType, double posX, double posY, double posZ) {
            set(entityId, entityType, posX, posY, posZ);
        }

        /**
         * Null ids and types become "", so the JSON encoder always receives a string.
         */
        public void set(String entityId, String entityType, double posX, double posY, double posZ) {
            this.entityId = entityId == null ? "" : entityId;
            this.entityType = entityType == null ? "" : entityType;
            this.posX = posX;
            this.posY = posY;
            this.posZ = posZ;
        }

        public String getEntityId() {
            return entityId;
        }

        public String getEntityType() {
            return entityType;
        }

        public double getPosX() {
            return posX;
        }

        public double getPosY() {
            return posY;
        }

        public double getPosZ() {
            return posZ;
        }
    }

    /**
     * Queue entry that keeps the ids current when it was pushed, so a later pushHeader cannot
     * relabel frames already waiting.
     */
    private static final class QueuedFrame {
        final byte[] payload;
        final boolean header;
        final long tick;
        final String tenantId;
        final String replayId;

        QueuedFrame(byte[] payload, boolean header, long tick, String tenantId, String replayId) {
            this.payload = payload;
            this.header = header;
            this.tick = tick;
            this.tenantId = tenantId;
            this.replayId = replayId;
        }
    }

    private final FrameSink sink;
    private final BlockingQueue<QueuedFrame> queue;
    private final Consumer<String> errorHandler;
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Makes sure only the first sink failure reaches the error handler.
     */
    private final AtomicBoolean errorReported = new AtomicBoolean(false);
    private final Thread worker;
    /**
     * Set by pushHeader on the producer thread and read by later pushes; volatile so pushes from
     * other threads see the latest ids.
     */
    private volatile String tenantId = "";
    private volatile String replayId = "";

    /**
     * The worker starts as soon as the object is built, so close must be called to stop it.
     */
    public Markers(FrameSink sink, int capacity, Consumer<String> errorHandler) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        this.sink = sink;
        // A capacity of zero or less is raised to 1.
        this.queue = new ArrayBlockingQueue<QueuedFrame>(Math.max(1, capacity));
        this.errorHandler = errorHandler == null ? message -> { } : errorHandler;
        this.worker = new Thread(this::runWorker, "replaycore-deathcam-feed");
        // A daemon thread does not keep the JVM alive if close is never called.
        this.worker.setDaemon(true);
        this.worker.start();
    }

    public void pushHeader(
            String tenantId,
            String replayId,
            int tickRate,
            String recordingLane,
            int centreX,
            int centreZ
    ) {
        if (!running.get()) {
            return;
        }
        // The null-to-empty ids are stored for entity frames, while the raw arguments go to the
        // encoder, which turns null into "" anyway.
        this.tenantId = tenantId == null ? "" : tenantId;
        this.replayId = replayId == null ? "" : replayId;
        byte[] payload = DeathCamFramePacker.encodeFrame(
                0,
                0,
                JsonEncoder.encodeFrameHeader(tenantId, replayId, tickRate, recordingLane, centreX, centreZ)
        );
        // offer returns false when the queue is full, and in that case the header is dropped
        // without any error.
        queue.offer(new QueuedFrame(payload, true, 0L, this.tenantId, this.replayId));
    }

    public void pushEntities(int txTick, long mcTick, List<Marker> entities) {
        if (!running.get()) {
            return;
        }
        // Frames with no markers, or with a transmit tick outside 0 to 0xFFFFFF (the 24-bit
        // range), are dropped; 16,777,216 is rejected.
        if (entities == null || entities.isEmpty() || txTick < 0 || txTick > 0x00FFFFFF) {
            return;
        }
        JsonEncoder.EntityEventBuilder builder = new JsonEncoder.EntityEventBuilder();
        for (Marker entity : entities) {
            if (entity == null) {
                continue;
            }
            // Every marker is sent as an entity_move with zero velocity; no spawn or despawn
            // events come from this path.
            builder.move(
                    entity.entityId,
                    entity.entityType,
                    entity.posX,
                    entity.posY,
                    entity.posZ,
                    0.0,
                    0.0,
                    0.0
            );
        }
        if (builder.isEmpty()) {
            return;
        }
        byte[] payload = DeathCamFramePacker.encodeFrame(1, txTick, builder.toBytes());
        // Like the header, an entity frame is dropped without notice if the queue is full.
        queue.offer(new QueuedFrame(payload, false, mcTick, this.tenantId, this.replayId));
    }

    /**
     * Delivers frames one at a time in queue order, choosing the sink method from the header flag.
     */
    private void runWorker() {
        // The loop keeps draining frames while any remain after running turns false, as long as
        // the thread is not interrupted.
        while (running.get() || !queue.isEmpty()) {
            QueuedFrame frame;
            try {
                // The 200 ms timeout lets the loop check the running flag again even when no
                // frames arrive.
                frame = queue.poll(200L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
            if (frame == null) {
                continue;
            }
            try {
                if (frame.header) {
                    sink.writeFrame(frame.payload, frame.tenantId, frame.replayId);
                } else {
                    sink.writeEntityFrame(frame.payload, frame.tick, frame.tenantId, frame.replayId);
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            } catch (Throwable throwable) {
                // Catching Throwable keeps the worker alive after any sink failure; only the first
                // message is passed on and later ones are dropped.
                if (errorReported.compareAndSet(false, true)) {
                    errorHandler.accept("ReplayCore death-cam frame feed error (further errors suppressed): " + throwable.getMessage());
                }
            }
        }
    }

    @Override
    public void close() {
        running.set(false);
        worker.interrupt();
        try {
            worker.join(TimeUnit.SECONDS.toMillis(2L));
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
