package uk.co.pridenia.replaycore.internal.modern;

/**
 * Predicate over two counters that decides whether the configured limit has been
 * reached, with optional reset/bypass/resume hooks.
 */
public interface ThrottlePolicy {

    /**
     * Check whether the limit has been reached.
     *
     * @param bytesWritten first counter
     * @param elapsedMs second counter
     * @return {@code true} if the limit has been reached, {@code false} otherwise
     */
    boolean isThrottled(long bytesWritten, long elapsedMs);

    /**
     * Reset the policy state. Default implementation does nothing.
     */
    default void reset() {
        // No-op by default
    }

    /**
     * Set the bypass state. Default implementation does nothing.
     */
    default void bypass() {
        // No-op by default
    }

    /**
     * Clear the bypass state. Default implementation does nothing.
     */
    default void resume() {
        // No-op by default
    }

    /**
     * Null-object: never throttles.
     */
    ThrottlePolicy NONE = new ThrottlePolicy() {
        // NONE keeps the no-op default hooks, so bypass() on it changes nothing and it never
        // throttles.
        @Override
        public boolean isThrottled(long bytesWritten, long elapsedMs) {
            return false;
        }
    };

    /**
     * Build a throttle policy from the rotation configuration.
     *
     * <ul>
     *   <li>{@link RotationConfig.RotationMode#OFF} → {@link #NONE}</li>
     *   <li>{@link RotationConfig.RotationMode#THRESHOLD} → {@link ThresholdRotationPolicy}</li>
     *   <li>{@link RotationConfig.RotationMode#MATCH} → {@link ThrottleGate} wrapping
     *       a threshold policy</li>
     * </ul>
     *
     * @param config the resolved rotation configuration
     * @return an appropriate throttle policy; never null
     */
    static ThrottlePolicy forConfig(RotationConfig config) {
        // A null config is treated as disabled, so this method never returns null.
        if (config == null || !config.isEnabled()) {
            return ThrottlePolicy.NONE;
        }
        switch (config.getMode()) {
            case THRESHOLD:
                return new ThresholdRotationPolicy(
                        config.getMaxSizeBytes(), config.getMaxDurationMillis());
            // MATCH uses the same duration and size limits as THRESHOLD; the gate adds only the
            // bypass flag.
            case MATCH:
                // A threshold policy serves as the safety net behind the gate
                return new ThrottleGate(new ThresholdRotationPolicy(
                        config.getMaxSizeBytes(), config.getMaxDurationMillis()));
            case OFF:
            // Any other mode value also falls back to NONE.
            default:
                return ThrottlePolicy.NONE;
        }
    }
}
