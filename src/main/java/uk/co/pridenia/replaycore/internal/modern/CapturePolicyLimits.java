/*
 * Holds eight capture-policy settings as an immutable value whose fields are set once at
 * construction. The private constructor stores its arguments without checks. Instances come from
 * defaults(), which uses the DEFAULT constants, or from create and createWithReporter, which pass
 * each argument through clampInt or clampLong against its MIN and MAX constants. A value outside
 * its range is replaced by the nearer bound, and one message per corrected setting goes to a
 * reporter; create supplies none, so its messages are dropped. Every DEFAULT constant lies inside
 * its own range.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.function.Consumer;

/**
 * Capture policy bounds.
 */
public final class CapturePolicyLimits {

    /**
     * Terrain byte budget in MiB, with inclusive bounds of 8 to 512; the default 96 sits inside
     * that range.
     */
    public static final int DEFAULT_TERRAIN_BYTE_BUDGET_MB = 96;

    public static final int MIN_TERRAIN_BYTE_BUDGET_MB = 8;

    public static final int MAX_TERRAIN_BYTE_BUDGET_MB = 512;

    /**
     * Terrain chunk safety net is a plain count with no unit, accepted from 1,024 to 131,072 with
     * a default of 16,384.
     */
    public static final int DEFAULT_TERRAIN_CHUNK_SAFETY_NET = 16384;

    public static final int MIN_TERRAIN_CHUNK_SAFETY_NET = 1024;

    public static final int MAX_TERRAIN_CHUNK_SAFETY_NET = 131072;

    /**
     * Disk bandwidth is a long in bytes per second. Zero is both the minimum and the default, so a
     * negative input clamps to 0, and defaults() also yields 0.
     */
    public static final long MIN_DISK_BANDWIDTH_BYTES_PER_SECOND = 0;

    public static final long DEFAULT_DISK_BANDWIDTH_BYTES_PER_SECOND = 0;

    /**
     * 1024^3 = 1,073,741,824 bytes per second, computed in long arithmetic through the L suffixes;
     * larger inputs clamp down to it.
     */
    public static final long MAX_DISK_BANDWIDTH_BYTES_PER_SECOND = 1024L * 1024L * 1024L;

    public static final int DEFAULT_MEMORY_BUFFER_MB = 64;

    public static final int MIN_MEMORY_BUFFER_MB = 8;

    public static final int MAX_MEMORY_BUFFER_MB = 512;

    /**
     * Queue capacity ranges from 1 to 1,000, so zero or a negative capacity becomes 1.
     */
    public static final int DEFAULT_QUEUE_CAPACITY = 16;

    public static final int MIN_QUEUE_CAPACITY = 1;

    public static final int MAX_QUEUE_CAPACITY = 1000;

    public static final int DEFAULT_MAX_RECORDING_SIZE_MB = 10240;

    public static final int MIN_MAX_RECORDING_SIZE_MB = 64;

    /**
     * 100 * 1024 = 102,400 MiB; the default of 10,240 MiB lies well inside the 64 to 102,400
     * range.
     */
    public static final int MAX_MAX_RECORDING_SIZE_MB = 100 * 1024;

    public static final int DEFAULT_LOCAL_SPOOL_RETENTION_DAYS = 30;

    public static final int MIN_LOCAL_SPOOL_RETENTION_DAYS = 1;

    /**
     * Retention is capped at 3,650 days; zero or negative days clamp to 1.
     */
    public static final int MAX_LOCAL_SPOOL_RETENTION_DAYS = 3650;

    public static final int DEFAULT_UPLOAD_CONCURRENCY = 2;

    public static final int MIN_UPLOAD_CONCURRENCY = 1;

    public static final int MAX_UPLOAD_CONCURRENCY = 16;

    /**
     * Stands in when the caller passes null, so clampInt and clampLong can call accept without a
     * null check. accept forwards to report, whose body does nothing, so messages are discarded.
     */
    private static final Consumer<String> NO_OP_REPORTER = new Consumer<String>() {

            public void report(String message) {
                // Defaults are silent.
            }

            @Override
            public void accept(String message) {
                report(message);
            }
        };

    private final int terrainByteBudgetMb;

    private final int terrainChunkSafetyNet;

    private final long diskBandwidthBytesPerSecond;

    private final int memoryBufferMb;

    private final int queueCapacity;

    private final int maxRecordingSizeMb;

    private final int localSpoolRetentionDays;

    private final int uploadConcurrency;

    /**
     * Stores the arguments as given with no range checks. The clamping factories keep them in
     * range, and defaults() relies on every DEFAULT constant already being in range.
     */
    private CapturePolicyLimits(int terrainByteBudgetMb, int terrainChunkSafetyNet,
            long diskBandwidthBytesPerSecond, int memoryBufferMb, int queueCapacity, int maxRecordingSizeMb,
            int localSpoolRetentionDays, int uploadConcurrency) {
        this.terrainByteBudgetMb = terrainByteBudgetMb;
        this.terrainChunkSafetyNet = terrainChunkSafetyNet;
        this.diskBandwidthBytesPerSecond = diskBandwidthBytesPerSecond;
        this.memoryBufferMb = memoryBufferMb;
        this.queueCapacity = queueCapacity;
        this.maxRecordingSizeMb = maxRecordingSizeMb;
        this.localSpoolRetentionDays = localSpoolRetentionDays;
        this.uploadConcurrency = uploadConcurrency;
    }

    /**
     * Builds a new instance straight from the DEFAULT constants, with no clamping and no messages.
     */
    public static CapturePolicyLimits defaults() {
        return new CapturePolicyLimits(
            DEFAULT_TERRAIN_BYTE_BUDGET_MB,
            DEFAULT_TERRAIN_CHUNK_SAFETY_NET,
            DEFAULT_DISK_BANDWIDTH_BYTES_PER_SECOND,
            DEFAULT_MEMORY_BUFFER_MB,
            DEFAULT_QUEUE_CAPACITY,
            DEFAULT_MAX_RECORDING_SIZE_MB,
            DEFAULT_LOCAL_SPOOL_RETENTION_DAYS,
            DEFAULT_UPLOAD_CONCURRENCY);
    }

    /**
     * Clamps values and discards the correction messages.
     */
    public static CapturePolicyLimits create(int terrainByteBudgetMb, int terrainChunkSafetyNet,
            long diskBandwidthBytesPerSecond, int memoryBufferMb, int queueCapacity, int maxRecordingSizeMb,
            int localSpoolRetentionDays, int uploadConcurrency) {
        // Passing null as the reporter makes createWithReporter substitute NO_OP_REPORTER, so
        // values are still corrected but nothing is reported.
        return createWithReporter(terrainByteBudgetMb, terrainChunkSafetyNet,
            diskBandwidthBytesPerSecond, memoryBufferMb, queueCapacity, maxRecordingSizeMb,
            localSpoolRetentionDays, uploadConcurrency, null);
    }

    /**
     * Clamps values and forwards a correction message to the
     * supplied reporter.
     */
    public static CapturePolicyLimits createWithReporter(int terrainByteBudgetMb,
            int terrainChunkSafetyNet, long diskBandwidthBytesPerSecond, int memoryBufferMb,
            int queueCapacity, int maxRecordingSizeMb, int localSpoolRetentionDays,
            int uploadConcurrency, Consumer<String> reporter) {
        // The null reporter is swapped for the silent one once, here, so none of the eight clamp
        // calls below ever receives null.
        Consumer<String> effectiveReporter = reporter == null ? NO_OP_REPORTER : reporter;
        // Arguments are evaluated left to right, so when several values are out of range the
        // reporter gets messages in constructor-parameter order, starting with the terrain byte
        // budget. Each clamp sends at most one message, and a reporter that throws aborts creation
        // before any instance exists.
        return new CapturePolicyLimits(
            clampInt("terrain byte budget (MiB)", terrainByteBudgetMb, MIN_TERRAIN_BYTE_BUDGET_MB,
                MAX_TERRAIN_BYTE_BUDGET_MB, effectiveReporter),
            clampInt("terrain chunk safety net", terrainChunkSafetyNet,
                MIN_TERRAIN_CHUNK_SAFETY_NET, MAX_TERRAIN_CHUNK_SAFETY_NET, effectiveReporter),
            clampLong("disk bandwidth (bytes/second)", diskBandwidthBytesPerSecond,
                MIN_DISK_BANDWIDTH_BYTES_PER_SECOND, MAX_DISK_BANDWIDTH_BYTES_PER_SECOND,
                effectiveReporter),
            clampInt("memory buffer (MiB)", memoryBufferMb, MIN_MEMORY_BUFFER_MB,
                MAX_MEMORY_BUFFER_MB, effectiveReporter),
            clampInt("queue capacity", queueCapacity, MIN_QUEUE_CAPACITY,
                MAX_QUEUE_CAPACITY, effectiveReporter),
            clampInt("maximum recording size (MiB)", maxRecordingSizeMb,
                MIN_MAX_RECORDING_SIZE_MB, MAX_MAX_RECORDING_SIZE_MB, effectiveReporter),
            clampInt("local spool retention (days)", localSpoolRetentionDays,
                MIN_LOCAL_SPOOL_RETENTION_DAYS, MAX_LOCAL_SPOOL_RETENTION_DAYS, effectiveReporter),
            clampInt("upload concurrency", uploadConcurrency, MIN_UPLOAD_CONCURRENCY,
                MAX_UPLOAD_CONCURRENCY, effectiveReporter));
    }

    /**
     * Returns min when value is below it, max when above it, and value otherwise, reporting only
     * in the first two cases. Example: queue capacity 0 with range 1 to 1000 reports "(0) is below
     * the minimum 1; clamping." and returns 1. A value of 1000 passes unchanged because both
     * bounds are inclusive. Assumes min <= max, which holds for every pair createWithReporter
     * passes.
     */
    private static int clampInt(String name, int value, int min, int max,
            Consumer<String> reporter) {
        if (value < min) {
            reporter.accept("capture policy limit '" + name + "' (" + value
                + ") is below the minimum " + min + "; clamping.");
            return min;
        }
        if (value > max) {
            reporter.accept("capture policy limit '" + name + "' (" + value
                + ") is above the maximum " + max + "; clamping.");
            return max;
        }
        return value;
    }

    /**
     * Same rule as clampInt, for the long-valued disk bandwidth. For example, -5 returns 0, and
     * 2,000,000,000 is above 1,073,741,824, so it returns that maximum.
     */
    private static long clampLong(String name, long value, long min, long max,
            Consumer<String> reporter) {
        if (value < min) {
            reporter.accept("capture policy limit '" + name + "' (" + value
                + ") is below the minimum " + min + "; clamping.");
            return min;
        }
        if (value > max) {
            reporter.accept("capture policy limit '" + name + "' (" + value
                + ") is above the maximum " + max + "; clamping.");
            return max;
        }
        return value;
    }

    public int getTerrainByteBudgetMb() {
        return terrainByteBudgetMb;
    }

    public int getTerrainChunkSafetyNet() {
        return terrainChunkSafetyNet;
    }

    public long getDiskBandwidthBytesPerSecond() {
        return diskBandwidthBytesPerSecond;
    }

    public int getMemoryBufferMb() {
        return memoryBufferMb;
    }

    public int getQueueCapacity() {
        return queueCapacity;
    }

    public int getMaxRecordingSizeMb() {
        return maxRecordingSizeMb;
    }

    public int getLocalSpoolRetentionDays() {
        return localSpoolRetentionDays;
    }

    public int getUploadConcurrency() {
        return uploadConcurrency;
    }

    /**
     * Lists all eight fields in constructor order, which shows the effective values after any
     * clamping.
     */
    @Override
    public String toString() {
        return "CapturePolicyLimits{terrainByteBudgetMb=" + terrainByteBudgetMb
            + ", terrainChunkSafetyNet=" + terrainChunkSafetyNet
            + ", diskBandwidthBytesPerSecond=" + diskBandwidthBytesPerSecond
            + ", memoryBufferMb=" + memoryBufferMb
            + ", queueCapacity=" + queueCapacity
            + ", maxRecordingSizeMb=" + maxRecordingSizeMb
            + ", localSpoolRetentionDays=" + localSpoolRetentionDays
            + ", uploadConcurrency=" + uploadConcurrency + "}";
    }
}
