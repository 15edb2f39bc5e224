package uk.co.pridenia.replaycore.recorder.core.clip;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiFunction;
import java.util.function.Consumer;

/**
 * Bounded clip-pack queue: one or more producers, one daemon worker that drains
 * accepted {@link ClipJob}s into a {@link ClipJobProcessor}. Non-blocking
 * producer side — {@link #offer(ClipJob)} returns immediately with an
 * {@link OfferResult} rather than blocking or throwing.
 *
 * <p><b>Per-requester in-flight cap:</b> a requester already holding
 * {@code maxInFlightPerRequester} accepted-but-unfinished clip jobs
 * (queued plus currently-processing) has further offers rejected up-front.
 * A slot is released only once {@link ClipJobProcessor#process} returns (or
 * throws — a thrown processor counts toward {@link #failedCount()} and is
 * reported via {@code warn}), not merely once the job is dequeued.
 *
 * <p><b>Pure core:</b> no Bukkit types, no logging framework — a
 * {@link Consumer}&lt;{@link String}&gt; {@code warn} callback carries any
 * diagnostic output.
 */
public final class ClipJobQueue implements AutoCloseable {

    /** Result of {@link #offer(ClipJob)}. */
    public enum OfferResult {
        /** Accepted onto the queue; the worker will run the processor on it. */
        ACCEPTED,
        /** The global bounded queue is full — the "drop rather than block" path. */
        QUEUE_FULL,
        /** This requester already holds {@code maxInFlightPerRequester} accepted-but-unfinished jobs. */
        PER_REQUESTER_CAP,
        /** The queue has already been {@link #shutdown}/{@link #close()}d. */
        SHUT_DOWN
    }

    private final int maxInFlightPerRequester;
    private final ClipJobProcessor processor;
    private final Consumer<String> warn;
    private final ArrayBlockingQueue<ClipJob> queue;
    /** The capacity given at construction. */
    private final int capacity;
    /**
     * The single shutdown flag. offer reads it both before and after enqueuing.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final Thread worker;

    /** Requester -> accepted-but-unfinished job count (queued + currently-processing). */
    private final ConcurrentHashMap<UUID, Integer> inFlightPerRequester = new ConcurrentHashMap<>();

    /** All requesters with an in-flight count {@code > 0}. */
    private final Set<UUID> inFlightRequesters = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final AtomicLong acceptedCount = new AtomicLong();
    private final AtomicLong droppedQueueFull = new AtomicLong();
    private final AtomicLong rejectedPerRequesterCap = new AtomicLong();
    private final AtomicLong processedCount = new AtomicLong();
    private final AtomicLong failedCount = new AtomicLong();

    /**
     * @param capacity                  global bounded-queue capacity; {@link #offer} drops once this many
     *                                  accepted-but-unprocessed jobs are queued
     * @param maxInFlightPerRequester   per-requester accepted-but-unfinished cap
     * @param processor                 the pack logic; see {@link ClipJobProcessor}
     * @param warn                      diagnostic sink for processor failures; {@code null} discards them
     */
    public ClipJobQueue(int capacity, int maxInFlightPerRequester, ClipJobProcessor processor, Consumer<String> warn) {
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be > 0");
        }
        if (maxInFlightPerRequester <= 0) {
            throw new IllegalArgumentException("maxInFlightPerRequester must be > 0");
        }
        this.queue = new ArrayBlockingQueue<>(capacity);
        this.capacity = capacity;
        this.processor = Objects.requireNonNull(processor, "processor");
        this.maxInFlightPerRequester = maxInFlightPerRequester;
        // A null sink becomes a no-op, so runWorker can call accept without a check.
        this.warn = warn == null ? msg -> {} : warn;
        this.worker = new Thread(this::runWorker, "replaycore-clip-worker");
        // Daemon, so the worker does not keep the JVM alive if shutdown is never called.
        this.worker.setDaemon(true);
        // The worker starts here, so a job may be processed as soon as its offer returns.
        this.worker.start();
    }

    /**
     * Non-blocking enqueue attempt. See {@link OfferResult} for the reject
     * reasons. Safe to call from any producer thread — never blocks, never runs
     * the processor inline.
     */
    public OfferResult offer(ClipJob job) {
        Objects.requireNonNull(job, "job");
        // Checked first so no slot is reserved after shutdown.
        if (!running.get()) {
            return OfferResult.SHUT_DOWN;
        }
        UUID requester = job.requesterUuid();
        // The slot is reserved before queue.offer. The worker releases only after processing, so
        // every slot it releases was already counted. Reserving later could let a fast worker
        // release first and leave a stale count.
        if (!reserveSlot(requester)) {
            rejectedPerRequesterCap.incrementAndGet();
            return OfferResult.PER_REQUESTER_CAP;
        }
        if (!queue.offer(job)) {
            // The bounded queue itself is full: release the reserved slot so this rejected
            // job does not count against the requester's cap, and report the drop.
            releaseSlot(requester);
            droppedQueueFull.incrementAndGet();
            return OfferResult.QUEUE_FULL;
        }
        // Covers a shutdown that lands between the first check and queue.offer.
        if (!running.get()) {
            // Shut down while enqueuing: take the job back out if the worker has not
            // already taken it, and hand its slot back only in that case.
            if (queue.remove(job)) {
                releaseSlot(requester);
            }
            // Reported as SHUT_DOWN even when the worker had already dequeued the job and may
            // still process it.
            return OfferResult.SHUT_DOWN;
        }
        acceptedCount.incrementAndGet();
        return OfferResult.ACCEPTED;
    }

    /**
     * Atomically increments the requester's in-flight count if still below the
     * cap, so the cap check and the increment happen in one
     * {@link ConcurrentHashMap#compute} step per requester.
     */
    private boolean reserveSlot(UUID requester) {
        // The one-element array carries the outcome out of the lambda, which runs inside the
        // atomic compute.
        final boolean[] reserved = new boolean[1];
        inFlightPerRequester.compute(requester, (uuid, current) -> {
            int count = current == null ? 0 : current;
            if (count >= maxInFlightPerRequester) {
                reserved[0] = false;
                // current is non-null here because count >= cap > 0, so the mapping stays
                // unchanged.
                return current;
            }
            reserved[0] = true;
            return count + 1;
        });
        if (reserved[0]) {
            inFlightRequesters.add(requester);
        }
        return reserved[0];
    }

    /** Mirrors {@link #reserveSlot} — removing the requester only once their count reaches zero. */
    private void releaseSlot(UUID requester) {
        Integer remaining = inFlightPerRequester.compute(requester, (uuid, current) -> {
            // A count of 1 or less maps to null, which removes the key. A requester with nothing
            // in flight therefore has no entry, and a release with no entry never goes negative.
            // Example: with a cap of 2, releasing at 2 gives 1, and releasing again removes the
            // key.
            if (current == null || current <= 1) {
                return null;
            }
            return current - 1;
        });
        if (remaining == null) {
            inFlightRequesters.remove(requester);
        }
    }

    private void runWorker() {
        while (running.get()) {
            ClipJob job;
            try {
                // Short poll timeout instead of a blocking take(): the loop re-checks
                // running regularly without needing a sentinel value in the queue.
                job = queue.poll(250L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException interrupted) {
                // This interrupt normally comes from shutdown. The flag is restored before the
                // thread exits.
                Thread.currentThread().interrupt();
                return;
            }
            if (job == null) {
                continue;
            }
            try {
                processor.process(job);
                processedCount.incrementAndGet();
            } catch (Throwable failure) {
                failedCount.incrementAndGet();
                // getMessage may be null, in which case the text ends in "null".
                warn.accept("clip job failed for " + job.requesterName() + ": " + failure.getMessage());
            } finally {
                // The only release for an accepted job, and it runs on both success and failure.
                releaseSlot(job.requesterUuid());
            }
        }
    }

    /** Accepted-but-not-yet-processed jobs currently waiting in the bounded queue. */
    public int queueDepth() {
        return queue.size();
    }

    /** The queue's capacity (constant for this instance's lifetime). */
    public int capacity() {
        // The capacity given at construction, stored once so it is read without touching the queue.
        return capacity;
    }

    /** Total accepted offers since construction. */
    public long acceptedCount() {
        return acceptedCount.get();
    }

    /** Total offers dropped because the <em>global</em> bounded queue was full, since construction. */
    public long droppedQueueFull() {
        return droppedQueueFull.get();
    }

    /** Total offers rejected because a <em>per-requester</em> in-flight cap was reached, since construction. */
    public long rejectedPerRequesterCap() {
        return rejectedPerRequesterCap.get();
    }

    /** Total jobs the worker processed successfully, since construction. */
    public long processedCount() {
        return processedCount.get();
    }

    /** Total jobs whose processor threw, since construction (each was reported via {@code warn}). */
    public long failedCount() {
        return failedCount.get();
    }

    /** The sum of {@link #droppedQueueFull()} and {@link #rejectedPerRequesterCap()}. */
    public long totalRejected() {
        // Two separate reads, so under concurrent offers the sum may not be a single consistent
        // snapshot.
        return droppedQueueFull.get() + rejectedPerRequesterCap.get();
    }

    /** The accepted-but-unfinished in-flight count for one requester (diagnostic/test use). */
    public int inFlightFor(UUID requester) {
        Integer count = inFlightPerRequester.get(requester);
        return count == null ? 0 : count;
    }

    /**
     * Stops accepting new offers, interrupts the worker and waits up to
     * {@code timeoutMillis} for it to exit (no wait if {@code timeoutMillis <= 0}).
     * Jobs still queued are not processed. Idempotent; safe to call more than once.
     */
    public void shutdown(long timeoutMillis) {
        // compareAndSet lets only the first call do the work; later calls return at once.
        if (!running.compareAndSet(true, false)) {
            return;
        }
        // Wakes the worker from its poll immediately. A processor running at that moment also sees
        // the interrupt.
        worker.interrupt();
        if (timeoutMillis <= 0L) {
            return;
        }
        try {
            // join may time out with the worker still running; workerAlive reports which happened.
            worker.join(timeoutMillis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /** {@link #shutdown shutdown(5000)}. */
    @Override
    public void close() {
        shutdown(TimeUnit.SECONDS.toMillis(5));
    }

    /** @return true while the worker thread is still alive. */
    public boolean workerAlive() {
        return worker.isAlive();
    }
}
