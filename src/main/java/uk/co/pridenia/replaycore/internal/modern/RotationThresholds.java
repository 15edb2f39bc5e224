package uk.co.pridenia.replaycore.internal.modern;

/**
 * Duration-or-size rotation gate: a cut is permitted once the elapsed time or the estimated size
 * reaches its limit, whichever comes first. A limit of {@code 0} or less disables that dimension.
 * Latching is not supported, so release, latch and unlatch do nothing.
 */
public final class RotationThresholds implements RotationGate {

    private final long maxDurationMillis;
    private final long maxSizeBytes;

    public RotationThresholds(long maxDurationMillis, long maxSizeBytes) {
        this.maxDurationMillis = maxDurationMillis;
        this.maxSizeBytes = maxSizeBytes;
    }

    @Override
    public boolean permits(long elapsedMillis, long estimatedBytes) {
        // Reaching a limit exactly counts, so 30 minutes elapsed against a 30 minute limit cuts.
        return (maxDurationMillis > 0 && elapsedMillis >= maxDurationMillis)
                || (maxSizeBytes > 0 && estimatedBytes >= maxSizeBytes);
    }

    @Override
    public void release() {
        // No-op
    }

    @Override
    public void latch() {
        // No-op
    }

    @Override
    public void unlatch() {
        // No-op
    }
}
