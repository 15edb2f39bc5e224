/*
 * Counts capture data that was dropped, truncated or failed during one recording, and reports it
 * once the recording ends. Each count* or add* call bumps an AtomicLong, so callers on different
 * threads can update a counter without locks. The block-cap, per-tick-truncation and tick-failure
 * paths also log a warning on their first occurrence, guarded by one volatile flag each per
 * instance. logSummary writes one combined line to the logger and the audit logger, but only when
 * some counter is non-zero.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class CaptureStats {

    /**
     * One named logger shared by all instances; every warning in this class goes to it.
     */
    private static final Logger LOGGER =
            Logger.getLogger("uk.co.pridenia.replaycore.recorder");

    /**
     * Soft cap on block-change capture bytes for a single recording (128 MiB).
     */
    public static final long BLOCK_CAPTURE_SOFT_CAP_BYTES = 128L * 1024 * 1024;

    /**
     * Hard cap on block-change capture bytes for a single recording (240 MiB).
     */
    public static final long BLOCK_CAPTURE_HARD_CAP_BYTES = 240L * 1024 * 1024;

    public static final int KEYFRAME_INTERVAL_TICKS = 40;

    /**
     * Within an instance the counters only grow; nothing in this class resets them.
     */
    private final AtomicLong droppedQueueFull = new AtomicLong();
    private final AtomicLong droppedBlockChangesOverCap = new AtomicLong();
    /**
     * Set by the first addDroppedBlockChanges call with a positive count; after that the method
     * only counts.
     */
    private volatile boolean blockCapWarned;
    private final AtomicLong droppedGameplayEvents = new AtomicLong();
    private final AtomicLong droppedIntegrationBookmarks = new AtomicLong();
    private final AtomicLong droppedAnticheatFlags = new AtomicLong();
    private final AtomicLong truncatedEventPayloads = new AtomicLong();
    private final AtomicLong tickCaptureFailures = new AtomicLong();

    /**
     * Block changes in a tick that exceeded {@link TickSnapshot#MAX_BLOCK_CHANGES}
     * and had their surplus dropped.
     */
    private final AtomicLong truncatedBlockChangesPerTick = new AtomicLong();
    /**
     * Set by the first addTruncatedBlockChanges call with a positive count; after that the method
     * only counts.
     */
    private volatile boolean blockChangeWarned;

    /**
     * Set by the first recordTickFailure call, so the stack trace is logged once and later
     * failures are only counted.
     */
    private volatile boolean tickErrorWarned;

    public void countDroppedQueueFull() {
        droppedQueueFull.incrementAndGet();
    }

    public void countDroppedGameplayEvent() {
        droppedGameplayEvents.incrementAndGet();
    }

    public void countDroppedIntegrationBookmark() {
        droppedIntegrationBookmarks.incrementAndGet();
    }

    public void countDroppedAnticheatFlag() {
        droppedAnticheatFlags.incrementAndGet();
    }

    public void countTruncatedEventPayload() {
        truncatedEventPayloads.incrementAndGet();
    }

    public long getDroppedQueueFull() {
        return droppedQueueFull.get();
    }

    public long getDroppedGameplayEvents() {
        return droppedGameplayEvents.get();
    }

    public long getDroppedIntegrationBookmarks() {
        return droppedIntegrationBookmarks.get();
    }

    public long getDroppedAnticheatFlags() {
        return droppedAnticheatFlags.get();
    }

    public long getTruncatedEventPayloads() {
        return truncatedEventPayloads.get();
    }

    public long getTickCaptureFailures() {
        return tickCaptureFailures.get();
    }

    public long getDroppedBlockChangesOverCap() {
        return droppedBlockChangesOverCap.get();
    }

    public long getTruncatedBlockChangesPerTick() {
        return truncatedBlockChangesPerTick.get();
    }

    /**
     * Records that a tick's block-change list exceeded
     * {@link TickSnapshot#MAX_BLOCK_CHANGES} and {@code count} of its block updates
     * were dropped.
     *
     * <p>The warning is logged only on the first occurrence per recording;
     * later truncations are only counted.
     */
    public void addTruncatedBlockChanges(UUID recordingId, int count) {
        // Zero or negative counts are ignored entirely, with no counter change and no warning, so
        // the one-time warning fires only on a real truncation.
        if (count <= 0) {
            return;
        }
        // Counts dropped block updates, not ticks: two ticks that lose 100 and 50 updates leave
        // 150.
        truncatedBlockChangesPerTick.addAndGet(count);
        if (!blockChangeWarned) {
            blockChangeWarned = true;
            LOGGER.warning("ReplayCore recording " + recordingId
                    + " produced more than " + TickSnapshot.MAX_BLOCK_CHANGES
                    + " block changes in a single tick; the surplus is truncated (only the excess blocks are dropped -"
                    + " the tick's players, entities and combat are kept) and the settled terrain is reconstructed by the"
                    + " next keyframe baseline. Further occurrences are counted but not logged.");
        }
    }

    /**
     * Records {@code count} block changes dropped because the recording hit the
     * block-capture cap.
     *
     * <p>The warning is logged only on the first occurrence per recording;
     * later drops are only counted.
     */
    public void addDroppedBlockChanges(UUID recordingId, int count) {
        // Same rule as addTruncatedBlockChanges: a non-positive count neither counts nor uses up
        // the one-time warning.
        if (count <= 0) {
            return;
        }
        droppedBlockChangesOverCap.addAndGet(count);
        if (!blockCapWarned) {
            blockCapWarned = true;
            LOGGER.warning("ReplayCore recording " + recordingId + " reached the events.bin block-capture cap; further block-change capture is shed to keep the recording uploadable (a dimension change or other terrain churn produced a runaway delta stream). Player, entity and combat capture continue. The archive is marked degraded so the loss is visible. Further occurrences are counted but not logged.");
        }
    }

    /**
     * Records a failure in the per-tick capture.
     *
     * <p>The stack trace is logged only on the first occurrence per recording;
     * every later failure is only counted and reported by {@link #logSummary}.
     */
    public void recordTickFailure(UUID recordingId, Throwable cause) {
        // A null cause is rejected before counting, so the failure count includes only throwables
        // that were actually recorded.
        if (cause == null) {
            throw new IllegalArgumentException("cause must not be null");
        }
        // Counted before the warning check, so the first failure is included in the total that
        // logSummary reports.
        tickCaptureFailures.incrementAndGet();
        if (!tickErrorWarned) {
            tickErrorWarned = true;
            LOGGER.log(Level.WARNING, "ReplayCore recorder: contained an unexpected error in the per-tick capture for recording "
                    + recordingId + ". The tick was dropped to protect the server thread; recording continues. Further occurrences are counted but not logged.", cause);
        }
    }

    /**
     * Counters are never reset, so each call reports totals since construction; calling it twice
     * on a non-clean instance writes two summaries.
     */
    public void logSummary(ReplayAuditLogger auditLogger, UUID recordingId, UUID sessionId) {
        // auditLogger is checked even when there is nothing to report.
        if (auditLogger == null) {
            throw new IllegalArgumentException("auditLogger must not be null");
        }
        // All counters are non-negative, so a zero sum means every one is zero, and a clean
        // recording leaves no log line and no audit entry.
        if (droppedQueueFull.get() + droppedGameplayEvents.get() + droppedIntegrationBookmarks.get()
                + droppedAnticheatFlags.get() + truncatedEventPayloads.get() + tickCaptureFailures.get()
                + droppedBlockChangesOverCap.get() + truncatedBlockChangesPerTick.get() == 0) {
            return;
        }

        // Lists every counter, zeros included, in a fixed key=value form; the same text is both
        // logged and passed to the audit logger.
        String summary = "recorder overload: droppedQueueFull=" + droppedQueueFull.get()
                + ", droppedGameplayEvents=" + droppedGameplayEvents.get()
                + ", droppedIntegrationBookmarks=" + droppedIntegrationBookmarks.get()
                + ", droppedAnticheatFlags=" + droppedAnticheatFlags.get()
                + ", truncatedEventPayloads=" + truncatedEventPayloads.get()
                + ", tickCaptureFailures=" + tickCaptureFailures.get()
                + ", droppedBlockChangesOverCap=" + droppedBlockChangesOverCap.get()
                + ", truncatedBlockChangesPerTick=" + truncatedBlockChangesPerTick.get();
        LOGGER.warning("ReplayCore recording " + recordingId + " finished with " + summary
                + ". Some captured data was shed to keep the server thread within budget (spec 6.6).");
        // The audit entry is stamped with the wall-clock time of this call.
        auditLogger.recordExtra(recordingId, sessionId, summary, System.currentTimeMillis());
    }
}
