package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Static factories for rotation limiters.
 */
public final class RotationLimiters {

    private RotationLimiters() {
    }

    /** Limiter that never allows rotation; used when rotation is disabled. */
    public static final RotationLimiter NOOP_LIMITER = new RotationLimiter() {
        @Override
        public boolean tryAcquire(long nowMillis, long triplesWritten) {
            return false;
        }

        @Override
        public void release() {
        }

        @Override
        public void suspend() {
        }

        @Override
        public void resume() {
        }
    };

    /**
     * Builds the limiter for a config's mode: {@link RotationConfig.RotationMode#THRESHOLD} a
     * {@link ThresholdRotationTrigger}, {@link RotationConfig.RotationMode#MATCH} a
     * {@link SafetyNetLimiter} around one, and otherwise, or for a missing or disabled config,
     * {@link #NOOP_LIMITER}.
     *
     * @param config the validated rotation config
     * @return the limiter
     */
    public static RotationLimiter create(RotationConfig config) {
        // A disabled config yields the no-op limiter even when its mode is match or threshold.
        if (config == null || !config.isEnabled()) {
            return NOOP_LIMITER;
        }
        switch (config.getMode()) {
            case THRESHOLD:
                // Every call builds a new trigger, so limiters never share state. Both modes use
                // the same duration and size limits from the config.
                return new ThresholdRotationTrigger(config.getMaxDurationMillis(), config.getMaxSizeBytes());
            case MATCH:
                return new SafetyNetLimiter(new ThresholdRotationTrigger(
                        config.getMaxDurationMillis(), config.getMaxSizeBytes()));
            case OFF:
            default:
                return NOOP_LIMITER;
        }
    }
}
