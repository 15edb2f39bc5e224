package uk.co.pridenia.replaycore.internal.modern;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * The resolved, validated form of the {@code recording.rotation.*} config group,
 * handed to {@link ThrottlePolicy#forConfig(RotationConfig)}.
 *
 * <p>Pure resolution logic: the caller hands in the already-read scalar values and an
 * <em>issue sink</em> ({@link Consumer}{@code <String>}) for human-readable warnings;
 * this class never throws on bad input.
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

    /** Inclusive lower bound for {@code max-duration-minutes}. */
    public static final int MIN_DURATION_MINUTES = 1;
    /** Inclusive upper bound for {@code max-duration-minutes} (24 hours). */
    public static final int MAX_DURATION_MINUTES = 1440;
    /** Inclusive lower bound for {@code max-size-mb}. */
    public static final int MIN_SIZE_MB = 1;
    /** Inclusive upper bound for {@code max-size-mb}. */
    public static final int MAX_SIZE_MB = 200;
    /** Fallback when {@code max-duration-minutes} is non-positive. */
    public static final int DEFAULT_DURATION_MINUTES = 30;
    /** Fallback when {@code max-size-mb} is non-positive. */
    public static final int DEFAULT_SIZE_MB = 200;

    /** How rotation behaves, resolved from the {@code mode} string. */
    public enum RotationMode {
        /** No rotation. */
        OFF,
        /** Rotate at a natural boundary. */
        MATCH,
        /** Rotate when {@code max-duration-minutes} or {@code max-size-mb} is crossed. */
        THRESHOLD
    }

    private final boolean enabled;
    private final RotationMode mode;
    private final int maxDurationMinutes;
    private final int maxSizeMb;

    private RotationConfig(boolean enabled, RotationMode mode, int maxDurationMinutes, int maxSizeMb) {
        this.enabled = enabled;
        this.mode = mode;
        this.maxDurationMinutes = maxDurationMinutes;
        this.maxSizeMb = maxSizeMb;
    }

    /** A disabled rotation config: {@link RotationMode#OFF}, defaults retained. */
    public static RotationConfig disabled() {
        // Defaults are kept so the getters never return zero, even when rotation is off.
        return new RotationConfig(false, RotationMode.OFF, DEFAULT_DURATION_MINUTES, DEFAULT_SIZE_MB);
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

    private static RotationMode parseMode(String modeRaw, boolean enabled, Consumer<String> warnSink) {
        if (modeRaw == null || modeRaw.trim().isEmpty()) {
            // No explicit mode: defer to the master switch.
            return enabled ? RotationMode.THRESHOLD : RotationMode.OFF;
        }
        // Locale.ROOT keeps case folding independent of the default locale, so " Match " and
        // "THRESHOLD" are both accepted.
        switch (modeRaw.trim().toLowerCase(Locale.ROOT)) {
            case "off":
                return RotationMode.OFF;
            case "match":
                return RotationMode.MATCH;
            case "threshold":
                return RotationMode.THRESHOLD;
            default:
                // The warning quotes the raw, untrimmed value. The THRESHOLD fallback still leaves
                // isEnabled() false when enabled=false.
                warnSink.accept("recording.rotation.mode '" + modeRaw
                        + "' is not one of off|match|threshold; using 'threshold'.");
                return RotationMode.THRESHOLD;
        }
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

    /** True iff rotation is enabled and not {@link RotationMode#OFF}. */
    public boolean isEnabled() {
        return enabled;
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
