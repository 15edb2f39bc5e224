/*
 * Permits a cut whenever latched and otherwise defers to its RotationThresholds safety net; latch
 * and unlatch flip a volatile flag that permits reads.
 */
package uk.co.pridenia.replaycore.internal.modern;

public final class LatchedRotationGate implements RotationGate {

    private final RotationThresholds thresholds;
    private volatile boolean latched;

    public LatchedRotationGate(RotationThresholds safetyNet) {
        if (safetyNet == null) {
            throw new IllegalArgumentException("safetyNet must not be null");
        }
        this.thresholds = safetyNet;
    }

    @Override
    public boolean permits(long elapsedMillis, long estimatedBytes) {
        // While latched, elapsed time and size are not checked at all, and release leaves the
        // latch set.
        if (latched) {
            return true;
        }
        return thresholds.permits(elapsedMillis, estimatedBytes);
    }

    @Override
    public void release() {
        // No-op
    }

    @Override
    public void latch() {
        latched = true;
    }

    @Override
    public void unlatch() {
        latched = false;
    }

    boolean isLatched() {
        return latched;
    }
}
