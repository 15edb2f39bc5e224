package uk.co.pridenia.replaycore.internal.legacy;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Soft-drop counters for data the recorder sheds instead of blocking the
 * server tick: queue capacity drops, lower-priority event drops, payload
 * truncation, block-change caps and contained tick failures, plus a finish
 * summary.
 */
public final class RecorderStatistics {

    private static final Logger LOG = Logger.getLogger("uk.co.pridenia.replaycore.recorder");

    // Soft and hard size limits in bytes (128 MiB and 240 MiB).
    public static final long SOFT_LIMIT_BYTES = 128L * 1024L * 1024L;
    /**
     * Both limits are computed in long: 128 MiB is 134,217,728 bytes and 240 MiB is 251,658,240
     * bytes.
     */
    public static final long HARD_LIMIT_BYTES = 240L * 1024L * 1024L;

    public static final int MAX_ERROR_SAMPLES = 40;

    /** Entries dropped because the queue was full. */
    private final AtomicLong droppedQueueFull = new AtomicLong();

    /** Block changes shed after the events.bin block-capture cap was reached. */
    private final AtomicLong droppedBlockChangesOverCap = new AtomicLong();

    /** True once the first block-capture-cap drop has been logged. */
    private volatile boolean blockCapWarned;

    /** Gameplay events shed under pressure. */
    private final AtomicLong droppedGameplayEvents = new AtomicLong();

    /** Integration bookmarks shed. */
    private final AtomicLong droppedIntegrationBookmarks = new AtomicLong();

    /** Anti-cheat flags shed. */
    private final AtomicLong droppedAnticheatFlags = new AtomicLong();

    /** Event payloads that were truncated. */
    private final AtomicLong truncatedEventPayloads = new AtomicLong();

    /** Per-tick captures that threw and were contained. */
    private final AtomicLong tickCaptureFailures = new AtomicLong();

    /** Block changes shed because a single tick exceeded the cap (spec 6.6). */
    private final AtomicLong truncatedBlockChangesPerTick = new AtomicLong();

    /** True once the first per-tick block-change truncation has been logged. */
    private volatile boolean flagTruncationWarned;

    /** True once the first captured tick error has been logged. */
    private volatile boolean tickErrorWarned;

    /**
     * The counters are AtomicLong, so increments from several threads need no extra locking.
     */
    public void recordQueueDrop() {
        droppedQueueFull.incrementAndGet();
    }

    public void recordGameplayDrop() {
        droppedGameplayEvents.incrementAndGet();
    }

    public void recordBookmarkDrop() {
        droppedIntegrationBookmarks.incrementAndGet();
    }

    public void recordAnticheatDrop() {
        droppedAnticheatFlags.incrementAndGet();
    }

    public void recordPayloadTruncation() {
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

    /** Block-change surplus shed by the per-tick cap (spec 6.6). */
    public long getTruncatedBlockChangesPerTick() {
        return truncatedBlockChangesPerTick.get();
    }

    /**
     * Records that a single tick's block changes were capped (spec 6.6).
     * Counts every dropped block and warns once; further occurrences are
     * counted but not logged.
     *
     * @param sessionId recording session, for the operator warning
     * @param dropped   block changes shed by the cap (ignored unless positive)
     */
    public void recordBlockChanges(UUID sessionId, int dropped) {
        // Zero and negative values are ignored, so the counters only grow and no warning is logged
        // for an empty drop.
        if (dropped <= 0) {
            return;
        }
        // The count is added before the warning check, so the first drop is included in the total.
        truncatedBlockChangesPerTick.addAndGet(dropped);
        // Each flag fires its warning once per RecorderStatistics instance; later events only
        // update the counter.
        if (!flagTruncationWarned) {
            flagTruncationWarned = true;
            LOG.warning("ReplayCore recording " + sessionId + " produced more than " + 65536
                + " block changes in a single tick; the surplus is truncated (only the excess blocks are dropped - the tick's "
                + "players, entities and combat are kept) and the settled terrain is reconstructed by the next keyframe baseline. "
                + "Further occurrences are counted but not logged.");
        }
    }

    /**
     * Records block changes shed after the events.bin block-capture cap was
     * reached. Warns once; further occurrences are counted but not logged.
     *
     * @param sessionId recording session, for the operator warning
     * @param shed      block-change records not captured (ignored unless positive)
     */
    public void recordBlockCapShed(UUID sessionId, int shed) {
        if (shed <= 0) {
            return;
        }
        droppedBlockChangesOverCap.addAndGet(shed);
        if (!blockCapWarned) {
            blockCapWarned = true;
            LOG.warning("ReplayCore recording " + sessionId + " reached the events.bin block-capture cap; "
                + "further block-change capture is shed to keep the recording uploadable (a dimension change or other "
                + "terrain churn produced a runaway delta stream). Player, entity and combat capture continue. "
                + "The archive is marked degraded so the loss is visible. Further occurrences are counted but not logged.");
        }
    }

    /**
     * Records that a per-tick capture threw. Counts every failure and warns
     * once; further failures are counted but not logged.
     *
     * @param sessionId recording session, for the operator warning
     * @param cause     the failure (must not be {@code null})
     */
    public void recordTickFailure(UUID sessionId, Throwable cause) {
        // A null cause is rejected before counting, so it never increments tickCaptureFailures.
        if (cause == null) {
            throw new IllegalArgumentException("cause must not be null");
        }
        tickCaptureFailures.incrementAndGet();
        if (!tickErrorWarned) {
            tickErrorWarned = true;
            // The throwable is passed to the logger, so the stack trace appears for the first
            // failure only.
            LOG.log(Level.WARNING, "ReplayCore recorder: contained an unexpected error in the per-tick capture for recording "
                + sessionId + ". The tick was dropped to protect the server thread; recording continues. "
                + "Further occurrences are counted but not logged.", cause);
        }
    }

    /**
     * Logs a one-line overflow summary and passes it to
     * {@link AuditLogger#recordSummary}. Does nothing when no data was shed.
     *
     * @param auditLogger summary backend (must not be {@code null})
     * @param sessionId   recording session
     * @param actorId     actor recording
     */
    public void reportSummary(AuditLogger auditLogger, UUID sessionId, UUID actorId) {
        // The null check comes before the total check, so a null logger throws even when nothing
        // was shed.
        if (auditLogger == null) {
            throw new IllegalArgumentException("auditLogger must not be null");
        }
        // Each counter is read separately here and again in the summary, so concurrent recording
        // can make the two readings differ slightly.
        long total = droppedQueueFull.get() + droppedGameplayEvents.get() + droppedIntegrationBookmarks.get()
            + droppedAnticheatFlags.get() + truncatedEventPayloads.get() + tickCaptureFailures.get() + droppedBlockChangesOverCap.get()
            + truncatedBlockChangesPerTick.get();
        // When nothing was shed, there is no log line and no recordSummary call.
        if (total == 0L) {
            return;
        }
        String summary = "recorder overload: droppedQueueFull=" + droppedQueueFull.get()
            + ", droppedGameplayEvents=" + droppedGameplayEvents.get()
            + ", droppedIntegrationBookmarks=" + droppedIntegrationBookmarks.get()
            + ", droppedAnticheatFlags=" + droppedAnticheatFlags.get()
            + ", truncatedEventPayloads=" + truncatedEventPayloads.get()
            + ", tickCaptureFailures=" + tickCaptureFailures.get()
            + ", droppedBlockChangesOverCap=" + droppedBlockChangesOverCap.get()
            + ", truncatedBlockChangesPerTick=" + truncatedBlockChangesPerTick.get();
        LOG.warning("ReplayCore recording " + sessionId + " finished with " + summary
            + ". Some captured data was shed to keep the server thread within budget (spec 6.6).");
        auditLogger.recordSummary(sessionId, actorId, summary, System.currentTimeMillis());
    }
}
