/*
 * Adapts a blocking catalogue client to the asynchronous catalogue API. Each call creates a
 * future, hands one task to a fixed-size worker pool and returns the future at once. The worker
 * completes it with the client's page or ticket, with a CatalogException built from a refused
 * outcome, or with whatever was thrown. If the pool refuses the task, the future is already failed
 * with QUEUE_FULL when returned. close() stops the pool that both request methods share.
 */
package uk.co.pridenia.replaycore.internal.legacy;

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
 * Off-server-thread realisation of the catalogue API for the legacy stack.
 *
 * <p>Every future this object returns completes on a dedicated background pool
 * of daemon threads, so the blocking {@link ReplayClient} calls never run on the
 * caller's thread. The queue is bounded: once it saturates (or after
 * {@link #close()}) returned futures complete exceptionally with a
 * {@code QUEUE_FULL} {@link CatalogException}.
 */
public final class AsyncReplayCatalog implements AutoCloseable, ReplayCatalogApi {

    /** Default background workers. */
    public static final int DEFAULT_WORKERS = 2;

    /** Default bound on queued catalogue requests awaiting a worker. */
    public static final int DEFAULT_QUEUE_CAPACITY = 64;

    private final ReplayClient client;
    /**
     * Core and maximum size are equal, so exactly `workers` threads run tasks and the rest wait in
     * the bounded queue. With the defaults, 2 running plus 64 queued requests fit; the 67th makes
     * execute throw RejectedExecutionException.
     */
    private final ThreadPoolExecutor executor;

    public AsyncReplayCatalog(ReplayClient client) {
        this(client, DEFAULT_WORKERS, DEFAULT_QUEUE_CAPACITY);
    }

    public AsyncReplayCatalog(ReplayClient client, int workers, int queueCapacity) {
        this.client = Objects.requireNonNull(client, "client");
        if (workers <= 0) {
            throw new IllegalArgumentException("workers must be > 0");
        }
        if (queueCapacity <= 0) {
            throw new IllegalArgumentException("queueCapacity must be > 0");
        }
        // Shared by every thread the factory creates, so workers are named with suffixes 1, 2, …
        // in creation order.
        final AtomicInteger threadCounter = new AtomicInteger();
        this.executor = new ThreadPoolExecutor(
                workers, workers,
                0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(queueCapacity),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable,
                                "replaycore-catalog-worker-" + threadCounter.incrementAndGet());
                        // Daemon workers do not keep the JVM alive if close() is never called.
                        thread.setDaemon(true);
                        return thread;
                    }
                });
    }

    @Override
    public CompletionStage<ReplayCatalogPage> listForPlayer(final UUID viewer, final ReplayCatalogQuery query) {
        Objects.requireNonNull(viewer, "viewer must not be null");
        Objects.requireNonNull(query, "query must not be null");
        // Created before submission so that the rejection path and the worker path complete the
        // same object that the caller receives.
        final CompletableFuture<ReplayCatalogPage> future = new CompletableFuture<ReplayCatalogPage>();
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on a worker thread. A failed outcome becomes a CatalogException
                        // whose code is the outcome's reason and whose message is its detail.
                        CatalogOutcome outcome = client.listForPlayer(viewer, query);
                        if (outcome.isSuccess()) {
                            future.complete(outcome.getPage());
                        } else {
                            future.completeExceptionally(new CatalogException(
                                    outcome.getReason(), outcome.isRetryable(), outcome.getDetail()));
                        }
                    } catch (InterruptedException ex) {
                        // This restores the interrupt flag before failing the future.
                        Thread.currentThread().interrupt();
                        future.completeExceptionally(ex);
                    } catch (RuntimeException ex) {
                        // Catching here is what guarantees completion: an exception escaping run()
                        // would end the task and leave this future pending forever.
                        future.completeExceptionally(ex);
                    }
                }
            });
        } catch (RejectedExecutionException ex) {
            // Reached when the queue is full or the executor has been shut down. The failure is
            // marked retryable and the future is completed before it is returned.
            future.completeExceptionally(new CatalogException(
                    "QUEUE_FULL",
                    true,
                    "the catalogue background queue is saturated or this recorder is shutting down"));
        }
        return future;
    }

    @Override
    public CompletionStage<WatchTicketResult> createWatchTicket(final WatchTicketRequest request) {
        Objects.requireNonNull(request, "request must not be null");
        final CompletableFuture<WatchTicketResult> future = new CompletableFuture<WatchTicketResult>();
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Same flow as listForPlayer: an accepted outcome yields its result, any
                        // other outcome a CatalogException.
                        WatchTicketOutcome outcome = client.createWatchTicket(request);
                        if (outcome.isAccepted()) {
                            future.complete(outcome.getResult());
                        } else {
                            future.completeExceptionally(new CatalogException(
                                    outcome.getReason(), outcome.isRetryable(), outcome.getDetail()));
                        }
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        future.completeExceptionally(ex);
                    } catch (RuntimeException ex) {
                        // Without this the future would never complete if the client throws.
                        future.completeExceptionally(ex);
                    }
                }
            });
        } catch (RejectedExecutionException ex) {
            // The same QUEUE_FULL failure as for listing, since both methods share one executor
            // and queue.
            future.completeExceptionally(new CatalogException(
                    "QUEUE_FULL",
                    true,
                    "the catalogue background queue is saturated or this recorder is shutting down"));
        }
        return future;
    }

    /** Stops taking requests, lets queued and running ones finish, and waits up to five seconds. */
    @Override
    public void close() {
        // shutdown() still runs queued tasks, so every returned future completes.
        executor.shutdown();
        try {
            // The boolean result is ignored. Tasks still running after five seconds keep going on
            // their daemon threads and may complete their futures later.
            executor.awaitTermination(5L, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            // Re-asserts the interrupt for the caller. shutdown() has already been issued, so no
            // new requests are accepted either way.
            Thread.currentThread().interrupt();
        }
    }
}
