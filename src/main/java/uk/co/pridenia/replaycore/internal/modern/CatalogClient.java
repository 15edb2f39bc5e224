/*
 * Runs each catalogue call of a blocking ReplayCatalogClient on a fixed pool of daemon worker
 * threads and hands back a CompletableFuture at once. Both API methods follow the same path: check
 * arguments, submit a task, then let the task complete the future normally on success or
 * exceptionally with a CatalogException on a reported failure. Interruption and unchecked
 * exceptions also fail the future. If the executor refuses the task, the returned future has
 * already failed. close shuts down the one shared executor.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogPage;
import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogQuery;
import uk.co.pridenia.replaycore.api.plugin.WatchTicketRequest;
import uk.co.pridenia.replaycore.api.plugin.WatchTicketResult;

/**
 * Implementation of {@link ReplayCatalogApi} that runs each call of a
 * {@link ReplayCatalogClient} on a small daemon worker pool.
 *
 * <p>The pool sits behind a bounded queue; a saturated queue rejects
 * synchronously as a failed future instead of blocking the caller.</p>
 */
public final class CatalogClient implements AutoCloseable, ReplayCatalogApi {

    /**
     * With these defaults at most 2 calls run at once and 64 more wait, so a 67th concurrent call
     * fails immediately with QUEUE_FULL.
     */
    public static final int DEFAULT_WORKERS = 2;
    public static final int DEFAULT_QUEUE_CAPACITY = 64;

    private final ReplayCatalogClient client;
    private final ThreadPoolExecutor executor;

    /**
     * Builds a client with a default daemon worker pool and bounded queue.
     */
    public CatalogClient(ReplayCatalogClient client) {
        this(client, DEFAULT_WORKERS, DEFAULT_QUEUE_CAPACITY);
    }

    /**
     * Builds a client with an explicit, bounded worker pool.
     */
    public CatalogClient(ReplayCatalogClient client, int workers, int queueCapacity) {
        this.client = Objects.requireNonNull(client, "client");
        if (workers <= 0) {
            throw new IllegalArgumentException("workers must be > 0");
        }
        if (queueCapacity <= 0) {
            throw new IllegalArgumentException("queueCapacity must be > 0");
        }
        // Shared by every thread the factory creates, so workers are named with suffixes 1, 2 and
        // so on.
        final AtomicInteger threadCounter = new AtomicInteger();
        // Equal core and maximum sizes keep the pool at exactly workers threads. Surplus tasks
        // wait in the bounded queue. When it is full, the executor's default abort policy throws
        // RejectedExecutionException, which both API methods catch.
        this.executor = new ThreadPoolExecutor(
                workers,
                workers,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(queueCapacity),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable task) {
                        Thread thread = new Thread(task, "replaycore-catalog-worker-" + threadCounter.incrementAndGet());
                        // Daemon workers do not keep the JVM alive if close is never called.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    @Override
    public CompletionStage<ReplayCatalogPage> listForPlayer(final UUID viewer, final ReplayCatalogQuery query) {
        Objects.requireNonNull(viewer, "viewer must not be null");
        Objects.requireNonNull(query, "query must not be null");
        final CompletableFuture<ReplayCatalogPage> future = new CompletableFuture<>();
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Blocking call on a worker thread, so the caller's thread never waits for
                        // the catalogue.
                        CatalogQueryResult result = client.listForPlayer(viewer, query);
                        if (result.isSuccess()) {
                            future.complete(result.value());
                        } else {
                            future.completeExceptionally(
                                    new CatalogException(result.code(), result.isRetryable(), result.message()));
                        }
                    } catch (InterruptedException ex) {
                        // Restores the interrupt flag for the pool. The future fails with the raw
                        // InterruptedException, not a CatalogException.
                        Thread.currentThread().interrupt();
                        future.completeExceptionally(ex);
                    } catch (RuntimeException ex) {
                        // Unchecked failures from the client complete the future instead of
                        // escaping into the worker thread.
                        future.completeExceptionally(ex);
                    }
                }
            });
        } catch (RejectedExecutionException rejected) {
            // Marked retryable because a full queue may drain. The same code is reported after
            // close, since a shut-down executor also rejects.
            future.completeExceptionally(new CatalogException(
                    "QUEUE_FULL", true, "the catalogue background queue is saturated or this recorder is shutting down"));
        }
        return future;
    }

    @Override
    public CompletionStage<WatchTicketResult> createWatchTicket(final WatchTicketRequest request) {
        Objects.requireNonNull(request, "request must not be null");
        final CompletableFuture<WatchTicketResult> future = new CompletableFuture<>();
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same pattern as listForPlayer, mapping TicketOutcome's accepted flag,
                        // reason and detail onto the future.
                        TicketOutcome outcome = client.createWatchTicket(request);
                        if (outcome.isAccepted()) {
                            future.complete(outcome.getTicket());
                        } else {
                            future.completeExceptionally(
                                    new CatalogException(outcome.getReason(), outcome.isRetryable(), outcome.getDetail()));
                        }
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        future.completeExceptionally(ex);
                    } catch (RuntimeException ex) {
                        future.completeExceptionally(ex);
                    }
                }
            });
        } catch (RejectedExecutionException rejected) {
            future.completeExceptionally(new CatalogException(
                    "QUEUE_FULL", true, "the catalogue background queue is saturated or this recorder is shutting down"));
        }
        return future;
    }

    @Override
    public void close() {
        // Stops new submissions, so later calls fail with QUEUE_FULL, while already queued tasks
        // still run.
        executor.shutdown();
        try {
            // Waits at most five seconds and ignores the result, so close can return while tasks
            // are still running.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the caller's interrupt flag instead of swallowing it.
            Thread.currentThread().interrupt();
        }
    }
}
