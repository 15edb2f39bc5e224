package uk.co.pridenia.replaycore.recorder.core.clip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Tracks in-progress {@code /replay clip start} markers awaiting a matching
 * {@code stop}.
 *
 * <p>Pure: callers decide what each {@link ClipMarker} field means and when to
 * call {@link #stop}. This registry only enforces the lifecycle rules:
 * <ul>
 *   <li>at most one open clip per (requester, target) pair;</li>
 *   <li>a second {@code start} for the same pair either fails
 *       ({@code replaceOnDoubleStart=false}) or replaces the prior marker
 *       ({@code replaceOnDoubleStart=true});</li>
 *   <li>removal in {@link #stop}, {@link #evictPlayer} and {@link #sweepExpired}
 *       uses {@link ConcurrentHashMap} atomic removal;</li>
 *   <li>marker state is keyed on player {@link UUID}, never a name string.</li>
 * </ul>
 */
public final class ClipMarkerRegistry {

    /** A still-open {@code /replay clip start} marker, awaiting a matching {@code stop}. */
    public static final class ClipMarker {
        private final long startEpochMs;
        private final String startReplaySessionId;
        private final UUID followUuid;

        public ClipMarker(long startEpochMs, String startReplaySessionId, UUID followUuid) {
            // None of these are null-checked here. start checks followUuid but not the session id,
            // so startReplaySessionId may be null.
            this.startEpochMs = startEpochMs;
            this.startReplaySessionId = startReplaySessionId;
            this.followUuid = followUuid;
        }

        /** Epoch millis the marker was created at. */
        public long startEpochMs() {
            return startEpochMs;
        }

        /** Replay-session id captured at start time. */
        public String startReplaySessionId() {
            return startReplaySessionId;
        }

        /** Follow assignment captured at start time. */
        public UUID followUuid() {
            return followUuid;
        }
    }

    /** Result of {@link #start} — carries the resulting and, when replaced, the previous marker. */
    public static final class StartResult {
        public enum Kind {
            /** No prior marker existed; a fresh marker is now active. */
            STARTED,
            /** A marker already exists and replacement is disabled; nothing changed. */
            ALREADY_OPEN,
            /** A prior marker existed and (replacement enabled) was overwritten by a fresh one. */
            REPLACED
        }

        private final Kind kind;
        private final ClipMarker marker;
        private final ClipMarker previous;

        private StartResult(Kind kind, ClipMarker marker, ClipMarker previous) {
            this.kind = kind;
            this.marker = marker;
            this.previous = previous;
        }

        static StartResult started(ClipMarker marker) {
            return new StartResult(Kind.STARTED, marker, null);
        }

        /**
         * For ALREADY_OPEN the existing marker goes in the marker slot and previous stays null.
         */
        static StartResult alreadyOpen(ClipMarker existing) {
            return new StartResult(Kind.ALREADY_OPEN, existing, null);
        }

        static StartResult replaced(ClipMarker fresh, ClipMarker previous) {
            return new StartResult(Kind.REPLACED, fresh, previous);
        }

        public Kind kind() {
            return kind;
        }

        /** The now-active marker, or the pre-existing one when {@link #kind()} is {@code ALREADY_OPEN}. */
        public ClipMarker marker() {
            return marker;
        }

        /** The replaced marker, non-null only when {@link #kind()} is {@code REPLACED}. */
        public ClipMarker previous() {
            return previous;
        }

        public boolean started() {
            return kind == Kind.STARTED;
        }

        public boolean alreadyOpen() {
            return kind == Kind.ALREADY_OPEN;
        }

        public boolean replaced() {
            return kind == Kind.REPLACED;
        }
    }

    /** A marker removed by {@link #sweepExpired}, carrying the pair it belonged to. */
    public static final class ExpiredMarker {
        private final UUID requesterUuid;
        private final UUID targetUuid;
        private final ClipMarker marker;

        ExpiredMarker(UUID requesterUuid, UUID targetUuid, ClipMarker marker) {
            this.requesterUuid = requesterUuid;
            this.targetUuid = targetUuid;
            this.marker = marker;
        }

        public UUID requesterUuid() {
            return requesterUuid;
        }

        public UUID targetUuid() {
            return targetUuid;
        }

        public ClipMarker marker() {
            return marker;
        }
    }

    private static final class MarkerKey {
        private final UUID requesterUuid;
        private final UUID targetUuid;

        /**
         * Both fields are non-null in practice: keys are built only after start's requireNonNull
         * or the null returns in stop and hasMarker.
         */
        MarkerKey(UUID requesterUuid, UUID targetUuid) {
            this.requesterUuid = requesterUuid;
            this.targetUuid = targetUuid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof MarkerKey)) {
                return false;
            }
            MarkerKey other = (MarkerKey) o;
            // Order matters: (A, B) and (B, A) are different pairs.
            return requesterUuid.equals(other.requesterUuid) && targetUuid.equals(other.targetUuid);
        }

        @Override
        public int hashCode() {
            return Objects.hash(requesterUuid, targetUuid);
        }
    }

    /**
     * One marker per (requester, target) pair. A requester may hold open markers on several
     * targets at once.
     */
    private final ConcurrentHashMap<MarkerKey, ClipMarker> markers = new ConcurrentHashMap<>();
    private final LongSupplier clock;
    private final boolean replaceOnDoubleStart;

    /**
     * @param clock                  source of epoch millis for marker creation and
     *                               expiry-age computation (inject a controlled
     *                               supplier in tests)
     * @param replaceOnDoubleStart   when {@code false}, a second {@link #start} for
     *                               the same pair is rejected with
     *                               {@link StartResult.Kind#ALREADY_OPEN}; when
     *                               {@code true}, it replaces the prior marker.
     */
    public ClipMarkerRegistry(LongSupplier clock, boolean replaceOnDoubleStart) {
        this.clock = Objects.requireNonNull(clock, "clock");
        this.replaceOnDoubleStart = replaceOnDoubleStart;
    }

    /**
     * Starts a clip marker for a (requester, target) pair.
     *
     * @param requesterUuid        the {@code /replay clip} issuer (may differ from the target)
     * @param targetUuid           the player being clipped
     * @param startReplaySessionId replay-session id captured at this moment
     * @param followUuid           follow assignment to preserve with the marker
     */
    public StartResult start(UUID requesterUuid, UUID targetUuid, String startReplaySessionId, UUID followUuid) {
        Objects.requireNonNull(requesterUuid, "requesterUuid");
        Objects.requireNonNull(targetUuid, "targetUuid");
        Objects.requireNonNull(followUuid, "followUuid");

        MarkerKey key = new MarkerKey(requesterUuid, targetUuid);
        // The start time is read before the map is touched. On ALREADY_OPEN this fresh marker is
        // discarded.
        ClipMarker fresh = new ClipMarker(clock.getAsLong(), startReplaySessionId, followUuid);
        // Of two concurrent first starts for a pair, only one sees null and gets STARTED.
        ClipMarker existing = markers.putIfAbsent(key, fresh);
        if (existing == null) {
            return StartResult.started(fresh);
        }
        if (!replaceOnDoubleStart) {
            // The existing marker and its start time are left untouched.
            return StartResult.alreadyOpen(existing);
        }
        // Replacement enabled: overwrite the open marker with the fresh one.
        if (!markers.replace(key, existing, fresh)) {
            return start(requesterUuid, targetUuid, startReplaySessionId, followUuid);
        }
        return StartResult.replaced(fresh, existing);
    }

    /**
     * Stops the marker for this (requester, target) pair, returning it if it was
     * still open, or {@code null} if there was none or either UUID is null.
     */
    public ClipMarker stop(UUID requesterUuid, UUID targetUuid) {
        if (requesterUuid == null || targetUuid == null) {
            return null;
        }
        // Returns the removed marker so the caller gets its start time and session id. A second
        // stop for the same pair returns null.
        return markers.remove(new MarkerKey(requesterUuid, targetUuid));
    }

    /** @return true iff an open marker currently exists for this (requester, target) pair. */
    public boolean hasMarker(UUID requesterUuid, UUID targetUuid) {
        if (requesterUuid == null || targetUuid == null) {
            return false;
        }
        return markers.containsKey(new MarkerKey(requesterUuid, targetUuid));
    }

    /**
     * Drops every marker whose requester or target is the given player, so a
     * marker does not outlive the player it was tracking.
     *
     * @return the number of markers removed
     */
    public int evictPlayer(UUID playerUuid) {
        if (playerUuid == null) {
            return 0;
        }
        int removed = 0;
        for (Map.Entry<MarkerKey, ClipMarker> entry : markers.entrySet()) {
            MarkerKey key = entry.getKey();
            // Either side matches, so a player leaving closes both the clips they opened and the
            // clips others had open on them.
            if ((playerUuid.equals(key.requesterUuid) || playerUuid.equals(key.targetUuid))
                    && markers.remove(key, entry.getValue())) {
                removed++;
            }
        }
        return removed;
    }

    /**
     * Removes every marker created at least {@code maxAgeMillis} ago.
     *
     * <p>Each candidate is removed with {@link ConcurrentHashMap#remove(Object, Object)}
     * (compare-the-exact-value remove), so a marker replaced by a concurrent
     * {@link #start} between the scan and the remove is <em>not</em>
     * wrongly expired — only the exact instance observed during the scan is
     * removed.
     *
     * @param maxAgeMillis upper bound on marker age; must be {@code > 0}
     * @return the markers removed, one {@link ExpiredMarker} per expired entry
     */
    public List<ExpiredMarker> sweepExpired(long maxAgeMillis) {
        // Zero or negative is rejected because the cutoff would then be now or later, and every
        // marker, including ones just started, would be swept.
        if (maxAgeMillis <= 0L) {
            throw new IllegalArgumentException("maxAgeMillis must be > 0");
        }
        long now = clock.getAsLong();
        // Example: now 100 000 and maxAge 60 000 give a cutoff of 40 000. A marker started at 40
        // 000 is removed; one started at 40 001 is kept.
        long cutoff = now - maxAgeMillis;
        List<ExpiredMarker> expired = new ArrayList<>();
        for (Map.Entry<MarkerKey, ClipMarker> entry : markers.entrySet()) {
            ClipMarker marker = entry.getValue();
            if (marker.startEpochMs() <= cutoff && markers.remove(entry.getKey(), marker)) {
                // Carries the exact removed instance, so the caller can report which clip expired.
                expired.add(new ExpiredMarker(entry.getKey().requesterUuid, entry.getKey().targetUuid, marker));
            }
        }
        return expired;
    }

    /** @return the number of markers currently open (diagnostic/test use). */
    public int size() {
        return markers.size();
    }
}
