/*
 * Turns player deaths into death-cam requests and streams entity-marker frames to a sink. onTick
 * feeds a RetentionWindow of recent timestamps, and requestDeathCam checks that window and then a
 * per-victim cooldown map before it optionally files a bookmark and registers a session to build
 * the watch command. start creates a MarkerLayer that publish feeds with headers and frames until
 * stop closes it. start, publish and stop share the instance lock, while onTick, requestDeathCam,
 * forget and isActive run without it.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;

public final class DeathCamService {
    /**
     * Immutable result of requestDeathCam; a failure carries only a reason, with an empty token
     * and url and expiresAt 0.
     */
    public static final class DeathCamOutcome {
        private final boolean accepted;
        private final String token;
        private final long expiresAt;
        private final String url;
        private final String reason;

        private DeathCamOutcome(boolean accepted, String token, long expiresAt, String url, String reason) {
            this.accepted = accepted;
            this.token = token;
            this.expiresAt = expiresAt;
            this.url = url;
            this.reason = reason;
        }

        static DeathCamOutcome success(String token, long expiresAt, String url) {
            return new DeathCamOutcome(true, token, expiresAt, url, "");
        }

        static DeathCamOutcome failure(String reason) {
            return new DeathCamOutcome(false, "", 0L, "", reason);
        }

        public boolean isAccepted() { return accepted; }
        public String getToken() { return token; }
        public long getExpiresAt() { return expiresAt; }
        public String getUrl() { return url; }
        public String getReason() { return reason; }
    }

    /**
     * publish re-queues the header after this many calls even when the replay id has not changed.
     */
    private static final int HEADER_INTERVAL = 200;
    /**
     * Fallback session expiry, counted from the death timestamp, used when no registrar is set.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    private final WebLinkSettings settings;
    private final RetentionWindow window;
    private final BookmarkFilter bookmarkFilter;
    /**
     * Maps a victim id to the millisecond time its cooldown ends; requestDeathCam replaces entries
     * atomically, and pruneCooldowns or forget remove them.
     */
    private final ConcurrentHashMap<UUID, Long> cooldowns = new ConcurrentHashMap<>();
    private final DeathCamSessionRegistrar sessionRegistrar;
    /**
     * Current frame pipeline, null while inactive; it is written only under the lock and read by
     * isActive without it.
     */
    private volatile MarkerLayer markerLayer;
    private volatile String lastReplayId;
    private volatile int centreX;
    private volatile int centreZ;
    private volatile int tickRate = 20;
    private volatile String recordingLane = "modern";
    /**
     * Counts publish calls since the last header; only publish touches it and that method holds
     * the lock, so it needs no volatile.
     */
    private int headerCounter;

    public DeathCamService(WebLinkSettings settings, BookmarkFilter filter, DeathCamSessionRegistrar sessionRegistrar) {
        this.settings = Objects.requireNonNull(settings, "settings");
        // The window is sized once here from before-death plus after-death plus 10 s, which is 45
        // s with the defaults.
        this.window = new RetentionWindow(settings.getWindowDuration());
        this.bookmarkFilter = Objects.requireNonNull(filter, "sink");
        // May be null, in which case requestDeathCam returns an empty token and url.
        this.sessionRegistrar = sessionRegistrar;
    }

    /**
     * Records only while enabled, so the history check in requestDeathCam fails until enough
     * enabled ticks have arrived.
     */
    public void onTick(long timestampMillis) {
        if (settings.isEnabled()) {
            window.record(timestampMillis);
        }
    }

    /**
     * Replaces any running pipeline: stop closes the old MarkerLayer first, and a null sink leaves
     * the service inactive. A blank lane falls back to modern and a non-positive tick rate to 20.
     * Clearing lastReplayId makes the next publish queue a header.
     */
    public synchronized void start(DeathCamFrameSink frameSink, int centreX, int centreZ, String lane, int tickRate, int queueCapacity, Consumer<String> errorReporter) {
        stop();
        if (frameSink == null) {
            return;
        }
        this.centreX = centreX;
        this.centreZ = centreZ;
        this.recordingLane = lane == null || lane.trim().isEmpty() ? "modern" : lane;
        this.tickRate = tickRate > 0 ? tickRate : 20;
        this.lastReplayId = null;
        this.markerLayer = new MarkerLayer(frameSink, queueCapacity, errorReporter);
    }

    public synchronized void publish(int tick, long timestamp, String replayId, List<MarkerLayer.MarkerEntry> entries) {
        MarkerLayer layer = this.markerLayer;
        // Nothing is queued while inactive or disabled, or for a blank replay id.
        if (layer == null || !settings.isEnabled() || replayId == null || replayId.trim().isEmpty()) {
            return;
        }
        // Example: after a header resets the counter to 0, calls 1 to 199 for the same replay
        // queue only frames, and the 200th queues a header first. A change of replay id forces a
        // header at once.
        headerCounter++;
        if (!replayId.equals(lastReplayId) || headerCounter >= HEADER_INTERVAL) {
            layer.offerHeader(settings.getTenantId(), replayId, tickRate, recordingLane, centreX, centreZ);
            lastReplayId = replayId;
            headerCounter = 0;
        }
        // A header queued above goes ahead of this frame in the same FIFO queue.
        layer.offerFrame(tick, timestamp, entries);
    }

    /**
     * A second call finds no layer and does nothing; close may block for about 2 s while it waits
     * for the worker thread.
     */
    public synchronized void stop() {
        MarkerLayer layer = this.markerLayer;
        if (layer != null) {
            layer.close();
            this.markerLayer = null;
            this.lastReplayId = null;
        }
    }

    public boolean isActive() {
        return markerLayer != null;
    }

    /**
     * Checks run in order: enabled, enough pre-death history, then the per-victim cooldown, and
     * each failed check returns a reason instead of throwing. The bookmark and session are created
     * only after the cooldown slot is claimed.
     */
    public DeathCamOutcome requestDeathCam(KillEvent death) throws IOException, InterruptedException {
        Objects.requireNonNull(death, "death");
        if (!settings.isEnabled()) {
            return DeathCamOutcome.failure("death-cam is disabled");
        }
        if (!window.hasHistory(death.getTimestampMillis(), settings.getBeforeDeath())) {
            return DeathCamOutcome.failure("not enough rolling pre-death history");
        }
        UUID key = death.getVictimId();
        long nextExpiry = death.getTimestampMillis() + settings.getCooldown().toMillis();
        AtomicBoolean accepted = new AtomicBoolean(false);
        // compute runs atomically per key, so two concurrent deaths of one victim cannot both
        // pass. Example with a 30 s cooldown: a death at 1000 stores 31000, a death at 20000 is
        // rejected, and a death at 31000 is accepted because the test is strictly less-than.
        cooldowns.compute(key, (ignored, current) -> {
            if (current != null && death.getTimestampMillis() < current) {
                return current;
            }
            accepted.set(true);
            return nextExpiry;
        });
        if (!accepted.get()) {
            return DeathCamOutcome.failure("death-cam cooldown is active");
        }
        String token = "";
        long expiresAt = death.getTimestampMillis() + ONE_DAY_MILLIS;
        String url = "";
        try {
            if (settings.isBookmarkEnabled()) {
                addBookmark(death);
            }
            if (sessionRegistrar != null) {
                DeathCamSessionRegistrar.DeathCamSession session = sessionRegistrar.register(death);
                token = session.getToken();
                expiresAt = session.getExpiresAt().toEpochMilli();
                url = ReplayCommands.buildCommand(settings, death.getReplayId(), session.getToken());
            }
        } catch (IOException | InterruptedException | RuntimeException ex) {
            // Rolls back the cooldown only if it still holds this call's expiry, so a newer value
            // set in the meantime survives; the exception is then rethrown.
            cooldowns.remove(key, nextExpiry);
            throw ex;
        }
        // Pruning runs only on success and takes this death's timestamp as the current time.
        pruneCooldowns(death.getTimestampMillis());
        return DeathCamOutcome.success(token, expiresAt, url);
    }

    /**
     * Drops the victim's cooldown, so their next death is accepted whatever its timing.
     */
    public void forget(UUID victimId) {
        if (victimId != null) {
            cooldowns.remove(victimId);
        }
    }

    /**
     * The two-argument remove deletes an entry only while its value is unchanged, so a cooldown
     * renewed during the scan is kept. Iterating a ConcurrentHashMap does not throw on concurrent
     * change.
     */
    private void pruneCooldowns(long nowMillis) {
        for (Map.Entry<UUID, Long> entry : cooldowns.entrySet()) {
            Long expiry = entry.getValue();
            if (expiry != null && expiry <= nowMillis) {
                cooldowns.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Builds a red deathcam bookmark whose properties give the before and after spans in ms, the
     * camera and chat modes, and the killer id when it is known, then passes it to
     * bookmarkFilter.matches.
     */
    private void addBookmark(KillEvent death) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("before_ms", Long.toString(settings.getBeforeDeath().toMillis()));
        properties.put("after_ms", Long.toString(settings.getAfterDeath().toMillis()));
        properties.put("camera", settings.getCameraMode());
        properties.put("chat", settings.getChatMode());
        if (death.getKillerId() != null) {
            properties.put("killer_uuid", death.getKillerId().toString());
        }
        bookmarkFilter.matches(new IntegrationBookmark(
                "deathcam",
                "death_cam",
                IntegrationBookmark.Severity.RED,
                death.getVictimId(),
                death.getVictimName(),
                death.getKillerName(),
                "Death-cam marker",
                properties));
    }

    /**
     * Number of timestamps the window holds right now, not its capacity.
     */
    public int retentionSize() {
        return window.size();
    }
}
