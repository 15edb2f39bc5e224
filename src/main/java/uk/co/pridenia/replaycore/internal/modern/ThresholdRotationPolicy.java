package uk.co.pridenia.replaycore.internal.modern;

/**
 * Size-or-age {@link ThrottlePolicy}: rotation is due when <em>either</em> the size or the age
 * reaches its configured limit, whichever comes first.
 *
 * <p>A threshold of {@code 0} (or less) disables that dimension: that limit can never be
 * reached. With both disabled this policy never reports a rotation as due.
 */
public final class ThresholdRotationPolicy implements ThrottlePolicy {

    private final long sizeThreshold;
    private final long ageThreshold;

    /**
     * Create a size-or-age policy with the given thresholds.
     *
     * @param sizeThreshold the size limit; {@code 0} disables the size trigger
     * @param ageThreshold the age limit; {@code 0} disables the age trigger
     */
    public ThresholdRotationPolicy(long sizeThreshold, long ageThreshold) {
        this.sizeThreshold = sizeThreshold;
        this.ageThreshold = ageThreshold;
    }

    /**
     * {@code true} when the size or age has reached its configured limit. A disabled dimension
     * contributes {@code false}.
     */
    @Override
    public boolean isThrottled(long fileSize, long fileAge) {
        // Uses >=, so reaching the limit exactly counts. For example, a threshold of 100 with size
        // 100 is due. A threshold of 0 never is.
        return (sizeThreshold > 0 && fileSize >= sizeThreshold)
            || (ageThreshold  > 0 && fileAge  >= ageThreshold);
    }

    /** The configured size limit ({@code 0} = size trigger disabled). */
    long getSizeThreshold() {
        return sizeThreshold;
    }

    /** The configured age limit ({@code 0} = age trigger disabled). */
    long getAgeThreshold() {
        return ageThreshold;
    }
}
