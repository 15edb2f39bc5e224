/*
 * Holds validated retention settings: an enabled flag, caps on file count, gigabytes and age in
 * days, and a delete-after-upload flag. create clamps each cap into the range from 0 to its limit
 * and reports every adjustment to an optional callback. createDefault returns the fixed defaults.
 * Getters also turn the caps into bytes and milliseconds.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.function.Consumer;

public final class RetentionConfig {

    /**
     * A cap of 0 means off, so by default the file count is not capped.
     */
    public static final int DEFAULT_MAX_FILES = 0;
    public static final int DEFAULT_MAX_GB = 10;
    public static final int DEFAULT_MAX_AGE_DAYS = 14;
    /**
     * Upper bounds applied by create; larger inputs are reduced to these.
     */
    public static final int LIMIT_MAX_FILES = 1_000_000;
    public static final int LIMIT_MAX_GB = 100_000;
    public static final int LIMIT_MAX_AGE_DAYS = 3650;

    private final boolean enabled;
    private final int maxFiles;
    private final int maxGb;
    private final int maxAgeDays;
    private final boolean deleteAfterUpload;

    private RetentionConfig(boolean enabled,
                            int maxFiles,
                            int maxGb,
                            int maxAgeDays,
                            boolean deleteAfterUpload) {
        this.enabled = enabled;
        this.maxFiles = maxFiles;
        this.maxGb = maxGb;
        this.maxAgeDays = maxAgeDays;
        this.deleteAfterUpload = deleteAfterUpload;
    }

    /**
     * Uses the defaults directly, with no clamping or reporting; every default is within its
     * limit.
     */
    public static RetentionConfig createDefault() {
        return new RetentionConfig(
                true,
                DEFAULT_MAX_FILES,
                DEFAULT_MAX_GB,
                DEFAULT_MAX_AGE_DAYS,
                true);
    }

    public static RetentionConfig create(boolean enabled,
                                         int maxFiles,
                                         int maxGb,
                                         int maxAgeDays,
                                         boolean deleteAfterUpload,
                                         Consumer<String> reporter) {
        // A null reporter becomes a no-op, so clampSetting can report without a null check.
        Consumer<String> sink = reporter == null ? null : reporter;
        if (sink == null) {
            sink = message -> {
            };
        }
        int clampedFiles = clampSetting("max-files", maxFiles, LIMIT_MAX_FILES, sink);
        int clampedGb = clampSetting("max-gb", maxGb, LIMIT_MAX_GB, sink);
        int clampedAge = clampSetting("max-age-days", maxAgeDays, LIMIT_MAX_AGE_DAYS, sink);
        return new RetentionConfig(enabled, clampedFiles, clampedGb, clampedAge, deleteAfterUpload);
    }

    /**
     * Negative values become 0 (off) and values above the limit become the limit, each with one
     * message. In-range values pass silently. Example: max-gb 150000 is reported and returns
     * 100000.
     */
    private static int clampSetting(String key, int value, int limit, Consumer<String> reporter) {
        if (value < 0) {
            reporter.accept("recording.retention." + key + " '" + value + "' is negative; treating as 0 (off).");
            return 0;
        }
        if (value > limit) {
            reporter.accept("recording.retention." + key + " '" + value + "' is above the maximum " + limit + "; clamping.");
            return limit;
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

    public long getMaxBytes() {
        // 1024L makes the product a long, so even the 100000 GB limit (about 1.07e14 bytes) does
        // not overflow; 10 GB gives 10737418240.
        return maxGb * 1024L * 1024L * 1024L;
    }

    public long getMaxAgeMillis() {
        // Long arithmetic as above: the default 14 days gives 1209600000 ms, and 0 gives 0, which
        // the sweeper treats as no age limit.
        return maxAgeDays * 24L * 60L * 60L * 1000L;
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
}
