/*
 * Buffers one recording session's frames between capture threads and the WAL writer thread. Every
 * public append overload wraps its input in a ReplayFrame and goes through the private append,
 * which offers the frame to the bounded queue and keeps running byte and extra-size totals. The
 * writer thread calls drain to copy queued frames into the WriteAheadLog and the spill serializer.
 * writeTo, discard and retainForRecovery close the buffer, wake the writer and wait on the shared
 * lock until pendingCount reaches zero or fail reports an error; after closing, every append is
 * refused.
 */
package uk.co.pridenia.replaycore.internal.legacy;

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
 * Bounded per-session buffer in front of the {@link WriteAheadLog}.
 *
 * <p>Entries are offered to a bounded queue drained in batches by the WAL writer
 * thread. When the queue is full, one standalone entry is evicted to make room for
 * an entry that is not standalone; otherwise the new entry is dropped and counted.</p>
 */
public final class RecordingBuffer {
    /**
     * Set once by finish, so only the first of discard or retainForRecovery takes effect.
     */
    private enum DiscardMode {
        INTENTIONAL_DISCARD,
        RETAIN_FOR_RECOVERY
    }
    private static final int MAX_BATCH_BYTES = 65536;
    private static final int POOL_SIZE = 256;

    /**
     * When the queue is full, this picks the first standalone frame still queued as the one to
     * evict.
     */
    private static final Predicate<ReplayFrame> retainablePredicate =
            ReplayFrame::isStandalone;

    private final UUID sessionId;
    private final WriteAheadLog buffer;
    // Reusable tick packets; each returns itself to this pool.
    private final ArrayBlockingQueue<PooledTickPacket> entryPool = new ArrayBlockingQueue<>(POOL_SIZE);
    private final BoundedQueue<ReplayFrame> entryBuffer;
    private final ArrayList<ReplayFrame> entries = new ArrayList<>(128);
    /**
     * Counts frames accepted but not yet drained; awaitDrain waits for it to reach zero.
     */
    private final AtomicInteger pendingCount = new AtomicInteger();
    private final RecorderStatistics clock;
    private final ArenaSerializer spill;

    /**
     * Sum of the sizeWith(extraSize) charges of accepted frames; removeTotals subtracts an evicted
     * frame's charge.
     */
    private final AtomicLong totalBytes = new AtomicLong();
    // Bytes written to the spill serializer so far.
    private final AtomicLong persistedBytes = new AtomicLong();
    /**
     * Sum of the extraSize values of accepted frames, kept next to totalBytes for hasPressure.
     */
    private final AtomicLong totalCount = new AtomicLong();
    private final Object lock = new Object();
    private final AtomicReference<DiscardMode> mode = new AtomicReference<>();
    private volatile boolean closed;
    private volatile IOException failure;

    RecordingBuffer(WriteAheadLog buffer, UUID sessionId, int capacity, RecorderStatistics statistics) {
        this.buffer = buffer;
        // Without a log, the serializer is given a null directory.
        this.spill = new ArenaSerializer(buffer != null ? buffer.spillDirectory() : null);
        this.sessionId = sessionId;
        this.entryBuffer = new BoundedQueue<>(capacity);
        this.clock = statistics != null ? statistics : new RecorderStatistics();
        // Pre-fills the pool so that tick appends can reuse packets instead of allocating.
        for (int i = 0; i < POOL_SIZE; i++) {
            entryPool.offer(new PooledTickPacket(entryPool));
        }
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public RecorderStatistics getClock() {
        return clock;
    }

    public void append(ReplayHeaderSource header) {
        append(ReplayFrame.fromHeader(header));
    }

    public void append(TickFrame block) {
        append(ReplayFrame.fromBlock(block));
    }

    /**
     * Appends one captured tick reusing a pooled packet, allocating a new one
     * if the pool is exhausted.
     */
    public void append(int frameId, long timestamp, List<ParticleRecord> particles,
            List<EntityRecord> stacks, List<BlockChange> deltas) {
        append(frameId, timestamp, particles, stacks, deltas, null);
    }

    /**
     * Appends one captured tick together with its world state context.
     */
    public void append(int frameId, long timestamp, List<ParticleRecord> particles,
            List<EntityRecord> stacks, List<BlockChange> deltas, WorldState stateCtx) {
        // An empty pool yields a fresh packet rather than blocking the capture thread.
        PooledTickPacket packet = entryPool.poll();
        if (packet == null) {
            packet = new PooledTickPacket(entryPool);
        }
        try {
            packet.populateWithContext(frameId, timestamp, particles, stacks, deltas, stateCtx);
        } catch (RuntimeException exception) {
            packet.clear();
            throw exception;
        }
        // A refused packet is cleared so that it does not keep the tick's data.
        if (!append(packet)) {
            packet.clear();
        }
    }

    public void append(Keyframe checkpoint) {
        append(ReplayFrame.fromRound(checkpoint));
    }

    public void append(int frameId, LegacyEventRecord event) {
        append(ReplayFrame.fromTick(frameId, event));
    }

    public void append(int minSize, MapPatch patch) {
        append(ReplayFrame.fromEvent(minSize, patch));
    }

    public void append(int entityId, int threshold, byte[] syncEntityData, int syncSize, byte[] teamBytes, int teamSize, int newFormat, int checkpointRevision) {
        append(ReplayFrame.fromPatch(entityId, threshold, syncEntityData, syncSize, teamBytes, teamSize, newFormat, checkpointRevision));
    }

    public void append(int minSize, int threshold, int syncSize, byte[] syncEntityData, int dataSize) {
        append(ReplayFrame.fromChunk(minSize, threshold, syncSize, syncEntityData, dataSize));
    }

    /**
     * Publishes one batch of external subject records as a single entry.
     */
    public ExternalSubjectPublishResult publishExternal(List<ExternalSubjectRecord> records) {
        // Checked before parsing, so a closed buffer reports CLOSED even for malformed records.
        if (closed) {
            return ExternalSubjectPublishResult.CLOSED;
        }
        ReplayFrame batch;
        try {
            batch = ReplayFrame.fromBatch(records);
        } catch (RuntimeException invalid) {
            return ExternalSubjectPublishResult.INVALID;
        }
        if (append(batch)) {
            return ExternalSubjectPublishResult.ACCEPTED;
        }
        // A refusal after close reports CLOSED; otherwise the queue was full with nothing to
        // evict, so BACKPRESSURE.
        return closed
                ? ExternalSubjectPublishResult.CLOSED
                : ExternalSubjectPublishResult.BACKPRESSURE;
    }

    /** The larger of the in-memory buffered bytes and the bytes written to the spill. */
    public long pendingBytes() {
        // persistedBytes changes only when drain moves frames, so the larger value covers both
        // stages.
        return Math.max(persistedBytes.get(), totalBytes.get());
    }

    public boolean hasPressure(int percent) {
        long bytes = totalBytes.get();
        if (bytes <= 0) {
            return false;
        }
        // True when the extra-size total is at least percent of the byte total; for example,
        // totalCount 30, totalBytes 100 and percent 25 give 3000 >= 2500, so true.
        return totalCount.get() * 100L >= bytes * percent;
    }

    public void writeTo(OutputStream raw, ReplayHeaderSource baseTick) throws IOException {
        // Marking the buffer closed first stops new frames while it waits, and waking the writer
        // starts the final drain at once.
        closed = true;
        buffer.wakeWriter();
        awaitDrain();
        // When the writer has failed, the spill is closed and the error rethrown without writing
        // the replay; the session is not removed here.
        if (failure != null) {
            this.spill.close();
            throw failure;
        }
        try {
            ReplayBundleWriter.writeReplay(raw, baseTick, spill);
        } finally {
            this.spill.close();
        }
        buffer.removeSession(this);
    }

    public void discard() {
        finish(DiscardMode.INTENTIONAL_DISCARD);
    }

    public void retainForRecovery() {
        finish(DiscardMode.RETAIN_FOR_RECOVERY);
    }

    private void finish(DiscardMode requested) {
        // compareAndSet from null lets only the first call run; any later call of either mode
        // returns at once.
        if (!mode.compareAndSet(null, requested)) {
            return;
        }
        closed = true;
        buffer.wakeWriter();
        try {
            awaitDrain();
        } catch (IOException ignored) {
            // Best-effort drain before closing.
        }
        try {
            this.spill.close();
        } catch (IOException ignored) {
            // Best-effort close.
        }
        // Only an intentional discard queues the session's WAL records for discarding; retaining
        // leaves them in place.
        if (requested == DiscardMode.INTENTIONAL_DISCARD) {
            buffer.discard(sessionId);
        }
        buffer.removeSession(this);
    }

    /**
     * Drains buffered entries into the WAL and the spill serializer. Called from
     * the WAL writer thread.
     */
    int drain(WalWriter writer) throws IOException {
        entries.clear();
        // Takes at most 65536 / 512 = 128 frames per call, which matches the list's initial
        // capacity.
        int count = entryBuffer.drainTo(entries, MAX_BATCH_BYTES / 512);
        for (int i = 0; i < count; i++) {
            ReplayFrame frame = entries.get(i);
            // Each frame goes to the WAL, then to the spill, and only then is it uncounted and
            // cleared, so a waiter woken at zero sees every frame in the spill.
            writer.append(sessionId, frame);
            frame.apply(this.spill);
            pendingCount.decrementAndGet();
            frame.clear();
        }
        if (count > 0) {
            // Waiters are notified only when this call moved at least one frame.
            persistedBytes.set(this.spill.getBytesWritten());
            synchronized (lock) {
                lock.notifyAll();
            }
        }
        entries.clear();
        return count;
    }

    boolean isDrained() {
        // The WriteAheadLog drops the session once it is closed and nothing is pending or queued.
        return closed && pendingCount.get() == 0 && entryBuffer.isEmpty();
    }

    /**
     * Storing the error and notifying lets awaitDrain leave its loop with the failure set.
     */
    void fail(IOException error) {
        this.failure = error;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    private boolean append(ReplayFrame item) {
        if (closed) {
            return false;
        }
        int capacity = item.extraSize();
        int charge = item.sizeWith(capacity);
        // The count goes up before the offer so that the writer cannot uncount a frame before it
        // is counted, which would let awaitDrain see zero too early.
        pendingCount.incrementAndGet();
        if (entryBuffer.offer(item)) {
            addTotals(charge, capacity);
            buffer.wakeWriter();
            return true;
        }

        // Only a frame that is not standalone may evict; a standalone frame arriving at a full
        // queue is dropped.
        if (!item.isStandalone()) {
            ReplayFrame old = entryBuffer.removeFirstMatch(retainablePredicate);
            if (old != null) {
                removeTotals(old);
                clock.recordQueueDrop();
                old.clear();
                pendingCount.decrementAndGet();
                // This second offer can still fail if another thread took the freed slot, and the
                // frame is then dropped below.
                if (entryBuffer.offer(item)) {
                    addTotals(charge, capacity);
                    buffer.wakeWriter();
                    return true;
                }
            }
        }

        // Undoes this frame's earlier increment, since it was never queued.
        pendingCount.decrementAndGet();
        clock.recordQueueDrop();
        return false;
    }

    private void addTotals(int charge, int capacity) {
        totalBytes.addAndGet(charge);
        totalCount.addAndGet(capacity);
    }

    private void removeTotals(ReplayFrame item) {
        int capacity = item.extraSize();
        totalBytes.addAndGet(-item.sizeWith(capacity));
        totalCount.addAndGet(-capacity);
    }

    private void awaitDrain() throws IOException {
        // Wait until every pending entry is drained or the writer reports a failure.
        synchronized (lock) {
            // Rechecks every 100 ms; an interrupt restores the thread's flag and is rethrown as an
            // IOException.
            while (pendingCount.get() > 0 && failure == null) {
                try {
                    lock.wait(100L);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for WAL drain", interrupted);
                }
            }
        }
    }

    /**
     * WriteAheadLog.beginSession uses this value as the queue capacity.
     */
    static int capacity() {
        return MAX_BATCH_BYTES;
    }

    int countOfType(byte kind) {
        int n = 0;
        // Counts the frames of the given kind that are still in the queue.
        for (ReplayFrame item : entryBuffer.snapshot()) {
            if (item.kind() == kind) {
                n++;
            }
        }
        return n;
    }

}
