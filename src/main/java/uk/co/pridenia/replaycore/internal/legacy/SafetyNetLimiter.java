package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Limiter for {@code match} mode that wraps a {@link ThresholdRotationTrigger} as its safety net.
 * While suspended, {@link #tryAcquire} always returns {@code true}; otherwise the wrapped
 * threshold trigger decides.
 */
public final class SafetyNetLimiter implements RotationLimiter {
    private final ThresholdRotationTrigger safetyNet;
    private volatile boolean suspended;

    public SafetyNetLimiter(ThresholdRotationTrigger safetyNet) {
        if (safetyNet == null) {
            throw new IllegalArgumentException("safetyNet must not be null");
        }
        this.safetyNet = safetyNet;
    }

    @Override
    public boolean tryAcquire(long nowMillis, long triplesWritten) {
        // While suspended, calls bypass the trigger completely, so writes made during suspension
        // are never passed to it.
        if (suspended) {
            return true;
        }
        return safetyNet.tryAcquire(nowMillis, triplesWritten);
    }

    @Override
    public void release() {
        // Intentionally does not reset the wrapped trigger.
    }

    @Override
    public void suspend() {
        // The field is volatile, so a suspend from one thread is seen by tryAcquire on another.
        suspended = true;
    }

    @Override
    public void resume() {
        suspended = false;
    }

    /** True while suspended. */
    boolean isSuspended() {
        return suspended;
    }
}
