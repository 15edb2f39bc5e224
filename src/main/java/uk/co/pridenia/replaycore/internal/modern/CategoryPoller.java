/*
 * Keeps chat-trigger categories current by fetching a payload, parsing it with
 * ReplayCategoryParser and passing the result to TriggerTracker.updateCategories. Polling starts
 * only when scheduleInitial is called. Each poll then schedules the next one in a finally block,
 * so a failed poll does not end the loop. When a fetch, parse, update or cache step fails, a
 * message goes to errorSink and the categories from the last successful apply stay in use. close
 * sets the closed flag and shuts the scheduler down, which ends the rescheduling chain.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class CategoryPoller implements AutoCloseable {
    static final Duration REFRESH_INTERVAL = Duration.ofMinutes(1);
    /**
     * Each cycle adds 0 to 15,000 ms of random jitter, so the next poll starts 60,000 to 75,000 ms
     * after the previous poll finishes.
     */
    static final Duration RETRY_JITTER = Duration.ofSeconds(15);
    static final Duration MAX_INITIAL_DELAY = Duration.ofSeconds(5);

    private final Fetcher fetcher;
    private final TriggerTracker engine;
    private final Consumer<String> cacheSink;
    private final Consumer<String> loadedSink;
    private final Consumer<String> errorSink;
    private final ScheduledExecutorService scheduler;
    private volatile boolean closed;
    private volatile boolean loadedOnce;
    /**
     * Holds the last payload that was applied, so that parse warnings are reported only when the
     * payload text changes.
     */
    private String lastPayload;

    public CategoryPoller(
            Fetcher fetcher,
            TriggerTracker engine,
            Consumer<String> loadedSink,
            Consumer<String> errorSink) {
        this(fetcher, engine, null, loadedSink, errorSink);
    }

    public CategoryPoller(
            Fetcher fetcher,
            TriggerTracker engine,
            Consumer<String> cacheSink,
            Consumer<String> loadedSink,
            Consumer<String> errorSink) {
        // The default scheduler runs on one daemon thread, so it does not keep the JVM running.
        this(fetcher, engine, cacheSink, loadedSink, errorSink,
                Executors.newSingleThreadScheduledExecutor(runnable -> {
                    Thread thread = new Thread(runnable, "replaycore-category-poller");
                    thread.setDaemon(true);
                    return thread;
                }));
    }

    CategoryPoller(
            Fetcher fetcher,
            TriggerTracker engine,
            Consumer<String> loadedSink,
            Consumer<String> errorSink,
            ScheduledExecutorService scheduler) {
        this(fetcher, engine, null, loadedSink, errorSink, scheduler);
    }

    CategoryPoller(
            Fetcher fetcher,
            TriggerTracker engine,
            Consumer<String> cacheSink,
            Consumer<String> loadedSink,
            Consumer<String> errorSink,
            ScheduledExecutorService scheduler) {
        this.fetcher = Objects.requireNonNull(fetcher, "fetcher");
        this.engine = Objects.requireNonNull(engine, "engine");
        // A null sink becomes a no-op, so later code never has to check for null.
        this.cacheSink = cacheSink != null ? cacheSink : value -> { };
        this.loadedSink = loadedSink != null ? loadedSink : value -> { };
        this.errorSink = errorSink != null ? errorSink : value -> { };
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    }

    public void scheduleInitial() {
        // nextLong(bound) excludes the bound, so adding 1 makes the first delay range from 0 to
        // 5000 ms inclusive.
        long initialDelay = ThreadLocalRandom.current().nextLong(MAX_INITIAL_DELAY.toMillis() + 1);
        schedulePoll(initialDelay);
    }

    /**
     * Runs one refresh on the scheduler instead of the calling thread. If the executor is already
     * shut down, the RejectedExecutionException is swallowed.
     */
    public void refreshNow() {
        if (closed) {
            return;
        }
        try {
            scheduler.execute(() -> {
                if (closed) {
                    return;
                }
                try {
                    refresh();
                } catch (Throwable throwable) {
                    errorSink.accept("ReplayCore immediate chat-trigger category refresh failed unexpectedly ("
                            + throwable + "); keeping the last good configuration.");
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The poller is already closing.
        }
    }

    private void schedulePoll(long delayMillis) {
        // After close, the task running in its finally block stops here instead of scheduling on
        // the shut-down executor.
        if (closed) {
            return;
        }
        scheduler.schedule(() -> {
            try {
                refresh();
            } catch (Throwable throwable) {
                errorSink.accept("ReplayCore chat-trigger category poll failed unexpectedly ("
                        + throwable + "); keeping the last good configuration and retrying next cycle.");
            } finally {
                // This runs even after a Throwable, which keeps polling alive after unexpected
                // failures.
                long jitter = ThreadLocalRandom.current()
                        .nextLong(RETRY_JITTER.toMillis() + 1);
                schedulePoll(REFRESH_INTERVAL.toMillis() + jitter);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true only when a payload was fetched and applied. An interrupt restores the thread's
     * interrupt flag and returns false without sending a message to errorSink.
     */
    boolean refresh() {
        final String payload;
        try {
            payload = fetcher.fetch();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception ex) {
            errorSink.accept("ReplayCore could not refresh chat-trigger categories ("
                    + ex.getMessage() + "); keeping the last good configuration.");
            return false;
        }
        return applyCategories(payload, true);
    }

    /**
     * Applies a payload supplied by the caller in the same way as a fetched one, but never passes
     * it to cacheSink.
     */
    public boolean applyResponse(String payload) {
        return applyCategories(payload, false);
    }

    private boolean applyCategories(String payload, boolean cache) {
        final ReplayCategoryParser.ParseResult result;
        try {
            result = ReplayCategoryParser.parse(payload);
        } catch (IllegalArgumentException ex) {
            errorSink.accept("ReplayCore chat-trigger category response was malformed ("
                    + ex.getMessage() + "); keeping the last good configuration.");
            return false;
        }

        // The categories are applied before the warnings, lastPayload and the cache are touched,
        // so a failed update leaves all three unchanged.
        try {
            engine.updateCategories(result.categories());
        } catch (Throwable throwable) {
            errorSink.accept("ReplayCore could not apply refreshed chat-trigger categories ("
                    + throwable + "); keeping the last good configuration.");
            return false;
        }

        // Warnings are sent only when the payload differs from the last one applied. If the same
        // payload comes back every minute, its warnings appear once.
        if (!result.warnings().isEmpty() && !payload.equals(lastPayload)) {
            for (String warning : result.warnings()) {
                errorSink.accept(warning);
            }
        }
        lastPayload = payload;
        if (cache) {
            // A cache failure is reported but does not change the true result, because the
            // categories are already live.
            try {
                cacheSink.accept(payload);
            } catch (Throwable throwable) {
                errorSink.accept("ReplayCore could not cache refreshed chat-trigger categories ("
                        + throwable + "); the live configuration is still active.");
            }
        }

        // The load message is sent only on the first successful apply. For example, 1 gives "1
        // enabled category" and 3 gives "3 enabled categories".
        if (!loadedOnce) {
            loadedOnce = true;
            loadedSink.accept("ReplayCore chat-trigger categories loaded: "
                    + result.categories().size() + " enabled categor"
                    + (result.categories().size() == 1 ? "y" : "ies") + ".");
        }
        return true;
    }

    @Override
    public void close() {
        // The flag is set before shutdownNow, so a task that is interrupted or still running sees
        // it and does not reschedule itself.
        closed = true;
        scheduler.shutdownNow();
    }

    @FunctionalInterface
    public interface Fetcher {
        /**
         * If fetch throws InterruptedException, the poll ends quietly. Any other exception has its
         * message sent to errorSink.
         */
        String fetch() throws Exception;
    }
}
