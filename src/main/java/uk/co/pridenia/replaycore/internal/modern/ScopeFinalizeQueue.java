/*
 * Runs finalize jobs on a fixed set of daemon worker threads fed from a bounded queue, counting
 * submissions, rejections, completions and failures. submit reports whether a job was queued,
 * refused for lack of room, or refused after shutdown. Workers hand each job to the processor and
 * route failures to the error sink, and shutdown stops intake once and interrupts running work.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class ScopeFinalizeQueue implements AutoCloseable {

    private final ThreadPoolExecutor executor;
    private final ScopeFinalizeProcessor processor;
    private final Consumer<String> errorSink;
    private final int queueCapacity;
    private final AtomicBoolean accepting = new AtomicBoolean(true);
    private final AtomicLong submittedCount = new AtomicLong();
    private final AtomicLong rejectedCount = new AtomicLong();
    private final AtomicLong completedCount = new AtomicLong();
    private final AtomicLong failedCount = new AtomicLong();

    public ScopeFinalizeQueue(int workers, int capacity, ScopeFinalizeProcessor processor,
            Consumer<String> errorSink) {
        if (workers <= 0) {
            throw new IllegalArgumentException("workers must be > 0");
        }
        if (capacity <= 0) {
            throw new IllegalArgumentException("capacity must be > 0");
        }
        this.processor = Objects.requireNonNull(processor, "processor");
        // A null sink discards failure messages.
        this.errorSink = errorSink == null ? new NoOpErrorSink() : errorSink;
        this.queueCapacity = capacity;
        final AtomicInteger threadIndex = new AtomicInteger();
        // Core and maximum sizes are equal, so the pool never grows past workers, and under the
        // default abort policy a full queue makes execute throw. With 2 workers and capacity 3,
        // five jobs are held while the first two run (2 running, 3 waiting), and a sixth gets
        // QUEUE_FULL.
        this.executor = new ThreadPoolExecutor(workers, workers, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(capacity), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable task) {
                        Thread thread = new Thread(task,
                                "replaycore-scope-finalize-worker-" + threadIndex.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    public SubmitResult submit(final ScopeFinalizeJob job) {
        Objects.requireNonNull(job, "job");
        if (!accepting.get()) {
            return SubmitResult.SHUT_DOWN;
        }
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        processor.process(job);
                        completedCount.incrementAndGet();
                    } catch (Throwable t) {
                        failedCount.incrementAndGet();
                        errorSink.accept("scope finalize job failed for "
                                + job.getScopeId() + ": " + t.getMessage());
                    }
                }
            });
        } catch (RejectedExecutionException rejected) {
            // Rechecked because shutdown may have started after the first check, in which case the
            // rejection comes from shutdown rather than from a full queue.
            if (!accepting.get()) {
                return SubmitResult.SHUT_DOWN;
            }
            rejectedCount.incrementAndGet();
            return SubmitResult.QUEUE_FULL;
        }
        submittedCount.incrementAndGet();
        return SubmitResult.ACCEPTED;
    }

    public int getQueueSize() {
        return executor.getQueue().size();
    }

    /**
     * Always equals the capacity given to the constructor.
     */
    public int getQueueCapacity() {
        return queueCapacity;
    }

    public long getSubmittedCount() { return submittedCount.get(); }
    public long getRejectedCount() { return rejectedCount.get(); }
    public long getCompletedCount() { return completedCount.get(); }
    public long getFailedCount() { return failedCount.get(); }

    /**
     * Only the first call acts. shutdownNow interrupts running jobs and drops queued ones, which
     * are then counted neither as completed nor as failed. A non-positive timeout returns without
     * waiting; otherwise the result of the wait is ignored and an interrupt is re-asserted on the
     * calling thread.
     */
    public void shutdown(long timeoutMillis) {
        if (!accepting.compareAndSet(true, false)) {
            return;
        }
        executor.shutdownNow();
        if (timeoutMillis <= 0L) {
            return;
        }
        try {
            executor.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        shutdown(TimeUnit.SECONDS.toMillis(5));
    }

    /**
     * True once shutdown has stopped the executor, even if its workers are still finishing.
     */
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    private static final class NoOpErrorSink implements Consumer<String> {
        @Override
        public void accept(String ignored) {
        }
    }

    public enum SubmitResult { ACCEPTED, QUEUE_FULL, SHUT_DOWN }
}
