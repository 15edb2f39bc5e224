package uk.co.pridenia.replaycore.recorder.modern.deathcam;

import java.io.IOException;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Refreshes the death-cam settings from the panel on one daemon thread: a first poll within 5 s of
 * {@link #start()}, then every 60 s plus up to 15 s of jitter. The panel answers with a JSON object
 * whose fields override the local settings:
 * {@code enabled, before_seconds, after_seconds, camera_mode, show_killer_hud, show_victim_hud,
 * chat_replay_mode, cooldown_seconds}; absent fields keep their local value. A changed result is
 * handed to the update callback; a failed poll keeps the current settings.
 */
public final class DeathCamPoller implements AutoCloseable {
    static final long POLL_INTERVAL_MS = 60_000L;
    static final long POLL_JITTER_MS = 15_000L;
    static final long INITIAL_DELAY_MS = 5_000L;

    /** Fetches one raw death-cam settings body. */
    @FunctionalInterface
    public interface SettingsFetcher {
        String fetch() throws Exception;
    }

    private final SettingsFetcher fetcher;
    private final Consumer<DeathCamSettings> onUpdate;
    private final Consumer<String> onInfo;
    private final Consumer<String> onWarning;
    private final ScheduledExecutorService scheduler;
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
        // A daemon thread, so a poller that is never closed does not keep the JVM running.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            final Thread thread = new Thread(runnable, "replaycore-deathcam-poller");
            thread.setDaemon(true);
            return thread;
        });
    }

    public void start() {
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
            if (!failing) {
                failing = true;
                onWarning.accept("ReplayCore could not refresh death-cam settings from the panel ("
                        + failure.getMessage() + "); keeping the current settings.");
            }
            return;
        }
        failing = false;
        if (closed || next.equals(current)) {
            return;
        }
        current = next;
        onInfo.accept("ReplayCore death-cam settings updated from the panel.");
        onUpdate.accept(next);
    }

    /** Overlays the panel body on the given settings; the local-only fields are kept. */
    static DeathCamSettings apply(DeathCamSettings base, String body) throws IOException {
        if (body == null || !body.trim().startsWith("{") || !body.trim().endsWith("}")) {
            throw new IOException("death-cam settings are not an object");
        }
        try {
            return new DeathCamSettings(
                    bool(body, "enabled", base.isEnabled()),
                    seconds(body, "before_seconds", base.getDurationBeforeDeath()),
                    seconds(body, "after_seconds", base.getDurationAfterDeath()),
                    text(body, "camera_mode", base.getCameraDefault()),
                    base.isBookmarkAuto(),
                    bool(body, "show_killer_hud", base.isShowKillerHud()),
                    bool(body, "show_victim_hud", base.isShowVictimHud()),
                    text(body, "chat_replay_mode", base.getChatReplayMode()),
                    seconds(body, "cooldown_seconds", base.getCooldownPerPlayer()),
                    base.getReturnServer(),
                    base.getReplayHostApiBaseUri(),
                    base.getSharedSecret(),
                    base.getTenantId(),
                    base.getOriginServer(),
                    base.getWatchCommand())
                    .withWebLink(base.getWebViewerUrl(), base.getWebLinkMode(), base.isProxyHandoff());
        } catch (IllegalArgumentException invalid) {
            throw new IOException("death-cam settings are invalid: " + invalid.getMessage());
        }
    }

    /** The raw value after {@code "key":}, or null when the key is absent. */
    private static String rawValue(String body, String key) {
        final Matcher matcher = Pattern.compile("\"" + Pattern.quote(key)
                + "\"\\s*:\\s*(\"[^\"\\\\]*\"|[^,}\\s]+)").matcher(body);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static boolean bool(String body, String key, boolean fallback) throws IOException {
        final String value = rawValue(body, key);
        if (value == null || "null".equals(value)) return fallback;
        if (!"true".equals(value) && !"false".equals(value)) throw new IOException(key + " must be a boolean");
        return Boolean.parseBoolean(value);
    }

    private static Duration seconds(String body, String key, Duration fallback) throws IOException {
        final String value = rawValue(body, key);
        if (value == null || "null".equals(value)) return fallback;
        if (!value.matches("\\d{1,9}")) throw new IOException(key + " must be a whole number of seconds");
        return Duration.ofSeconds(Long.parseLong(value));
    }

    private static String text(String body, String key, String fallback) throws IOException {
        final String value = rawValue(body, key);
        if (value == null || "null".equals(value)) return fallback;
        if (!value.startsWith("\"")) throw new IOException(key + " must be text");
        return value.substring(1, value.length() - 1);
    }

    @Override
    public void close() {
        closed = true;
        scheduler.shutdownNow();
    }
}
