package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Periodically refreshes {@link CaptureControls} from the backend
 * {@code capture-config} service without blocking the caller: polling runs
 * on a single daemon thread.
 *
 * <p>Design:
 * <ul>
 *   <li><b>Sparse polling</b> - 60 s base interval with 0-15 s of
 *       jitter, so many instances do not poll in lockstep.</li>
 *   <li><b>Last-good retention</b> - any fetch, parse or apply failure keeps
 *       the previously applied configuration.</li>
 *   <li><b>Forced refresh</b> - {@link #refreshNow()} submits an immediate
 *       fetch; the jittered schedule continues independently.</li>
 * </ul>
 *
 * <p>{@link #close()} stops polling.
 */
public final class CaptureConfigPoller implements AutoCloseable {
    /** Base interval between polls. */
    static final long POLL_INTERVAL_MS = 60_000L;
    /** Maximum jitter added to the base interval (uniform 0-15 s). */
    static final long POLL_JITTER_MS = 15_000L;
    /** Maximum random delay before the first scheduled poll after start(). */
    static final long INITIAL_DELAY_MS = 5_000L;

    /** Fetches one raw capture-config response body. */
    public interface ConfigFetcher {
        /**
         * Exceptions are reported through onError. InterruptedException is handled apart: the
         * interrupt flag is restored and nothing is reported.
         */
        String fetch() throws Exception;
    }

    private final ConfigFetcher fetcher;
    private final CaptureControls controls;
    private final Consumer<CaptureConfig> onApplied;
    private final Consumer<String> onCached;
    private final Consumer<String> onLoaded;
    private final Consumer<String> onError;
    private final ScheduledExecutorService scheduler;
    /**
     * volatile, so a close() on another thread is seen by queued tasks and by refreshNow.
     */
    private volatile boolean closed;
    private volatile boolean loadAnnounced;

    public CaptureConfigPoller(ConfigFetcher fetcher,
                               CaptureControls controls,
                               Consumer<String> onLoaded,
                               Consumer<String> onError) {
        this(fetcher, controls, null, null, onLoaded, onError);
    }

    public CaptureConfigPoller(ConfigFetcher fetcher,
                               CaptureControls controls,
                               Consumer<CaptureConfig> onApplied,
                               Consumer<String> onLoaded,
                               Consumer<String> onError) {
        this(fetcher, controls, onApplied, null, onLoaded, onError);
    }

    /**
     * @param onApplied called with each accepted configuration just before it is published
     * @param onCached  called with the exact polled response body once it has been applied
     * @param onLoaded  called once, for the first successfully applied configuration
     * @param onError   called for failures; polling continues
     */
    public CaptureConfigPoller(ConfigFetcher fetcher,
                               CaptureControls controls,
                               Consumer<CaptureConfig> onApplied,
                               Consumer<String> onCached,
                               Consumer<String> onLoaded,
                               Consumer<String> onError) {
        // Daemon thread, so polling never keeps the JVM alive. The single thread runs scheduled
        // polls and refreshNow fetches one at a time.
        this(fetcher, controls, onApplied, onCached, onLoaded, onError, Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "replaycore-capture-config-poller");
            thread.setDaemon(true);
            return thread;
        }));
    }

    CaptureConfigPoller(ConfigFetcher fetcher,
                        CaptureControls controls,
                        Consumer<CaptureConfig> onApplied,
                        Consumer<String> onCached,
                        Consumer<String> onLoaded,
                        Consumer<String> onError,
                        ScheduledExecutorService scheduler) {
        this.fetcher = Objects.requireNonNull(fetcher, "fetcher");
        this.controls = Objects.requireNonNull(controls, "controls");
        // null callbacks become no-ops, so no later call site needs a null check.
        this.onApplied = onApplied == null ? config -> { } : onApplied;
        this.onCached = onCached == null ? value -> { } : onCached;
        this.onLoaded = onLoaded == null ? value -> { } : onLoaded;
        this.onError = onError == null ? value -> { } : onError;
        this.scheduler = Objects.requireNonNull(scheduler, "scheduler");
    }

    /**
     * Starts the jittered background schedule after a random initial delay
     * of at most {@link #INITIAL_DELAY_MS}.
     */
    public void start() {
        // nextLong(5001) gives 0-5000 ms inclusive.
        scheduleNext(ThreadLocalRandom.current().nextLong(INITIAL_DELAY_MS + 1));
    }

    /**
     * Schedules an immediate fetch (runs as soon as the poller thread
     * frees); a no-op once closed. Safe from any thread.
     */
    public void refreshNow() {
        if (this.closed) {
            return;
        }
        try {
            // Runs on the poller's only thread, so it never overlaps a scheduled poll. The second
            // closed check covers close() between submit and run.
            this.scheduler.execute(() -> {
                if (this.closed) {
                    return;
                }
                try {
                    this.fetchAndApply();
                } catch (Throwable t) { // deliberately broad
                    this.onError.accept("ReplayCore immediate capture-control refresh failed unexpectedly ("
                            + t + "); keeping the last good configuration.");
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Scheduler shut down between the check and the submit.
        }
    }

    private void scheduleNext(long delayMs) {
        if (this.closed) {
            return;
        }
        // Each run schedules the next one, so the 60-75 s delay counts from the end of the
        // previous fetch, not from fixed ticks.
        this.scheduler.schedule(() -> {
            try {
                this.fetchAndApply();
            } catch (Throwable t) { // deliberately broad: one failure must not stop polling
                this.onError.accept("ReplayCore capture-control poll failed unexpectedly ("
                        + t + "); keeping the last good configuration and retrying next cycle.");
            } finally {
                // In finally, so a failed poll still schedules the next one. After close(),
                // scheduleNext returns without scheduling.
                scheduleNext(POLL_INTERVAL_MS + ThreadLocalRandom.current().nextLong(POLL_JITTER_MS + 1));
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Fetches once and applies the result. Errors keep the last good
     * configuration.
     *
     * @return true when a new configuration was parsed and applied
     */
    boolean fetchAndApply() {
        final String body;
        try {
            body = this.fetcher.fetch();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the executor; this case is not reported as an error.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            this.onError.accept("ReplayCore could not refresh capture controls ("
                    + e.getMessage() + "); keeping the last good configuration.");
            return false;
        }
        // Only polled bodies go to the cache callback; pushed bodies (applyResponse) do not.
        return applyFetchedResponse(body, true);
    }

    /**
     * Applies a pushed capture-config response body through the same parse
     * and apply pipeline as a polled response, without passing it to the
     * cache callback. On malformed input the last good configuration is kept
     * and the error callback is notified.
     *
     * @param body the raw JSON object body
     * @return true when a new configuration was parsed and applied
     */
    public boolean applyResponse(String body) {
        return applyFetchedResponse(body, false);
    }

    private boolean applyFetchedResponse(String body, boolean cacheApplied) {
        final CaptureConfig config;
        try {
            config = CaptureConfigParser.parse(body);
        } catch (IllegalArgumentException e) {
            this.onError.accept("ReplayCore capture-config response was malformed ("
                    + e.getMessage() + "); keeping the last good configuration.");
            return false;
        }

        final boolean applied;
        try {
            // onApplied runs inside the controls' lock before publication. If it throws, nothing
            // is published and the previous configuration stays.
            applied = this.controls.updateConfig(config, this.onApplied);
        } catch (Throwable t) {
            this.onError.accept("ReplayCore could not apply refreshed capture controls ("
                    + t + "); keeping the last good configuration.");
            return false;
        }

        // false means the controls are locked or config was null. The response is then dropped
        // silently, with no error report.
        if (!applied) {
            return false;
        }

        // Only bodies that were actually published are cached. A cache failure does not undo the
        // live configuration.
        if (cacheApplied) {
            try {
                this.onCached.accept(body);
            } catch (Throwable t) {
                this.onError.accept("ReplayCore could not cache refreshed capture controls ("
                        + t + "); the live configuration is still active.");
            }
        }

        // Announced once, for the first applied configuration, whether it came from a poll or a
        // push.
        final boolean announce;
        synchronized (this) {
            announce = !this.loadAnnounced;
            this.loadAnnounced = true;
        }
        if (announce) {
            this.onLoaded.accept("ReplayCore capture controls loaded: " + config + ".");
        }
        return true;
    }

    @Override
    public void close() {
        // Set before shutdownNow so queued tasks and later refreshNow calls see it. shutdownNow
        // also interrupts a fetch in progress.
        this.closed = true;
        this.scheduler.shutdownNow();
    }
}
