/*
 * Keeps a rolling record of wall-clock ticks, streams marker frames into a MarkerLayer session,
 * and decides whether a death-cam request is allowed. recordTime feeds the RetentionWindow. start
 * opens a session, recordEvent writes headers and frames into it, and stop closes it.
 * requestDeathCam checks that death-cam is enabled, then that enough history exists before the
 * death, then claims a per-victim cooldown before it emits an optional bookmark and issues a token
 * and watch command. Session methods synchronize on the recorder, while cooldown state lives in a
 * concurrent map shared by requestDeathCam, clearCooldown and pruning.
 */
package uk.co.pridenia.replaycore.recorder.modern.deathcam;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import uk.co.pridenia.replaycore.internal.modern.DeathCamFrameSink;
import uk.co.pridenia.replaycore.internal.modern.MarkerLayer;
import uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark;
import uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationEventSink;

/**
 * Death-cam coordinator: rolling pre-death buffer, post-death marker recording, cooldown, bookmarks, and token issuance.
 */
public final class DeathCamRecorder {
    private final DeathCamSettings settings;
    private final RetentionWindow window;
    private final IntegrationEventSink sink;
    private final TokenProvider tokenProvider;

    /**
     * Maps each victim id to the time until which further requests for that victim are refused,
     * which is the death timestamp plus the cooldown.
     */
    private final ConcurrentHashMap<UUID, Long> cooldowns = new ConcurrentHashMap<>();

    private volatile MarkerLayer session;
    private volatile String activeKey;
    private volatile int viewWidth;
    private volatile int viewHeight;
    private volatile int frameRate = 20;
    private volatile String mode = "modern";

    /**
     * Counts recordEvent calls since the last header; it is read and written only inside
     * synchronized methods.
     */
    private int repeatCount;

    private static final int MAX_REPEAT_COUNT = 200;

    public DeathCamRecorder(DeathCamSettings settings, IntegrationEventSink sink, TokenProvider tokenProvider) {
        this.settings = Objects.requireNonNull(settings, "settings");
        // The span comes from settings.getRetentionWindow, so with default settings the window
        // keeps 45 seconds of ticks.
        this.window = new RetentionWindow(settings.getRetentionWindow());
        this.sink = Objects.requireNonNull(sink, "sink");
        // May be null, in which case requestDeathCam returns an allowed result with an empty token
        // and an empty watch command.
        this.tokenProvider = tokenProvider;
    }

    /**
     * Ticks are dropped while death-cam is disabled, so after it is re-enabled, requests are
     * denied until enough new history builds up.
     */
    public void recordTime(long wallClockTimeMillis) {
        if (settings.isEnabled()) {
            window.record(wallClockTimeMillis);
        }
    }

    public synchronized void start(DeathCamFrameSink frameSink, int width, int height, String geometryMode, int frameRate, int capacity, Consumer<String> warnings) {
        // Closing any previous session first keeps at most one MarkerLayer open, and a null
        // frameSink leaves the recorder stopped.
        stop();
        if (frameSink == null) {
            return;
        }
        this.viewWidth = width;
        this.viewHeight = height;
        this.mode = geometryMode == null || geometryMode.trim().isEmpty() ? "modern" : geometryMode;
        this.frameRate = frameRate > 0 ? frameRate : 20;
        // Clearing the key forces the first recordEvent of the new session to emit a header.
        this.activeKey = null;
        this.session = new MarkerLayer(frameSink, capacity, warnings);
    }

    /**
     * Writes one frame, preceded by a header when the feature key differs from the previous one or
     * the counter reaches 200. Example: a new key emits a header on call 1 and resets the counter
     * to 0, calls 2 to 200 raise it to 199, and call 201 reaches 200 and emits the header again.
     * Nothing is written without a session, while disabled, or for a blank key.
     */
    public synchronized void recordEvent(int frameNumber, long wallClockTimeMillis, String featureKey, List<MarkerLayer.MarkerEntry> channels) {
        MarkerLayer s = session;
        if (s == null || !settings.isEnabled()) {
            return;
        }
        if (featureKey == null || featureKey.trim().isEmpty()) {
            return;
        }

        repeatCount++;
        if (!featureKey.equals(activeKey) || repeatCount >= MAX_REPEAT_COUNT) {
            s.offerHeader(settings.getTenantId(), featureKey, frameRate, mode, viewWidth, viewHeight);
            activeKey = featureKey;
            repeatCount = 0;
        }

        s.offerFrame(frameNumber, wallClockTimeMillis, channels);
    }

    /**
     * Calling this when already stopped does nothing, so start can call it unconditionally.
     */
    public synchronized void stop() {
        MarkerLayer s = session;
        if (s != null) {
            s.close();
            session = null;
            activeKey = null;
        }
    }

    public boolean isActive() {
        return session != null;
    }

    /**
     * The cheap denials run before the cooldown is claimed, so a request refused for being
     * disabled or lacking history never starts a cooldown.
     */
    public DeathCamResult requestDeathCam(DeathRecord death) throws IOException, InterruptedException {
        Objects.requireNonNull(death, "death");
        if (!settings.isEnabled()) {
            return DeathCamResult.denied("death-cam is disabled");
        }
        // Example: with a 30 s pre-death duration and a death at t=100000, the oldest retained
        // tick must be at or before t=70000.
        if (!window.hasHistoryOlderThan(death.getTimestampMillis(), settings.getDurationBeforeDeath())) {
            return DeathCamResult.denied("not enough rolling pre-death history");
        }

        UUID victim = death.getVictimId();
        // Example: a death at t=1000 with a 30 s cooldown gives 31000.
        long cooldownUntil = death.getTimestampMillis() + settings.getCooldownPerPlayer().toMillis();
        AtomicBoolean accepted = new AtomicBoolean(false);
        // compute runs atomically per victim. With a stored 31000, a death at t=20000 keeps the
        // old value and is denied, while a death at t=31000 or later replaces it. The flag carries
        // the decision out of the lambda.
        cooldowns.compute(victim, (ignored, current) -> {
            if (current != null && death.getTimestampMillis() < current) {
                return current;
            }
            accepted.set(true);
            return cooldownUntil;
        });
        if (!accepted.get()) {
            return DeathCamResult.denied("death-cam cooldown is active");
        }

        String token = "";
        // Without a token provider, the reported expiry defaults to one day (86,400,000 ms) after
        // the death.
        long expiresAtMillis = death.getTimestampMillis() + 86_400_000L;
        String watchCommand = "";

        try {
            if (settings.isBookmarkAuto()) {
                emitDeathBookmark(death);
            }

            if (tokenProvider != null) {
                TokenProvider.IssuedToken issued = tokenProvider.issueToken(death);
                token = issued.getToken();
                // IssuedToken maps a null expiry to the epoch, so this can be 0.
                expiresAtMillis = issued.getExpiresAt().toEpochMilli();
                watchCommand = WatchCommandBuilder.buildWatchCommand(settings, death.getReplayId(), issued.getToken());
            }
        } catch (IOException | InterruptedException | RuntimeException ex) {
            // The two-argument remove undoes only this request's own claim, leaving any value
            // another request stored in the meantime. The exception is rethrown so the caller sees
            // the failure, and the victim can retry at once.
            cooldowns.remove(victim, cooldownUntil);
            throw ex;
        }

        // Uses the death time as "now" and removes expired entries, so the map holds only
        // cooldowns that might still apply.
        pruneCooldowns(death.getTimestampMillis());

        return DeathCamResult.allowed(token, expiresAtMillis, watchCommand);
    }

    public void clearCooldown(UUID victim) {
        if (victim != null) {
            cooldowns.remove(victim);
        }
    }

    /**
     * Removing by key and value skips any entry that another thread has updated since it was read.
     */
    private void pruneCooldowns(long nowMillis) {
        for (Map.Entry<UUID, Long> entry : cooldowns.entrySet()) {
            if (entry.getValue() <= nowMillis) {
                cooldowns.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The metadata keeps insertion order, and killer_uuid is added only when the death has a
     * killer id.
     */
    private void emitDeathBookmark(DeathRecord death) {
        Map<String, String> metadata = new LinkedHashMap<>();
        metadata.put("before_ms", Long.toString(settings.getDurationBeforeDeath().toMillis()));
        metadata.put("after_ms", Long.toString(settings.getDurationAfterDeath().toMillis()));
        metadata.put("camera", settings.getCameraDefault());
        metadata.put("chat", settings.getChatReplayMode());
        if (death.getKillerId() != null) {
            metadata.put("killer_uuid", death.getKillerId().toString());
        }
        sink.emitBookmark(new IntegrationBookmark(
            "deathcam",
            "death_cam",
            IntegrationBookmark.Severity.RED,
            death.getVictimId(),
            death.getVictimName(),
            death.getKillerName(),
            "Death-cam marker",
            metadata));
    }

    /**
     * Reports the number of retained ticks, not marker frames.
     */
    public int getBufferedCount() {
        return window.size();
    }

    /**
     * A denied result carries an empty token and command and a zero expiry, and an allowed result
     * carries an empty reason.
     */
    public static final class DeathCamResult {
        private final boolean allowed;
        private final String token;
        private final long expiresAtMillis;
        private final String watchCommand;
        private final String reason;

        public DeathCamResult(boolean allowed, String token, long expiresAtMillis, String watchCommand, String reason) {
            this.allowed = allowed;
            this.token = token;
            this.expiresAtMillis = expiresAtMillis;
            this.watchCommand = watchCommand;
            this.reason = reason;
        }

        public boolean isAllowed() {
            return allowed;
        }

        public String getToken() {
            return token;
        }

        public long getExpiresAtMillis() {
            return expiresAtMillis;
        }

        public String getWatchCommand() {
            return watchCommand;
        }

        public String getReason() {
            return reason;
        }

        static DeathCamResult allowed(String token, long expiresAtMillis, String watchCommand) {
            return new DeathCamResult(true, token, expiresAtMillis, watchCommand, "");
        }

        static DeathCamResult denied(String reason) {
            return new DeathCamResult(false, "", 0L, "", reason);
        }
    }
}
