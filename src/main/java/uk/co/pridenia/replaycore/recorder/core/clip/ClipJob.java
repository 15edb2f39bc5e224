package uk.co.pridenia.replaycore.recorder.core.clip;

import java.util.Objects;
import java.util.UUID;

/**
 * One unit of work handed from the clip save trigger to the async worker:
 * pack a clip window out of the target player's recording.
 *
 * <p>Immutable value holder carrying only plain values (ids, names, window
 * endpoints, session id), so the worker never needs live session state.
 * Pure — no Bukkit types.
 */
public final class ClipJob {

    private final UUID requesterUuid;
    private final String requesterName;
    private final UUID targetUuid;
    private final String targetName;
    private final long windowStartEpochMs;
    private final long windowEndEpochMs;
    private final long windowStartTick;
    private final long windowEndTick;
    private final String recordingSessionId;
    private final UUID followUuid;

    /**
     * Timestamp-only window; the tick window defaults to {@code [0, 1]}. Tick-aware
     * callers supply both ticks and both epoch endpoints via the full
     * constructor.
     */
    public ClipJob(
            UUID requesterUuid,
            String requesterName,
            UUID targetUuid,
            String targetName,
            long windowStartEpochMs,
            long windowEndEpochMs,
            String recordingSessionId,
            UUID followUuid) {
        // [0, 1] is the smallest tick window the full constructor accepts (start >= 0, end >
        // start).
        this(
                requesterUuid,
                requesterName,
                targetUuid,
                targetName,
                windowStartEpochMs,
                windowEndEpochMs,
                0L,
                1L,
                recordingSessionId,
                followUuid);
    }

    public ClipJob(
            UUID requesterUuid,
            String requesterName,
            UUID targetUuid,
            String targetName,
            long windowStartEpochMs,
            long windowEndEpochMs,
            long windowStartTick,
            long windowEndTick,
            String recordingSessionId,
            UUID followUuid) {
        // Every reference field is null-checked here, so no accessor ever returns null.
        this.requesterUuid = Objects.requireNonNull(requesterUuid, "requesterUuid");
        this.requesterName = Objects.requireNonNull(requesterName, "requesterName");
        this.targetUuid = Objects.requireNonNull(targetUuid, "targetUuid");
        this.targetName = Objects.requireNonNull(targetName, "targetName");
        // The epoch window may be empty (end == start), but the tick window below must have end
        // strictly after start.
        if (windowEndEpochMs < windowStartEpochMs) {
            throw new IllegalArgumentException("windowEndEpochMs must not precede windowStartEpochMs");
        }
        this.windowStartEpochMs = windowStartEpochMs;
        this.windowEndEpochMs = windowEndEpochMs;
        // Example: ticks 0..1 pass, while 5..5 and -1..3 are rejected.
        if (windowStartTick < 0L || windowEndTick <= windowStartTick) {
            throw new IllegalArgumentException("clip tick window must be ordered and non-negative");
        }
        this.windowStartTick = windowStartTick;
        this.windowEndTick = windowEndTick;
        this.recordingSessionId = Objects.requireNonNull(recordingSessionId, "recordingSessionId");
        this.followUuid = Objects.requireNonNull(followUuid, "followUuid");
    }

    public UUID requesterUuid() {
        return requesterUuid;
    }

    public String requesterName() {
        return requesterName;
    }

    public UUID targetUuid() {
        return targetUuid;
    }

    public String targetName() {
        return targetName;
    }

    public long windowStartEpochMs() {
        return windowStartEpochMs;
    }

    public long windowEndEpochMs() {
        return windowEndEpochMs;
    }

    public long windowStartTick() {
        return windowStartTick;
    }

    public long windowEndTick() {
        return windowEndTick;
    }

    public String recordingSessionId() {
        return recordingSessionId;
    }

    public UUID followUuid() {
        return followUuid;
    }
}
