package uk.co.pridenia.replaycore.internal.modern;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Validated, immutable recording rotation settings.
 *
 * <p>Settings are clamped to bounded ranges, with a warning sent to a non-fatal sink, so a
 * misconfigured value never fails the build of this config.
 *
 * <p>When {@link #isEnabled()} is {@code false} (the default) no rotation takes place.
 *
 * <h3>Validation contract</h3>
 * <ul>
 *   <li><b>{@code mode}</b> — {@code off | match | threshold}. An unknown value logs a
 *       warning and falls back to {@link RotationMode#THRESHOLD}. A missing/blank mode
 *       defers to {@code enabled}:
 *       {@code enabled=true} ⇒ {@code threshold}, {@code enabled=false} ⇒ {@code off}.</li>
 *   <li><b>{@code max-duration-minutes}</b> — clamped to {@code [1, 1440]}; out-of-range
 *       values warn and clamp; non-positive values warn and fall back to the default
 *       {@code 30}.</li>
 *   <li><b>{@code max-size-mb}</b> — clamped to {@code [1, 200]}; out-of-range values
 *       warn and clamp; non-positive values warn and fall back to the default
 *       {@code 200}.</li>
 * </ul>
 *
 * <p>A config that resolves to {@link RotationMode#OFF}, or has {@code enabled=false},
 * disables recording rotation — {@link #isEnabled()} is {@code false}.
 */
public final class RotationConfig {

    /** The rotation strategies. Defaults to {@link #OFF}. */
    public enum RotationMode {
        /** Never rotate. */
        OFF,
        /** Rotate when latched, or when the duration or size threshold is crossed. */
        MATCH,
        /** Rotate when the duration or size threshold is crossed. */
        THRESHOLD
    }

    /** Inclusive lower bound (whole minutes) for the max-duration threshold. */
    public static final int MIN_DURATION_MINUTES = 1;
    /** Inclusive upper bound (whole minutes) for the max-duration threshold. */
    public static final int MAX_DURATION_MINUTES = 1_440; // one day
    /** Inclusive lower bound (MB) for the max-size threshold. */
    public static final int MIN_SIZE_MB = 1;
    /** Inclusive upper bound (MB) for the max-size threshold. */
    public static final int MAX_SIZE_MB = 200;
    /** Default max-duration threshold (whole minutes). */
    public static final int DEFAULT_DURATION_MINUTES = 30;
    /** Default max-size threshold (MB). */
    public static final int DEFAULT_SIZE_MB = 200;

    private final boolean enabled;
    private final RotationMode mode;
    private final int maxDurationMinutes;
    private final int maxSizeMb;

    private RotationConfig(
            boolean enabled,
            RotationMode mode,
            int maxDurationMinutes,
            int maxSizeMb) {
        this.enabled = enabled;
        this.mode = mode;
        this.maxDurationMinutes = maxDurationMinutes;
        this.maxSizeMb = maxSizeMb;
    }

    /** Defaults: rotation disabled, OFF mode, 30 min / 200 MB thresholds. */
    public static RotationConfig defaults() {
        return new RotationConfig(false, RotationMode.OFF, DEFAULT_DURATION_MINUTES, DEFAULT_SIZE_MB);
    }

    /** A disabled rotation config: {@link RotationMode#OFF}, defaults retained. */
    public static RotationConfig disabled() {
        // Defaults are kept so the getters never return zero, even when rotation is off.
        return new RotationConfig(false, RotationMode.OFF, DEFAULT_DURATION_MINUTES, DEFAULT_SIZE_MB);
    }

    /**
     * Builds a config from raw {@code recording.rotation.*} settings, clamping each value to its bounded
     * range. A non-positive value falls back to the default and an out-of-range value is clamped to a
     * range bound, each reported through {@code warningSink}.
     *
     * <p>An absent/blank mode follows {@code enabled}: {@code true} means {@link RotationMode#THRESHOLD}.
     */
    public static RotationConfig fromSettings(
            boolean enabled,
            String modeText,
            int maxDurationMinutes,
            int maxSizeMb,
            Consumer<String> warningSink) {
        // A null sink becomes a no-op, so the validators never need to null-check it.
        Consumer<String> sink = warningSink != null ? warningSink : message -> {};
        RotationMode mode = parseMode(modeText, enabled, sink);
        // OFF disables rotation even when `enabled` is true.
        boolean effectiveEnabled = enabled && mode != RotationMode.OFF;
        int clampedDuration = validateBounded(
                "max-duration-minutes", maxDurationMinutes,
                MIN_DURATION_MINUTES, MAX_DURATION_MINUTES, DEFAULT_DURATION_MINUTES, sink);
        int clampedSize = validateBounded(
                "max-size-mb", maxSizeMb,
                MIN_SIZE_MB, MAX_SIZE_MB, DEFAULT_SIZE_MB, sink);
        // The parsed mode is kept even when rotation ends up disabled. For example, enabled=false
        // with "match" gives isEnabled() false but mode() MATCH, so callers must check isEnabled()
        // first.
        return new RotationConfig(effectiveEnabled, mode, clampedDuration, clampedSize);
    }

    /**
     * Parse and validate the three {@code recording.rotation.*} values. Invalid values
     * never throw — they are clamped or replaced with a safe fallback, and a human-readable
     * warning is emitted through {@code warnSink} describing what was clamped or defaulted.
     *
     * @param enabled             {@code recording.rotation.enabled}
     * @param modeRaw             {@code recording.rotation.mode} as a raw string (may be null/blank/unknown)
     * @param maxDurationMinutesRaw {@code recording.rotation.max-duration-minutes} (raw)
     * @param maxSizeMbRaw        {@code recording.rotation.max-size-mb} (raw)
     * @param warnSink            receives a warning per clamped/defaulted/unknown value; may be null
     * @return the resolved rotation config
     */
    public static RotationConfig parse(boolean enabled,
                                       String modeRaw,
                                       int maxDurationMinutesRaw,
                                       int maxSizeMbRaw,
                                       Consumer<String> warnSink) {
        // A null sink is replaced so the helpers can call accept unconditionally.
        if (warnSink == null) {
            warnSink = w -> {
                // silent sink for callers that do not care about warnings
            };
        }

        // The mode is resolved first, because a blank mode depends on enabled.
        RotationMode mode = parseMode(modeRaw, enabled, warnSink);
        // A disabled master switch forces OFF regardless of the resolved mode; an explicit
        // OFF mode is OFF even when enabled=true.
        boolean effectivelyEnabled = enabled && mode != RotationMode.OFF;

        // The limits are validated and warned about even when rotation ends up disabled.
        int maxDuration = clampOption("max-duration-minutes", maxDurationMinutesRaw,
                MIN_DURATION_MINUTES, MAX_DURATION_MINUTES, DEFAULT_DURATION_MINUTES, warnSink);
        int maxSize = clampOption("max-size-mb", maxSizeMbRaw,
                MIN_SIZE_MB, MAX_SIZE_MB, DEFAULT_SIZE_MB, warnSink);

        // The mode is kept as parsed even when disabled. For example, enabled=false with
        // mode=match gives isEnabled() false but getMode() MATCH.
        return new RotationConfig(effectivelyEnabled, mode, maxDuration, maxSize);
    }

    /**
     * Resolves the {@code recording.rotation.mode} setting. Absent/blank follows {@code enabled};
     * an unknown value warns and falls back to THRESHOLD.
     */
    private static RotationMode parseMode(String modeText, boolean enabled, Consumer<String> warningSink) {
        if (modeText == null || modeText.trim().isEmpty()) {
            // No explicit mode: follow the enabled flag.
            return enabled ? RotationMode.THRESHOLD : RotationMode.OFF;
        }
        // Locale.ROOT keeps case folding independent of the default locale, so "MATCH" and " Match
        // " both resolve to MATCH.
        String token = modeText.trim().toLowerCase(Locale.ROOT);
        if ("off".equals(token)) {
            return RotationMode.OFF;
        }
        if ("match".equals(token)) {
            return RotationMode.MATCH;
        }
        if ("threshold".equals(token)) {
            return RotationMode.THRESHOLD;
        }
        // The warning quotes the raw, untrimmed text.
        warningSink.accept("recording.rotation.mode '" + modeText + "' is not one of off|match|threshold; using 'threshold'.");
        return RotationMode.THRESHOLD;
    }

    /** Returns the value unchanged when valid; a non-positive value takes {@code defaultValue}, a value
     * outside {@code [min, max]} is clamped to the nearest bound. Either way a warning is emitted. */
    private static int validateBounded(
            String key,
            int value,
            int min,
            int max,
            int defaultValue,
            Consumer<String> warningSink) {
        // Both minimums are 1, so every value below the minimum is non-positive and lands here. It
        // gets the default, not the minimum: max-duration-minutes 0 becomes 30, not 1.
        if (value <= 0) {
            warningSink.accept("recording.rotation." + key + " '" + value
                    + "' is not positive; using the default " + defaultValue + ".");
            return defaultValue;
        }
        if (value < min) {
            warningSink.accept("recording.rotation." + key + " '" + value
                    + "' is below the minimum " + min + "; clamping.");
            return min;
        }
        if (value > max) {
            // For example, max-size-mb 500 is clamped to 200, and max-duration-minutes 2000 is
            // clamped to 1440.
            warningSink.accept("recording.rotation." + key + " '" + value
                    + "' is above the maximum " + max + "; clamping.");
            return max;
        }
        return value;
    }

    private static int clampOption(String optionName,
                            int raw,
                            int min,
                            int max,
                            int fallback,
                            Consumer<String> warnSink) {
        // Non-positive values are checked first, so they get the default rather than the minimum.
        // For example, max-size-mb 0 gives 200, 500 clamps to 200 and 50 is kept; duration -5
        // gives 30 and 2000 clamps to 1440.
        if (raw <= 0) {
            warnSink.accept("recording.rotation." + optionName + " '" + raw
                    + "' is not positive; using the default " + fallback + ".");
            return fallback;
        }
        if (raw < min) {
            warnSink.accept("recording.rotation." + optionName + " '" + raw
                    + "' is below the minimum " + min + "; clamping.");
            return min;
        }
        if (raw > max) {
            warnSink.accept("recording.rotation." + optionName + " '" + raw
                    + "' is above the maximum " + max + "; clamping.");
            return max;
        }
        return raw;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The configured rotation strategy. */
    public RotationMode mode() {
        return mode;
    }

    public int maxDurationMinutes() {
        return maxDurationMinutes;
    }

    public int maxSizeMb() {
        return maxSizeMb;
    }

    /** The max-duration threshold in milliseconds. */
    public long maxDurationMillis() {
        // The long literal makes the multiplication long; 1440 minutes gives 86,400,000 ms.
        return maxDurationMinutes * 60_000L;
    }

    /** The max-size threshold in bytes. */
    public long maxSizeBytes() {
        // Computed in long; 200 MB gives 209,715,200 bytes.
        return maxSizeMb * 1_024L * 1_024L;
    }

    /** The resolved mode. */
    public RotationMode getMode() {
        return mode;
    }

    public int getMaxDurationMinutes() {
        return maxDurationMinutes;
    }

    public int getMaxSizeMb() {
        return maxSizeMb;
    }

    /** {@link #getMaxDurationMinutes()} expressed in milliseconds. */
    public long getMaxDurationMillis() {
        // The long literal forces long arithmetic. For example, 30 minutes gives 1,800,000 ms and
        // 1440 gives 86,400,000.
        return maxDurationMinutes * 60_000L;
    }

    /** {@link #getMaxSizeMb()} expressed in bytes (mebibytes). */
    public long getMaxSizeBytes() {
        // For example, 200 gives 209,715,200 bytes and 1 gives 1,048,576.
        return maxSizeMb * 1024L * 1024L;
    }

    @Override
    public String toString() {
        return "RotationConfig{enabled=" + enabled
                + ", mode=" + mode
                + ", maxDurationMinutes=" + maxDurationMinutes
                + ", maxSizeMb=" + maxSizeMb + "}";
    }
}
