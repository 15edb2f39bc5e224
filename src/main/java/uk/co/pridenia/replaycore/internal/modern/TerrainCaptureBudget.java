package uk.co.pridenia.replaycore.internal.modern;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * A per-recording heap byte budget for captured distant terrain.
 *
 * <p>One atomic counter accumulates the reserved byte sizes, and once a
 * reservation would cross the budget further terrain capture is declined.
 * Already-captured terrain is unaffected.
 */
public final class TerrainCaptureBudget {

    /** Default per-recording terrain byte budget, in megabytes. */
    public static final int DEFAULT_BUDGET_MB = 96;

    /** Clamp floor for the operator-configurable budget, in megabytes. */
    public static final int MIN_BUDGET_MB = 8;

    /** Clamp ceiling for the budget, in megabytes. */
    public static final int MAX_BUDGET_MB = 512;

    /**
     * One MiB. The default 96 MB budget is 96 * 1,048,576 = 100,663,296 bytes.
     */
    private static final long BYTES_PER_MB = 1_048_576L;

    private final long budgetBytes;
    private final AtomicLong usedBytes = new AtomicLong(0L);
    private final AtomicBoolean exhausted = new AtomicBoolean(false);
    private final AtomicBoolean warned = new AtomicBoolean(false);

    private TerrainCaptureBudget(final long budgetBytes) {
        this.budgetBytes = budgetBytes;
    }

    /** Creates a budget of {@code megabytes} (clamped to the supported range). */
    public static TerrainCaptureBudget ofMegabytes(final long megabytes) {
        // The clamp caps the product at 512 MiB, which is 536,870,912 bytes and well inside long
        // range.
        return new TerrainCaptureBudget(clampMegabytes(megabytes) * BYTES_PER_MB);
    }

    /** Clamps an operator-supplied megabyte value into the supported range. */
    public static int clampMegabytes(final long megabytes) {
        // For example, 0 or a negative value gives 8, 1000 gives 512, and 64 stays 64.
        if (megabytes < MIN_BUDGET_MB) {
            return MIN_BUDGET_MB;
        }
        if (megabytes > MAX_BUDGET_MB) {
            return MAX_BUDGET_MB;
        }
        return (int) megabytes;
    }

    /**
     * Reserves {@code bytes} against the budget. Returns {@code true} and
     * accumulates the reservation when it fits; returns {@code false} (and marks
     * the budget exhausted) once it would exceed the budget, after which no
     * further terrain is charged. A non-positive reservation is always granted.
     */
    public boolean tryReserve(final long bytes) {
        // Granted without touching the counter or the exhausted flag.
        if (bytes <= 0L) {
            return true;
        }
        // Exhaustion is sticky and never cleared, so even a later reservation small enough to fit
        // is declined.
        if (exhausted.get()) {
            return false;
        }
        // The counter only advances when no other thread changed it in between, so concurrent
        // reservations never push usedBytes past budgetBytes.
        while (true) {
            final long current = usedBytes.get();
            final long next = current + bytes;
            // A reservation landing exactly on budgetBytes is granted. One byte more is declined
            // and marks the budget exhausted.
            if (next > budgetBytes) {
                exhausted.set(true);
                return false;
            }
            if (usedBytes.compareAndSet(current, next)) {
                return true;
            }
        }
    }

    /** {@code true} once the budget has been exhausted for this recording. */
    public boolean isExhausted() {
        return exhausted.get();
    }

    /**
     * Logs a single warning the first time the budget is exhausted.
     */
    public void logExhaustion(final Logger logger, final String worldName) {
        // Does nothing before exhaustion. The compareAndSet lets only one caller across all
        // threads log.
        if (isExhausted() && warned.compareAndSet(false, true)) {
            logger.warning("ReplayCore terrain capture reached its heap budget of "
                    + (budgetBytes / BYTES_PER_MB) + " MiB for world '" + worldName
                    + "'; further distant terrain will not be captured for this recording "
                    + "(already-captured terrain is unaffected). Raise arena.capture-byte-budget-mb "
                    + "to capture more, at the cost of recorder heap.");
        }
    }

    public long getUsedBytes() {
        return usedBytes.get();
    }

    public long getBudgetBytes() {
        return budgetBytes;
    }
}
