package uk.co.pridenia.replaycore.internal.modern;

/**
 * Ordinals index BufferStage's per-tier drop counters.
 */
public enum ImportanceTier {
    /** Events with importance {@code >= 1000}. */
    CRITICAL,
    /** Events with importance {@code 500..999}. */
    HIGH,
    /** Events with importance {@code 100..499}. */
    MEDIUM,
    /** Events with importance {@code 10..99}. */
    LOW,
    /** Events with importance below {@code 10}. */
    IDLE;

    /**
     * Map a raw importance score to its tier. Any score below 10, including
     * zero and negative scores, maps to {@link #IDLE}.
     */
    static ImportanceTier tierOf(int importance) {
        // Thresholds are checked from highest to lowest, so a score lands in the first tier it
        // reaches. For example, 500 gives HIGH and 499 gives MEDIUM.
        if (importance >= 1000) return CRITICAL;
        if (importance >= 500)  return HIGH;
        if (importance >= 100)  return MEDIUM;
        if (importance >= 10)   return LOW;
        return IDLE;
    }
}
