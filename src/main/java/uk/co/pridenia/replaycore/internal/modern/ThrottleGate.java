package uk.co.pridenia.replaycore.internal.modern;

/**
 * Wrapper around a {@link ThresholdRotationPolicy} safety net with a volatile flag.
 *
 * <p>While the flag set by {@link #bypass()} is on, {@link #isThrottled} always returns
 * {@code true}; otherwise the decision is delegated to the safety net. {@link #resume()}
 * clears the flag.
 *
 * @see ThresholdRotationPolicy
 */
public final class ThrottleGate implements ThrottlePolicy {

    private final ThresholdRotationPolicy safetyNet;
    /**
     * Volatile so that bypass() or resume() on one thread takes effect on the next check in
     * another thread without locking.
     */
    private volatile boolean bypassed;

    /**
     * @param safetyNet the threshold rotation policy to check; must not be null
     */
    public ThrottleGate(ThresholdRotationPolicy safetyNet) {
        if (safetyNet == null) {
            throw new IllegalArgumentException("safetyNet must not be null");
        }
        this.safetyNet = safetyNet;
    }

    @Override
    public boolean isThrottled(long bytesWritten, long elapsedMs) {
        // While bypassed, the safety net is not consulted at all.
        if (bypassed) {
            return true;
        }

        // If not bypassed, check the safety-net threshold
        return safetyNet.isThrottled(bytesWritten, elapsedMs);
    }

    @Override
    public void bypass() {
        bypassed = true;
    }

    @Override
    public void resume() {
        bypassed = false;
    }

    /** Check if currently bypassed. */
    boolean isBypassed() {
        return bypassed;
    }
}
