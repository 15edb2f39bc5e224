package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;

/**
 * One session's slice of the global {@link WriteAheadLog}.
 *
 * <p>Producer threads enqueue payloads onto a bounded queue; the writer thread
 * drains them into the WAL and into this session's {@link EventsBinWriter}.
 * When the queue is full, an incoming payload may displace one queued payload;
 * refused and displaced payloads are counted in the session's
 * {@link CaptureStats}.</p>
 */
public final class SessionBuffer {

    /** Payload byte limit reported by {@link #maxPayloadBytes()}. */
    private static final int MAX_BUFFER_BYTES = 64 * 1024;

    /** Number of tick frames kept in the reuse pool. */
    private static final int BUFFER_POOL_SIZE = 256;

    private final WriteAheadLog parent;
    private final UUID sessionId;
    /** Reused drain scratch list. */
    private final ArrayList<WalPayload> pending = new ArrayList<>(128);
    private final Object drainLock = new Object();
    private final BoundedQueue<WalPayload> queue;
    private final AtomicInteger inFlight = new AtomicInteger();
    private final CaptureStats throttle;
    private final EventsBinWriter writer;

    /** Logical footprint of everything appended. */
    private final AtomicLong totalBytes = new AtomicLong();
    private final AtomicLong flushedBytes = new AtomicLong();
    private final AtomicLong totalCount = new AtomicLong();
    /** Freelist of tick frames reused across calls instead of allocating one per call. */
    private final ArrayBlockingQueue<PooledTickFrame> bufferPool =
        new ArrayBlockingQueue<>(BUFFER_POOL_SIZE);

    private volatile boolean closed;
    private volatile IOException failure;
    private final AtomicReference<CloseReason> closeReason = new AtomicReference<>();

    private enum CloseReason { INTENTIONAL_DISCARD, RETAIN_FOR_RECOVERY }

    SessionBuffer(WriteAheadLog parent, UUID sessionId, int queueCapacity,
                  CaptureStats throttle) {
        this.parent = parent;
        this.writer = new EventsBinWriter(parent == null ? null : parent.spillDirectory());
        this.sessionId = sessionId;
        this.queue = new BoundedQueue<>(queueCapacity);
        this.throttle = throttle == null ? new CaptureStats() : throttle;
        for (int i = 0; i < BUFFER_POOL_SIZE; i++) {
            bufferPool.offer(new PooledTickFrame(bufferPool));
        }
    }

    /** The replay session this buffer captures. */
    public UUID getSessionId() {
        return this.sessionId;
    }

    public CaptureStats getThrottle() {
        return this.throttle;
    }

    /** Append the session's opening snapshot to the WAL. */
    public void enqueueSnapshot(ReplayWorld world) {
        this.tryAppend(WalPayload.ofSession(world));
    }

    public void enqueueDelta(TickSnapshot snapshot) {
        this.tryAppend(WalPayload.ofBatch(snapshot));
    }

    public void enqueueEvents(int deltaBasedOnTick, long startTick, List<ReplayMetadata> actors,
                              List<EntityDefinition> entities, List<BinaryRecord> blockChanges) {
        this.enqueueEventsWith(deltaBasedOnTick, startTick, actors, entities, blockChanges, null);
    }

    /**
     * {@link #enqueueEvents}, plus the tick's world state. The frame is taken
     * from the pool and released again if it cannot be filled or queued.
     */
    public void enqueueEventsWith(int deltaBasedOnTick, long startTick, List<ReplayMetadata> actors,
                                  List<EntityDefinition> entities, List<BinaryRecord> blockChanges,
                                  WorldState worldState) {
        // poll() never blocks. When the pool is empty, a new frame is made that is tied to the
        // same pool, so release() has somewhere to return it.
        PooledTickFrame frame = this.bufferPool.poll();
        if (frame == null) {
            frame = new PooledTickFrame(this.bufferPool);
        }

        // If filling fails, the frame goes back to the pool before the exception propagates, so no
        // pooled frame is lost.
        try {
            frame.fillWithPayload(deltaBasedOnTick, startTick, actors, entities, blockChanges,
                worldState);
        } catch (RuntimeException e) {
            frame.release();
            throw e;
        }
        // A refused frame was never queued, so it is released here. A queued frame is released by
        // the writer thread in drainTo.
        if (!this.tryAppend(frame)) {
            frame.release();
        }
    }

    public void enqueueMarker(Keyframe marker) {
        this.tryAppend(WalPayload.ofCheckpoint(marker));
    }

    public void enqueueEntity(int tick, RawEvent entity) {
        this.tryAppend(WalPayload.ofAttachment(tick, entity));
    }

    public void enqueueLegacyEvent(int tick, int classId, int entityId, byte[] payload, int payloadLen) {
        this.tryAppend(WalPayload.ofBytes(tick, classId, entityId, payload, payloadLen));
    }

    public void enqueueAnticheatFlag(int tick, int entityId, byte[] src,
                                     int srcLen, byte[] chk, int chkLen, int score, int total) {
        this.tryAppend(WalPayload.ofFramed(tick, entityId, src, srcLen, chk, chkLen, score, total));
    }

    /** Append map-item content as its own payload. */
    public void enqueueMapContent(int tick, MapPatch content) {
        this.tryAppend(WalPayload.ofEvent(tick, content));
    }

    /**
     * Publish external-subject records as one WAL payload. Returns CLOSED once
     * the buffer is closed, INVALID if the records cannot be turned into a
     * payload, and BACKPRESSURE if the queue refused them.
     */
    public ExternalSubjectPublishResult publishSubjects(List<ExternalSubjectRecord> records) {
        if (this.closed) {
            return ExternalSubjectPublishResult.CLOSED;
        }
        WalPayload payload;
        try {
            payload = WalPayload.ofRecords(records);
        } catch (RuntimeException e) {
            return ExternalSubjectPublishResult.INVALID;
        }
        if (this.tryAppend(payload)) {
            return ExternalSubjectPublishResult.ACCEPTED;
        }
        // The buffer may close between the first check and the offer. tryAppend returns false for
        // both cases, so closed is read again to tell them apart.
        return this.closed ? ExternalSubjectPublishResult.CLOSED : ExternalSubjectPublishResult.BACKPRESSURE;
    }

    /** The larger of the flushed and the logical byte count. */
    public long bufferedBytes() {
        // flushedBytes follows the session writer's output and totalBytes the logical appended
        // size. Either one may be larger.
        return Math.max(this.flushedBytes.get(), this.totalBytes.get());
    }

    /**
     * Whether the running count, scaled by 100, has reached {@code percent} of
     * the logical byte total. False while nothing has been appended.
     */
    public boolean isOverPercent(int percent) {
        long budget = this.totalBytes.get();
        if (budget <= 0) {
            return false;
        }
        // Both sides are computed as long. For example, with totalBytes 1000 and percent 80, this
        // is true once totalCount reaches 800.
        return (this.totalCount.get() * 100L) >= (budget * percent);
    }

    /**
     * Close the buffer, wait until the writer thread has drained it, and write
     * the session archive to {@code out}. A failure reported by the writer
     * thread is rethrown.
     */
    public void writeTo(OutputStream out, ReplayWorld header) throws IOException {
        // closed is set before the writer is woken, so tryAppend refuses new payloads while this
        // thread waits.
        this.closed = true;
        this.parent.wakeWriter();
        this.awaitDrain();

        // The writer is closed before the failure is rethrown, so its resources are released on
        // this path too.
        if (this.failure != null) {
            this.writer.close();
            throw this.failure;
        }

        try {
            ReplayArchiveWriter.writeArchive(out, header, this.writer);
        } finally {
            this.writer.close();
        }
        // The session is removed only after the archive has been written.
        this.parent.removeSession(this);
    }

    /** Close the buffer and drop the recording. */
    public void discard() {
        this.close(CloseReason.INTENTIONAL_DISCARD);
    }

    /** Close the buffer and leave the session's WAL records for recovery. */
    public void retain() {
        this.close(CloseReason.RETAIN_FOR_RECOVERY);
    }

    private void close(CloseReason reason) {
        // The first of discard or retain wins and its reason sticks. Later calls return at once.
        if (!this.closeReason.compareAndSet(null, reason)) {
            return;
        }
        this.closed = true;
        this.parent.wakeWriter();
        try {
            this.awaitDrain();
        } catch (IOException ignored) {
            // Closing proceeds even if the drain was interrupted.
        }
        try {
            this.writer.close();
        } catch (IOException ignored) {
            // Best effort: the session is being closed anyway.
        }
        // Only a discard asks the parent to commit. A retain leaves the session's WAL records in
        // place.
        if (reason == CloseReason.INTENTIONAL_DISCARD) {
            this.parent.requestCommit(this.sessionId);
        }
        this.parent.removeSession(this);
    }

    /**
     * Move up to 128 pending payloads into the WAL. Runs on the writer thread.
     * Each payload is appended to the WAL, then applied to the session writer,
     * then released.
     */
    int drainTo(WalWriter wal) throws IOException {
        // The scratch list is reused across calls.
        this.pending.clear();
        // Each call moves at most 128 payloads, which bounds the work done per call for one
        // session.
        int drained = this.queue.drainTo(this.pending, 128);
        for (int i = 0; i < drained; i++) {
            WalPayload payload = this.pending.get(i);
            // Each payload goes to the WAL first, then to the session writer. inFlight drops only
            // after both, so awaitDrain cannot return while a payload is half applied.
            wal.append(this.sessionId, payload);
            payload.apply(this.writer);
            this.inFlight.decrementAndGet();
            payload.release();
        }
        if (drained > 0) {
            // flushedBytes is refreshed and waiters are woken only when something was drained.
            this.flushedBytes.set(this.writer.getBytesWritten());
            synchronized (this.drainLock) {
                this.drainLock.notifyAll();
            }
        }
        // The list is cleared again so it holds no references to released payloads between calls.
        this.pending.clear();
        return drained;
    }

    boolean isDrained() {
        // An open buffer is never drained, even when its queue is empty.
        return this.closed && this.inFlight.get() == 0 && this.queue.isEmpty();
    }

    void fail(IOException failure) {
        // failure is stored before the notify, so awaitDrain's loop sees it and stops waiting.
        this.failure = failure;
        synchronized (this.drainLock) {
            this.drainLock.notifyAll();
        }
    }

    private static final Predicate<WalPayload> RETAINED_FILTER = WalPayload::isStandalone;

    private boolean tryAppend(WalPayload payload) {
        if (this.closed) {
            return false;
        }

        // Sizes are read before the offer. Once the payload is queued, the writer thread may drain
        // and release it at any time.
        int size = payload.extraSize();
        int payloadBytes = payload.sizeWith(size);
        // inFlight is raised before the offer, so a concurrent awaitDrain cannot see zero while
        // this payload is being queued.
        this.inFlight.incrementAndGet();
        if (!this.queue.offer(payload)) {
            // A standalone payload never displaces another one. It is refused.
            if (!payload.isStandalone()) {
                WalPayload victim = this.queue.evict(RETAINED_FILTER);
                if (victim != null) {
                    // The evicted payload's counters are removed, it is counted as a drop, and its
                    // inFlight slot is given up.
                    this.removeCounters(victim);
                    this.throttle.countDroppedQueueFull();
                    victim.release();
                    this.inFlight.decrementAndGet();
                    // This second offer can still fail if another producer took the freed slot.
                    if (this.queue.offer(payload)) {
                        this.addCounters(payloadBytes, size);
                        this.parent.wakeWriter();
                        return true;
                    }
                }
            }
            // On this path the incoming payload is counted as a drop as well. After an eviction,
            // that makes two drops.
            this.inFlight.decrementAndGet();
            this.throttle.countDroppedQueueFull();
            return false;
        }
        this.addCounters(payloadBytes, size);
        this.parent.wakeWriter();
        return true;
    }

    private void addCounters(int payloadBytes, int size) {
        this.totalBytes.addAndGet(payloadBytes);
        this.totalCount.addAndGet(size);
    }

    private void removeCounters(WalPayload payload) {
        int size = payload.extraSize();
        // The size is widened to long before negation.
        this.totalBytes.addAndGet(-(long) payload.sizeWith(size));
        this.totalCount.addAndGet(-(long) size);
    }

    private void awaitDrain() throws IOException {
        synchronized (this.drainLock) {
            // The timed wait re-checks every 100 ms because some inFlight decrements, such as
            // those in tryAppend, do not notify.
            while (this.inFlight.get() > 0 && this.failure == null) {
                try {
                    this.drainLock.wait(100);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interruption is reported as an
                    // IOException.
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for WAL drain", e);
                }
            }
        }
    }

    /** Returns {@link #MAX_BUFFER_BYTES}. */
    static int maxPayloadBytes() {
        return MAX_BUFFER_BYTES;
    }

    /** Number of queued payloads of the given type. */
    int countByType(byte type) {
        int n = 0;
        // The count is taken over a snapshot, so it may be stale as soon as it is returned.
        for (WalPayload payload : this.queue.snapshot()) {
            if (payload.type() == type) {
                n++;
            }
        }
        return n;
    }
}
