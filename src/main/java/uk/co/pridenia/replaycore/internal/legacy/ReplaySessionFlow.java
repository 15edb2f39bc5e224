/*
 * Coordinates one death-cam session: recordTick fills a rolling history of tick times, start and
 * stop own a Markers feed that recordFrame sends headers and entity frames through, and
 * requestDeathCam decides whether a death can be offered as a replay. A request needs death-cam to
 * be enabled, enough history before the death and no active per-victim cooldown; it then emits a
 * bookmark and asks the replay provider for a token and command. The cooldown is reserved
 * atomically before any work and released again if that work throws. The tick, start, pushFrame,
 * isFeedActive and shutdown methods only forward to their counterparts.
 */
package uk.co.pridenia.replaycore.internal.legacy;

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

public final class ReplaySessionFlow {

    /**
     * A header is sent again every 200 frames, and whenever the replay id changes, so a consumer
     * that joins late still receives one.
     */
    private static final int HEADER_REFRESH_PUSHES = 200;
    /**
     * Expiry used when there is no replay provider: 24 hours after the death.
     */
    private static final long ONE_DAY_MILLIS = 86_400_000L;

    private final DeathCamSettings settings;
    private final HistoryWindow history;
    private final BookmarkFilter bookmarkSink;
    private final ReplayProvider replayProvider;
    /**
     * Maps each victim to the epoch millisecond at which their cooldown ends.
     */
    private final ConcurrentHashMap<UUID, Long> cooldowns = new ConcurrentHashMap<UUID, Long>();
    private volatile Markers feed;
    private volatile String lastReplayId;
    private volatile int centreX;
    private volatile int centreZ;
    private volatile int tickRate = 20;
    private volatile String recordingLane = "modern";
    /**
     * Not volatile and changed outside any lock, so it assumes frames are pushed from one thread.
     */
    private int pushesSinceHeader;

    public ReplaySessionFlow(DeathCamSettings settings, BookmarkFilter bookmarkSink, ReplayProvider replayProvider) {
        this.settings = Objects.requireNonNull(settings, "settings");
        // The history is sized for the full retention of before plus after plus 10 seconds; that
        // value is always positive, which HistoryWindow requires.
        this.history = new HistoryWindow(settings.getRetention());
        this.bookmarkSink = Objects.requireNonNull(bookmarkSink, "sink");
        this.replayProvider = replayProvider;
    }

    /**
     * Ticks are ignored while death-cam is disabled, so after enabling it a request needs a full
     * window of fresh ticks.
     */
    public void recordTick(long timestampMillis) {
        if (settings.isEnabled()) {
            history.record(timestampMillis);
        }
    }

    /**
     * Any running feed is closed first, so start can be called again to restart with new
     * parameters; a null sink leaves the flow stopped.
     */
    public synchronized void start(
            FrameSink sink,
            int centreX,
            int centreZ,
            String recordingLane,
            int tickRate,
            int queueCapacity,
            Consumer<String> errorHandler
    ) {
        stop();
        if (sink == null) {
            return;
        }
        this.centreX = centreX;
        this.centreZ = centreZ;
        this.recordingLane = recordingLane == null || recordingLane.trim().isEmpty() ? "modern" : recordingLane;
        // A tick rate of zero or less falls back to 20.
        this.tickRate = tickRate > 0 ? tickRate : 20;
        // Clearing the last replay id makes the first frame of the new feed carry a header.
        this.lastReplayId = null;
        this.feed = new Markers(sink, queueCapacity, errorHandler);
    }

    public void recordFrame(int txTick, long mcTick, String replayId, List<Markers.Marker> tracked) {
        // Reads the volatile field once, so a concurrent stop cannot null the feed between the
        // check and its use.
        Markers feed = this.feed;
        if (feed == null || !settings.isEnabled()) {
            return;
        }
        if (replayId == null || replayId.trim().isEmpty()) {
            return;
        }
        pushesSinceHeader++;
        // The counter is raised before the check, so a header goes out on the first frame of a new
        // replay id and then on every 200th push after it.
        if (!replayId.equals(lastReplayId) || pushesSinceHeader >= HEADER_REFRESH_PUSHES) {
            // The default route is sent as the header's tenant id.
            feed.pushHeader(
                    settings.getDefaultRoute(),
                    replayId,
                    tickRate,
                    recordingLane,
                    centreX,
                    centreZ
            );
            lastReplayId = replayId;
            pushesSinceHeader = 0;
        }
        // Entity frames are pushed even when the marker list is empty, but Markers drops those.
        feed.pushEntities(txTick, mcTick, tracked);
    }

    /**
     * close may block for up to 2 seconds while the worker thread ends.
     */
    public synchronized void stop() {
        if (feed != null) {
            feed.close();
            feed = null;
            lastReplayId = null;
        }
    }

    public boolean isRunning() {
        return feed != null;
    }

    /** Called every server tick with the wall-clock time; same as {@link #recordTick(long)}. */
    public void tick(long timestampMillis) {
        recordTick(timestampMillis);
    }

    /** Starts the continuous frame feed; same as {@link #start}. */
    public void startFrameFeed(FrameSink sink, int centreX, int centreZ, String recordingLane, int tickRate,
                               int queueCapacity, Consumer<String> errorHandler) {
        start(sink, centreX, centreZ, recordingLane, tickRate, queueCapacity, errorHandler);
    }

    /** Pushes one frame to the feed; same as {@link #recordFrame}. */
    public void pushFrame(int txTick, long mcTick, String replayId, List<Markers.Marker> tracked) {
        recordFrame(txTick, mcTick, replayId, tracked);
    }

    public boolean isFeedActive() {
        return isRunning();
    }

    /** Stops the frame feed; same as {@link #stop()}. */
    public void shutdown() {
        stop();
    }

    /**
     * Returns an unavailable handle with a reason for the expected refusals; only failures from
     * the bookmark, the provider or command building are thrown.
     */
    public SessionHandle requestDeathCam(KillRecord killRecord) throws IOException, InterruptedException {
        Objects.requireNonNull(killRecord, "death");
        if (!settings.isEnabled()) {
            return SessionHandle.unavailable("death-cam is disabled");
        }
        // Needs the oldest retained tick to be at least durationBeforeDeath older than the death,
        // for example a tick at 65,000 ms for a death at 100,000 ms with 30 s before.
        if (!history.hasHistoryBefore(killRecord.getTimestampMillis(), settings.getDurationBeforeDeath())) {
            return SessionHandle.unavailable("not enough rolling pre-death history");
        }
        UUID victim = killRecord.getVictimId();
        // With a 30 s cooldown a death at 100,000 ms blocks the victim until 130,000 ms; a death
        // at 120,000 is refused and one at 130,000 is allowed.
        long cooldownMillis = killRecord.getTimestampMillis() + settings.getCooldownPerPlayer().toMillis();
        AtomicBoolean allowed = new AtomicBoolean(false);
        // compute runs atomically per victim, so two requests for the same victim at once cannot
        // both reserve the cooldown.
        cooldowns.compute(victim, (uuid, untilMillis) -> {
            if (untilMillis == null || killRecord.getTimestampMillis() >= untilMillis) {
                allowed.set(true);
                return cooldownMillis;
            }
            return untilMillis;
        });
        if (!allowed.get()) {
            return SessionHandle.unavailable("death-cam cooldown is active");
        }

        // With no provider the handle has an empty token and command and expires one day after the
        // death.
        String token = "";
        long expiresAt = killRecord.getTimestampMillis() + ONE_DAY_MILLIS;
        String command = "";
        try {
            if (settings.isBookmarkEnabled()) {
                emitBookmark(killRecord);
            }
            if (replayProvider != null) {
                ReplayProvider.ReplayToken replayToken = replayProvider.issueToken(killRecord);
                token = replayToken.getToken();
                expiresAt = replayToken.getExpiresAt().toEpochMilli();
                command = ReplayCommands.buildCommand(settings, killRecord.getReplayId(), replayToken.getToken());
            }
        } catch (IOException | InterruptedException | RuntimeException ex) {
            // Releases the reservation only if it still holds this request's end time, so a newer
            // reservation is not removed.
            cooldowns.remove(victim, cooldownMillis);
            throw ex;
        }
        // Pruning runs only after a successful request and removes cooldowns that have ended by
        // this death's time.
        pruneCooldowns(killRecord.getTimestampMillis());
        return SessionHandle.available(token, expiresAt, command);
    }

    public void clearCooldown(UUID victim) {
        if (victim != null) {
            cooldowns.remove(victim);
        }
    }

    /**
     * Two-argument remove skips entries that another thread changed after they were read.
     */
    private void pruneCooldowns(long nowMillis) {
        for (Map.Entry<UUID, Long> entry : cooldowns.entrySet()) {
            if (entry.getValue() != null && entry.getValue() <= nowMillis) {
                cooldowns.remove(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Durations are sent in milliseconds; killer_uuid is added only when the record has a killer,
     * and the LinkedHashMap keeps keys in insertion order.
     */
    private void emitBookmark(KillRecord killRecord) {
        Map<String, String> attributes = new LinkedHashMap<String, String>();
        attributes.put("before_ms", Long.toString(settings.getDurationBeforeDeath().toMillis()));
        attributes.put("after_ms", Long.toString(settings.getDurationAfterDeath().toMillis()));
        attributes.put("camera", settings.getCameraStyle());
        attributes.put("chat", settings.getChatMode());
        if (killRecord.getKillerId() != null) {
            attributes.put("killer_uuid", killRecord.getKillerId().toString());
        }
        bookmarkSink.matches(new IntegrationBookmark(
                "deathcam",
                "death_cam",
                IntegrationBookmark.Severity.RED,
                killRecord.getVictimId(),
                killRecord.getVictimName(),
                killRecord.getKillerName(),
                "Death-cam marker",
                attributes
        ));
    }

    public int historySize() {
        return history.getCount();
    }

    /**
     * Result of a death-cam request: an available handle carries a token, expiry and command,
     * while an unavailable one carries only a reason, with an empty token, 0 and an empty command.
     */
    public static final class SessionHandle {
        private final boolean available;
        private final String token;
        private final long expiresAt;
        private final String command;
        private final String reason;

        private SessionHandle(boolean available, String token, long expiresAt, String command, String reason) {
            this.available = available;
            this.token = token;
            this.expiresAt = expiresAt;
            this.command = command;
            this.reason = reason;
        }

        static SessionHandle available(String token, long expiresAt, String command) {
            return new SessionHandle(true, token, expiresAt, command, "");
        }

        static SessionHandle unavailable(String reason) {
            return new SessionHandle(false, "", 0L, "", reason);
        }

        public boolean isAvailable() {
            return available;
        }

        public String getToken() {
            return token;
        }

        public long getExpiresAt() {
            return expiresAt;
        }

        public String getCommand() {
            return command;
        }

        public String getReason() {
            return reason;
        }
    }
}
