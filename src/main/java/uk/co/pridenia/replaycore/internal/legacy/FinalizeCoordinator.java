package uk.co.pridenia.replaycore.internal.legacy;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * Runs scope finalizes on a fixed pool of daemon workers behind a bounded queue. A submit never
 * blocks: it is accepted or turned away, and a turned-away command stays with the caller.
 */
final class FinalizeCoordinator implements AutoCloseable {

    enum EnqueueResult { ACCEPTED, REJECTED }

    private static final long CLOSE_TIMEOUT_MILLIS = 5_000L;

    private final ThreadPoolExecutor executor;
    private final FinalizeListener listener;
    private final Consumer<String> warningSink;

    FinalizeCoordinator(int workers, int queueCapacity, FinalizeListener listener, Consumer<String> warningSink) {
        this.listener = listener;
        this.warningSink = warningSink;
        final AtomicInteger counter = new AtomicInteger();
        this.executor = new ThreadPoolExecutor(workers, workers, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(queueCapacity), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable command) {
                        Thread thread = new Thread(command,
                                "replaycore-scope-finalize-" + counter.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    /** REJECTED when every worker is busy and the queue is full, or after {@link #close()}. */
    EnqueueResult submit(final PendingFinalize command) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // A throwing finalize must not kill its worker.
                    try {
                        listener.process(command);
                    } catch (RuntimeException e) {
                        warningSink.accept("ReplayCore scope finalize for " + command.getScopeId()
                                + " failed: " + e.getMessage());
                    }
                }
            });
            return EnqueueResult.ACCEPTED;
        } catch (RejectedExecutionException e) {
            return EnqueueResult.REJECTED;
        }
    }

    /** Stops taking work, interrupts running finalizes and waits up to 5 s for them to stop. */
    @Override
    public void close() {
        executor.shutdownNow();
        try {
            executor.awaitTermination(CLOSE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
