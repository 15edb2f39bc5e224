package uk.co.pridenia.replaycore.internal.legacy;

import java.util.function.Consumer;

/**
 * Immutable value describing how finalized ReplayCore recordings are pruned
 * from the local recordings directory by the {@link RecordingRetentionSweeper}.
 * <p>
 * The defaults are 10 GiB and 14 days, with no file-count cap.
 * <p>
 * Each limit is independent, and a {@code 0} value disables that specific limit. A
 * {@code false} {@code enabled} flag disables the sweeper entirely.
 */
public final class RetentionConfig {

    /** Default file-count cap (0 = unlimited). */
    public static final int DEFAULT_MAX_FILES = 0;
    /** Default size cap in gibibytes. */
    public static final int DEFAULT_MAX_GB = 10;
    /** Default age cap in days. */
    public static final int DEFAULT_MAX_AGE_DAYS = 14;

    /** Absolute upper bound on {@code max-files}. */
    public static final int MAX_FILES_LIMIT = 1_000_000;
    /** Absolute upper bound on {@code max-gb}. */
    public static final int MAX_GB_LIMIT = 100_000;
    /** Absolute upper bound on {@code max-age-days}. */
    public static final int MAX_AGE_DAYS_LIMIT = 3_650;

    private final boolean enabled;
    private final int maxFiles;
    private final int maxGb;
    private final int maxAgeDays;
    private final boolean deleteAfterUpload;

    /**
     * Private, so instances come only from defaults() and create(). Every limit therefore lies
     * between 0 and its *_LIMIT.
     */
    private RetentionConfig(boolean enabled, int maxFiles, int maxGb, int maxAgeDays, boolean deleteAfterUpload) {
        this.enabled = enabled;
        this.maxFiles = maxFiles;
        this.maxGb = maxGb;
        this.maxAgeDays = maxAgeDays;
        this.deleteAfterUpload = deleteAfterUpload;
    }

    /** Returns a config with the default retention settings. */
    public static RetentionConfig defaults() {
        // Retention and delete-after-upload are both on by default.
        return new RetentionConfig(
                true,
                DEFAULT_MAX_FILES,
                DEFAULT_MAX_GB,
                DEFAULT_MAX_AGE_DAYS,
                true
        );
    }

    /**
     * Builds a config, clamping any out-of-range setting back to a safe value and
     * logging a warning each time it has to. {@code null} disables logging. Negative
     * values are replaced with {@code 0} (off).
     */
    public static RetentionConfig create(boolean enabled,
                                         int maxFiles,
                                         int maxGb,
                                         int maxAgeDays,
                                         boolean deleteAfterUpload,
                                         Consumer<String> logger) {
        // A null logger becomes a no-op so that clampSetting can log unconditionally.
        Consumer<String> sink = logger == null ? new NoOpConsumer() : logger;
        int resolvedMaxFiles = clampSetting("max-files", maxFiles, MAX_FILES_LIMIT, sink);
        int resolvedMaxGb = clampSetting("max-gb", maxGb, MAX_GB_LIMIT, sink);
        int resolvedMaxAgeDays = clampSetting("max-age-days", maxAgeDays, MAX_AGE_DAYS_LIMIT, sink);
        return new RetentionConfig(enabled, resolvedMaxFiles, resolvedMaxGb, resolvedMaxAgeDays, deleteAfterUpload);
    }

    /**
     * Zero passes through silently as "off"; only negatives and values above max are logged. For
     * example, a max-age-days of 5000 becomes 3650 with a warning.
     */
    private static int clampSetting(String key, int value, int max, Consumer<String> logger) {
        if (value < 0) {
            logger.accept("recording.retention." + key + " '" + value + "' is negative; treating as 0 (off).");
            return 0;
        }
        if (value > max) {
            logger.accept("recording.retention." + key + " '" + value + "' is above the maximum " + max + "; clamping.");
            return max;
        }
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getMaxFiles() {
        return maxFiles;
    }

    public int getMaxGb() {
        return maxGb;
    }

    public int getMaxAgeDays() {
        return maxAgeDays;
    }

    public boolean isDeleteAfterUpload() {
        return deleteAfterUpload;
    }

    /** Returns the configured size cap in bytes (0 when disabled). */
    public long getMaxBytes() {
        // Widened to long before multiplying, because the 100,000 GiB cap is about 1.07e14 bytes.
        // The default of 10 GiB gives 10,737,418,240 bytes.
        return (long) maxGb * 1024L * 1024L * 1024L;
    }

    /** Returns the configured age cap in milliseconds (0 when disabled). */
    public long getMaxAgeMillis() {
        // The default 14 days is 1,209,600,000 ms. The 3,650-day cap is 315,360,000,000 ms, which
        // exceeds the int range.
        return (long) maxAgeDays * 24L * 60L * 60L * 1000L;
    }

    @Override
    public String toString() {
        return "RetentionConfig{"
                + "enabled=" + enabled
                + ", maxFiles=" + maxFiles
                + ", maxGb=" + maxGb
                + ", maxAgeDays=" + maxAgeDays
                + ", deleteAfterUpload=" + deleteAfterUpload
                + '}';
    }

    private static final class NoOpConsumer implements Consumer<String> {
        @Override
        public void accept(String message) {
            // No-op in fallback logger.
        }
    }
}
