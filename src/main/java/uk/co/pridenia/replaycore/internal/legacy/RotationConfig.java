package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Validated configuration for live rotation.
 */
public final class RotationConfig {

    /** The rotation mode. */
    public enum RotationMode {
        /** Rotation disabled. */
        OFF,
        /** Match-bounded rotation with a threshold safety net. */
        MATCH,
        /** Rotation by duration and size thresholds only. */
        THRESHOLD
    }

    /** Clamp range for {@code max-duration-minutes}. */
    public static final int MIN_DURATION_MINUTES = 1;
    public static final int MAX_DURATION_MINUTES = 1440; // 24 h ceiling
    /** Clamp range for {@code max-size-mb}. */
    public static final int MIN_SIZE_MB = 1;
    public static final int MAX_SIZE_MB = 200;
    /** Defaults. */
    public static final int DEFAULT_DURATION_MINUTES = 30;
    public static final int DEFAULT_SIZE_MB = 200;

    private final boolean enabled;
    private final RotationMode mode;
    private final int maxDurationMinutes;
    private final int maxSizeMb;

    /**
     * Instances come only from the factories, so the numeric fields are always within their clamp
     * ranges.
     */
    private RotationConfig(boolean enabled, RotationMode mode, int maxDurationMinutes, int maxSizeMb) {
        this.enabled = enabled;
        this.mode = mode;
        this.maxDurationMinutes = maxDurationMinutes;
        this.maxSizeMb = maxSizeMb;
    }

    /** The disabled default (rotation off). */
    public static RotationConfig disabled() {
        // Even when disabled, the config carries defaults, so the getters still return in-range
        // values.
        return new RotationConfig(false, RotationMode.OFF, DEFAULT_DURATION_MINUTES, DEFAULT_SIZE_MB);
    }

    /**
     * Builds a config from raw settings, normalized and validated.
     *
     * @param legacyEnabled the {@code enabled} boolean; also picks the mode when none is given
     * @param rawMode the {@code mode} string (nullable)
     * @param rawDurationMinutes the {@code max-duration-minutes} (≤ 0 ⇒ default)
     * @param rawSizeMb the {@code max-size-mb} (≤ 0 ⇒ default)
     * @param logger receives a fallback/clamp reason per rejected value
     * @return the validated, normalized config
     */
    public static RotationConfig fromSettings(boolean legacyEnabled, String rawMode, int rawDurationMinutes,
                                              int rawSizeMb, Consumer<String> logger) {
        // A null logger becomes a no-op, so rejection reasons are silently dropped.
        Consumer<String> log = logger == null ? new Consumer<String>() {
            @Override
            public void accept(String message) {
            }
        } : logger;

        // The mode is parsed whatever the flag says. For example, false with "match" keeps MATCH
        // but gives enabled false.
        RotationMode mode = parseMode(rawMode, legacyEnabled, log);
        // Enabled only when the flag is set and the mode is not off.
        boolean enabled = legacyEnabled && mode != RotationMode.OFF;

        int maxDurationMinutes = clampSetting("max-duration-minutes", rawDurationMinutes,
                MIN_DURATION_MINUTES, MAX_DURATION_MINUTES, DEFAULT_DURATION_MINUTES, log);
        int maxSizeMb = clampSetting("max-size-mb", rawSizeMb, MIN_SIZE_MB, MAX_SIZE_MB, DEFAULT_SIZE_MB, log);

        return new RotationConfig(enabled, mode, maxDurationMinutes, maxSizeMb);
    }

    /** Resolves the mode string + enabled flag, falling back to {@link RotationMode#THRESHOLD}. */
    private static RotationMode parseMode(String rawMode, boolean legacyEnabled, Consumer<String> log) {
        if (rawMode == null || rawMode.trim().isEmpty()) {
            // Absent mode: enabled false ⇒ off; enabled true ⇒ threshold.
            return legacyEnabled ? RotationMode.THRESHOLD : RotationMode.OFF;
        }
        String normalized = rawMode.trim().toLowerCase(Locale.ROOT);
        if ("off".equals(normalized)) {
            return RotationMode.OFF;
        }
        if ("match".equals(normalized)) {
            return RotationMode.MATCH;
        }
        if ("threshold".equals(normalized)) {
            return RotationMode.THRESHOLD;
        }
        // The raw, untrimmed value is logged, and any unknown mode falls back to threshold.
        log.accept("recording.rotation.mode '" + rawMode + "' is not one of off|match|threshold; using 'threshold'.");
        return RotationMode.THRESHOLD;
    }

    /** Clamps one numeric setting into {@code [min, max]}, defaulting non-positive values. */
    private static int clampSetting(String key, int raw, int min, int max, int def, Consumer<String> log) {
        // Zero and negative values both take the default. For example, max-size-mb -5 gives 200,
        // 500 clamps to 200, and a duration of 2000 clamps to 1440.
        if (raw <= 0) {
            log.accept("recording.rotation." + key + " '" + raw + "' is not positive; using the default " + def + ".");
            return def;
        }
        if (raw < min) {
            log.accept("recording.rotation." + key + " '" + raw + "' is below the minimum " + min + "; clamping.");
            return min;
        }
        if (raw > max) {
            log.accept("recording.rotation." + key + " '" + raw + "' is above the maximum " + max + "; clamping.");
            return max;
        }
        return raw;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public RotationMode getMode() {
        return mode;
    }

    public int getMaxDurationMinutes() {
        return maxDurationMinutes;
    }

    public int getMaxSizeMb() {
        return maxSizeMb;
    }

    /** @return the rotation duration threshold in milliseconds. */
    public long getMaxDurationMillis() {
        // The value is cast to long before multiplying. For example, 30 minutes gives 1,800,000
        // ms.
        return (long) maxDurationMinutes * 60_000L;
    }

    /** @return the rotation size threshold in bytes. */
    public long getMaxSizeBytes() {
        // For example, 200 MB gives 209,715,200 bytes.
        return (long) maxSizeMb * 1024L * 1024L;
    }

    @Override
    public String toString() {
        return "RotationConfig{enabled=" + enabled + ", mode=" + mode
                + ", maxDurationMinutes=" + maxDurationMinutes
                + ", maxSizeMb=" + maxSizeMb + "}";
    }
}
