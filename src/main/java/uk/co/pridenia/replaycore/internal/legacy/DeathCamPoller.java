/*
 * Runs a self-rescheduling poll loop on a single daemon thread: start() queues the first run, and
 * each run calls poll() and then queues the next from a finally block. poll() fetches a body,
 * overlays it on the current settings through the static apply(), and publishes only a changed
 * result. The volatile current, closed and failing fields are shared between that thread and
 * close(). close() sets closed, so nothing is published or rescheduled afterwards, and then shuts
 * the thread down.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Refreshes the death-cam settings from the panel on one daemon thread: a first poll within 5 s of
 * {@link #start()}, then every 60 s plus up to 15 s of jitter. The panel answers with a JSON object
 * whose fields override the local settings:
 * {@code enabled, before_seconds, after_seconds, camera_mode, show_killer_hud, show_victim_hud,
 * chat_replay_mode, cooldown_seconds}; absent fields keep their local value. A changed result is
 * handed to the update callback; a failed poll keeps the current settings.
 */
public final class DeathCamPoller implements AutoCloseable {
    /**
     * The next run is queued only after the previous one ends, so runs are 60 to 75 s apart
     * counted from the end of each poll, and polls never overlap.
     */
    static final long POLL_INTERVAL_MS = 60_000L;
    static final long POLL_JITTER_MS = 15_000L;
    static final long INITIAL_DELAY_MS = 5_000L;

    /** Fetches one raw death-cam settings body. */
    public interface SettingsFetcher {
        String fetch() throws Exception;
    }

    private final SettingsFetcher fetcher;
    private final Consumer<DeathCamSettings> onUpdate;
    private final Consumer<String> onInfo;
    private final Consumer<String> onWarning;
    private final ScheduledExecutorService scheduler;
    /**
     * The base for the next overlay, so a field the panel omits keeps its last value, which may be
     * an earlier panel value rather than the local one.
     */
    private volatile DeathCamSettings current;
    private volatile boolean closed;
    /** Only the first failure of a run of failures is reported. */
    private volatile boolean failing;

    public DeathCamPoller(SettingsFetcher fetcher, DeathCamSettings initial, Consumer<DeathCamSettings> onUpdate,
                          Consumer<String> onInfo, Consumer<String> onWarning) {
        this.fetcher = Objects.requireNonNull(fetcher, "fetcher");
        this.current = Objects.requireNonNull(initial, "initial");
        this.onUpdate = Objects.requireNonNull(onUpdate, "onUpdate");
        this.onInfo = onInfo == null ? message -> { } : onInfo;
        this.onWarning = onWarning == null ? message -> { } : onWarning;
        // One thread means fetches run one at a time and only this thread writes current after
        // construction; as a daemon it does not keep the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "replaycore-deathcam-poller");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void start() {
        // nextLong(5001) yields 0 to 5000 ms inclusive.
        schedule(ThreadLocalRandom.current().nextLong(INITIAL_DELAY_MS + 1));
    }

    private void schedule(long delayMs) {
        if (closed) {
            return;
        }
        scheduler.schedule(() -> {
            try {
                poll();
            } finally {
                // Reschedules even when poll() throws, for example from the update callback, so
                // one bad run does not end the loop.
                schedule(POLL_INTERVAL_MS + ThreadLocalRandom.current().nextLong(POLL_JITTER_MS + 1));
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    /** One fetch; a changed result is published. */
    void poll() {
        final DeathCamSettings next;
        try {
            next = apply(current, fetcher.fetch());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return;
        } catch (Exception failure) {
            // The first failure warns and later ones stay quiet until a successful fetch clears
            // failing.
            if (!failing) {
                failing = true;
                onWarning.accept("ReplayCore could not refresh death-cam settings from the panel ("
                        + failure.getMessage() + "); keeping the current settings.");
            }
            return;
        }
        failing = false;
        // A result that arrives after close() is dropped, and an equal result publishes nothing.
        if (closed || next.equals(current)) {
            return;
        }
        // Stored before the callbacks run, so the next poll overlays on it even if a callback
        // throws.
        current = next;
        onInfo.accept("ReplayCore death-cam settings updated from the panel.");
        onUpdate.accept(next);
    }

    /** Overlays the panel body on the given settings; the local-only fields are kept. */
    static DeathCamSettings apply(DeathCamSettings base, String body) throws IOException {
        final Object parsed = JsonCodec.parse(body);
        // A body that parses to anything but an object, such as an array, fails the poll.
        if (!(parsed instanceof Map)) {
            throw new IOException("death-cam settings are not an object");
        }
        final Map<?, ?> panel = (Map<?, ?>) parsed;
        try {
            // The bookmark flag, replay mode, host, secret, routes, command name and the three
            // overrides always come from base; an IllegalArgumentException from construction is
            // rethrown as IOException, so poll() treats it as a failed fetch.
            return new DeathCamSettings(
                    bool(panel, "enabled", base.isEnabled()),
                    seconds(panel, "before_seconds", base.getDurationBeforeDeath()),
                    seconds(panel, "after_seconds", base.getDurationAfterDeath()),
                    text(panel, "camera_mode", base.getCameraStyle()),
                    base.isBookmarkEnabled(),
                    bool(panel, "show_killer_hud", base.isAutoRecord()),
                    bool(panel, "show_victim_hud", base.isIncludeSpectator()),
                    text(panel, "chat_replay_mode", base.getChatMode()),
                    seconds(panel, "cooldown_seconds", base.getCooldownPerPlayer()),
                    base.getReplayMode(),
                    base.getReplayHostUri(),
                    base.getSharedSecret(),
                    base.getDefaultRoute(),
                    base.getPreviousRoute(),
                    base.getCommandName())
                    .withOverrides(base.getUrlTemplate(), base.getCameraMode(), base.isSkipWeb());
        } catch (IllegalArgumentException invalid) {
            throw new IOException("death-cam settings are invalid: " + invalid.getMessage());
        }
    }

    private static boolean bool(Map<?, ?> panel, String key, boolean fallback) throws IOException {
        final Object value = panel.get(key);
        // An absent key, or one mapped to null, keeps the fallback.
        if (value == null) return fallback;
        if (!(value instanceof Boolean)) throw new IOException(key + " must be a boolean");
        return (Boolean) value;
    }

    private static Duration seconds(Map<?, ?> panel, String key, Duration fallback) throws IOException {
        final Object value = panel.get(key);
        if (value == null) return fallback;
        // Only a non-negative Long is accepted: 10 becomes 10 s, while -1, 2.5 or "10" fails the
        // whole poll.
        if (!(value instanceof Long) || (Long) value < 0L) throw new IOException(key + " must be a whole number of seconds");
        return Duration.ofSeconds((Long) value);
    }

    private static String text(Map<?, ?> panel, String key, String fallback) throws IOException {
        final Object value = panel.get(key);
        if (value == null) return fallback;
        if (!(value instanceof String)) throw new IOException(key + " must be text");
        return (String) value;
    }

    @Override
    public void close() {
        // Set first, so a poll already running publishes nothing; shutdownNow() drops the queued
        // run and interrupts a fetch in progress.
        closed = true;
        scheduler.shutdownNow();
    }
}
