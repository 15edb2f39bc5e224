package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Refreshes the {@link CaptureGate} from the cloud {@code capture-config} service on one daemon
 * thread: 60 s polls with 0-15 s of jitter, so many servers do not poll in lockstep. Any fetch,
 * parse or apply failure keeps the last good configuration; {@link #close()} stops polling.
 */
public final class CaptureConfigRefresher implements AutoCloseable {
    static final long POLL_INTERVAL_MS = 60_000L;
    static final long POLL_JITTER_MS = 15_000L;
    static final long INITIAL_DELAY_MS = 5_000L;

    private final CategoryPoller.Fetcher fetcher;
    private final CaptureGate gate;
    private final Consumer<CaptureConfig> onApplied;
    private final Consumer<String> onCached;
    private final Consumer<String> onLoaded;
    private final Consumer<String> onError;
    private final ScheduledExecutorService scheduler;
    private volatile boolean closed;
    private volatile boolean loadAnnounced;

    /**
     * @param onApplied called with each accepted configuration just before it is published
     * @param onCached  called with the exact polled response body once it has been applied
     * @param onLoaded  called once, for the first applied configuration
     * @param onError   called for failures; polling continues
     */
    public CaptureConfigRefresher(CategoryPoller.Fetcher fetcher,
                                  CaptureGate gate,
                                  Consumer<CaptureConfig> onApplied,
                                  Consumer<String> onCached,
                                  Consumer<String> onLoaded,
                                  Consumer<String> onError) {
        this.fetcher = Objects.requireNonNull(fetcher, "fetcher");
        this.gate = Objects.requireNonNull(gate, "gate");
        // Null callbacks become no-ops, so no later call site needs a null check.
        this.onApplied = onApplied == null ? config -> { } : onApplied;
        this.onCached = onCached == null ? value -> { } : onCached;
        this.onLoaded = onLoaded == null ? value -> { } : onLoaded;
        this.onError = onError == null ? value -> { } : onError;
        this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "replaycore-capture-config-refresher");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Starts the jittered background schedule after a random delay of at most 5 s. */
    public void refresh() {
        scheduleNext(ThreadLocalRandom.current().nextLong(INITIAL_DELAY_MS + 1));
    }

    /** Schedules an immediate fetch on the refresher thread; a no-op once closed. */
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
                    fetchAndApply();
                } catch (Throwable t) { // deliberately broad
                    onError.accept("ReplayCore immediate capture-control refresh failed unexpectedly ("
                            + t + "); keeping the last good configuration.");
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Shut down between the check and the submit.
        }
    }

    private void scheduleNext(long delayMs) {
        if (closed) {
            return;
        }
        try {
            scheduler.schedule(() -> {
                try {
                    fetchAndApply();
                } catch (Throwable t) { // deliberately broad: one failure must not stop polling
                    onError.accept("ReplayCore capture-control poll failed unexpectedly ("
                            + t + "); keeping the last good configuration and retrying next cycle.");
                } finally {
                    scheduleNext(POLL_INTERVAL_MS + ThreadLocalRandom.current().nextLong(POLL_JITTER_MS + 1));
                }
            }, delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // Closed meanwhile.
        }
    }

    /** Fetches once and applies the result; only polled bodies reach the cache callback. */
    boolean fetchAndApply() {
        final String body;
        try {
            body = fetcher.fetch();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; close() interrupts a fetch in progress.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            onError.accept("ReplayCore could not refresh capture controls ("
                    + e.getMessage() + "); keeping the last good configuration.");
            return false;
        }
        return applyBody(body, true);
    }

    /**
     * Applies a cached or pushed response body through the same parse and apply path as a polled
     * one, without passing it to the cache callback.
     *
     * @return true when the configuration was parsed and published
     */
    public boolean applyResponse(String body) {
        return applyBody(body, false);
    }

    private boolean applyBody(String body, boolean cache) {
        final CaptureConfig config;
        try {
            config = parse(body);
        } catch (IOException e) {
            onError.accept("ReplayCore capture-config response was malformed ("
                    + e.getMessage() + "); keeping the last good configuration.");
            return false;
        }
        final boolean applied;
        try {
            applied = gate.update(config, onApplied);
        } catch (Throwable t) {
            onError.accept("ReplayCore could not apply refreshed capture controls ("
                    + t + "); keeping the last good configuration.");
            return false;
        }
        // A locked gate (managed authority) drops the response silently.
        if (!applied) {
            return false;
        }
        if (cache) {
            try {
                onCached.accept(body);
            } catch (Throwable t) {
                onError.accept("ReplayCore could not cache refreshed capture controls ("
                        + t + "); the live configuration is still active.");
            }
        }
        final boolean announce;
        synchronized (this) {
            announce = !loadAnnounced;
            loadAnnounced = true;
        }
        if (announce) {
            onLoaded.accept("ReplayCore capture controls loaded: " + config + ".");
        }
        return true;
    }

    /**
     * Reads the response object. A missing field, or one of the wrong type, takes its default
     * (see {@link CaptureConfig#getDefault()}); a body that is not a JSON object is refused.
     */
    static CaptureConfig parse(String body) throws IOException {
        final Object root = JsonCodec.parse(body);
        if (!(root instanceof Map)) {
            throw new IOException("capture-config response is not a JSON object");
        }
        final Map<?, ?> map = (Map<?, ?>) root;
        final CaptureConfig defaults = CaptureConfig.getDefault();
        final Object window = map.get("eventTriggerWindowSeconds");
        final Object mode = map.get("captureMode");
        return new CaptureConfig(
                flag(map.get("recordingEnabled"), defaults.isRecordingEnabled()),
                flag(map.get("combatHdEnabled"), defaults.isCombatHdEnabled()),
                mode instanceof String ? (String) mode : defaults.getCaptureMode(),
                // Clamped to 0..Integer.MAX_VALUE first; CaptureConfig then clamps to its range.
                window instanceof Long
                        ? (int) Math.min(Math.max((Long) window, 0L), Integer.MAX_VALUE)
                        : defaults.getEventTriggerWindowSeconds(),
                flag(map.get("exemptEnabled"), defaults.isExemptEnabled()));
    }

    private static boolean flag(Object value, boolean fallback) {
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    @Override
    public void close() {
        // Set before shutdownNow so queued tasks and later refreshNow calls see it.
        closed = true;
        scheduler.shutdownNow();
    }
}
