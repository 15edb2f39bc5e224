/*
 * Builds an immutable set of eight capture limits, each held inside a fixed MIN..MAX range.
 * defaults() uses the DEFAULT_ constants directly, while both create overloads pass every argument
 * through clampInt or clampLong. Those helpers replace an out-of-range value with the nearer bound
 * and send one message per clamped field to the diagnostics sink. The constructor is private, so
 * instances come only from these factories and every getter returns a value already inside its
 * range.
 */
package uk.co.pridenia.replaycore.internal.legacy;

/**
 * Resource limits used when applying capture policy. Values outside each
 * limit's range are clamped and reported to an optional diagnostics sink.
 */
public final class CapturePolicyLimits {

    /**
     * Terrain byte budget in MiB, range 8..512. This default and every other DEFAULT_ constant lie
     * inside their own ranges, which is why defaults() can skip clamping.
     */
    public static final int DEFAULT_TERRAIN_BYTE_BUDGET_MB = 96;
    public static final int MIN_TERRAIN_BYTE_BUDGET_MB = 8;
    public static final int MAX_TERRAIN_BYTE_BUDGET_MB = 512;

    /**
     * A plain count with no unit in its name: range 1,024..131,072, default 16,384.
     */
    public static final int DEFAULT_TERRAIN_CHUNK_SAFETY_NET = 16_384;
    public static final int MIN_TERRAIN_CHUNK_SAFETY_NET = 1_024;
    public static final int MAX_TERRAIN_CHUNK_SAFETY_NET = 131_072;

    /**
     * Disk bandwidth is the only long limit and the only one whose minimum and default are both
     * zero. A zero input therefore passes unclamped, while any negative input is raised to zero.
     * The maximum is 1,073,741,824 bytes per second (2^30).
     */
    public static final long MIN_DISK_BANDWIDTH_BYTES_PER_SECOND = 0L;
    public static final long DEFAULT_DISK_BANDWIDTH_BYTES_PER_SECOND = 0L;
    public static final long MAX_DISK_BANDWIDTH_BYTES_PER_SECOND = 1_073_741_824L;

    public static final int DEFAULT_MEMORY_BUFFER_MB = 64;
    public static final int MIN_MEMORY_BUFFER_MB = 8;
    public static final int MAX_MEMORY_BUFFER_MB = 512;

    public static final int DEFAULT_QUEUE_CAPACITY = 16;
    public static final int MIN_QUEUE_CAPACITY = 1;
    public static final int MAX_QUEUE_CAPACITY = 1_000;

    /**
     * Recording size cap in MiB: default 10,240, range 64..102,400. The matching field and getter
     * carry a max prefix that the constants lack.
     */
    public static final int DEFAULT_RECORDING_SIZE_MB = 10_240;
    public static final int MIN_RECORDING_SIZE_MB = 64;
    public static final int MAX_RECORDING_SIZE_MB = 102_400;

    public static final int DEFAULT_LOCAL_SPOOL_RETENTION_DAYS = 30;
    public static final int MIN_LOCAL_SPOOL_RETENTION_DAYS = 1;
    public static final int MAX_LOCAL_SPOOL_RETENTION_DAYS = 3_650;

    public static final int DEFAULT_UPLOAD_CONCURRENCY = 2;
    public static final int MIN_UPLOAD_CONCURRENCY = 1;
    public static final int MAX_UPLOAD_CONCURRENCY = 16;

    /**
     * Stands in for a null diagnostics argument so the clamp helpers can call accept without a
     * null check; it drops every message.
     */
    private static final java.util.function.Consumer<String> NO_OP_SINK = message -> { };

    private final int terrainByteBudgetMb;
    private final int terrainChunkSafetyNet;
    private final long diskBandwidthBytesPerSecond;
    private final int memoryBufferMb;
    private final int queueCapacity;
    private final int maxRecordingSizeMb;
    private final int localSpoolRetentionDays;
    private final int uploadConcurrency;

    /**
     * Stores values without checking them, so callers inside the class pass only DEFAULT_
     * constants or results of clampInt and clampLong.
     */
    private CapturePolicyLimits(int terrainByteBudgetMb,
                int terrainChunkSafetyNet,
                long diskBandwidthBytesPerSecond,
                int memoryBufferMb,
                int queueCapacity,
                int maxRecordingSizeMb,
                int localSpoolRetentionDays,
                int uploadConcurrency) {
        this.terrainByteBudgetMb = terrainByteBudgetMb;
        this.terrainChunkSafetyNet = terrainChunkSafetyNet;
        this.diskBandwidthBytesPerSecond = diskBandwidthBytesPerSecond;
        this.memoryBufferMb = memoryBufferMb;
        this.queueCapacity = queueCapacity;
        this.maxRecordingSizeMb = maxRecordingSizeMb;
        this.localSpoolRetentionDays = localSpoolRetentionDays;
        this.uploadConcurrency = uploadConcurrency;
    }

    public static CapturePolicyLimits defaults() {
        return new CapturePolicyLimits(
                DEFAULT_TERRAIN_BYTE_BUDGET_MB,
                DEFAULT_TERRAIN_CHUNK_SAFETY_NET,
                DEFAULT_DISK_BANDWIDTH_BYTES_PER_SECOND,
                DEFAULT_MEMORY_BUFFER_MB,
                DEFAULT_QUEUE_CAPACITY,
                DEFAULT_RECORDING_SIZE_MB,
                DEFAULT_LOCAL_SPOOL_RETENTION_DAYS,
                DEFAULT_UPLOAD_CONCURRENCY);
    }

    public static CapturePolicyLimits create(int terrainByteBudgetMb,
                int terrainChunkSafetyNet,
                long diskBandwidthBytesPerSecond,
                int memoryBufferMb,
                int queueCapacity,
                int maxRecordingSizeMb,
                int localSpoolRetentionDays,
                int uploadConcurrency) {
        // Delegates with a null sink, so out-of-range values are still clamped but nothing is
        // reported.
        return create(
                terrainByteBudgetMb,
                terrainChunkSafetyNet,
                diskBandwidthBytesPerSecond,
                memoryBufferMb,
                queueCapacity,
                maxRecordingSizeMb,
                localSpoolRetentionDays,
                uploadConcurrency,
                null);
    }

    /**
     * Clamps each argument on its own, so one out-of-range field never affects another. Java
     * evaluates the arguments left to right, so diagnostics reach the sink in field order, from
     * terrain budget to upload concurrency. An exception thrown by the sink propagates out of this
     * method and no instance is created.
     */
    public static CapturePolicyLimits create(int terrainByteBudgetMb,
                                             int terrainChunkSafetyNet,
                                             long diskBandwidthBytesPerSecond,
                                             int memoryBufferMb,
                                             int queueCapacity,
                                             int maxRecordingSizeMb,
                                             int localSpoolRetentionDays,
                                             int uploadConcurrency,
                                             java.util.function.Consumer<String> diagnostics) {
        java.util.function.Consumer<String> sink = diagnostics == null ? NO_OP_SINK : diagnostics;
        return new CapturePolicyLimits(
                clampInt("terrain byte budget (MiB)", terrainByteBudgetMb,
                        MIN_TERRAIN_BYTE_BUDGET_MB, MAX_TERRAIN_BYTE_BUDGET_MB, sink),
                clampInt("terrain chunk safety net", terrainChunkSafetyNet,
                        MIN_TERRAIN_CHUNK_SAFETY_NET, MAX_TERRAIN_CHUNK_SAFETY_NET, sink),
                clampLong("disk bandwidth (bytes/second)", diskBandwidthBytesPerSecond,
                        MIN_DISK_BANDWIDTH_BYTES_PER_SECOND, MAX_DISK_BANDWIDTH_BYTES_PER_SECOND, sink),
                clampInt("memory buffer (MiB)", memoryBufferMb,
                        MIN_MEMORY_BUFFER_MB, MAX_MEMORY_BUFFER_MB, sink),
                clampInt("queue capacity", queueCapacity,
                        MIN_QUEUE_CAPACITY, MAX_QUEUE_CAPACITY, sink),
                clampInt("maximum recording size (MiB)", maxRecordingSizeMb,
                        MIN_RECORDING_SIZE_MB, MAX_RECORDING_SIZE_MB, sink),
                clampInt("local spool retention (days)", localSpoolRetentionDays,
                        MIN_LOCAL_SPOOL_RETENTION_DAYS, MAX_LOCAL_SPOOL_RETENTION_DAYS, sink),
                clampInt("upload concurrency", uploadConcurrency,
                        MIN_UPLOAD_CONCURRENCY, MAX_UPLOAD_CONCURRENCY, sink));
    }

    /**
     * Returns min when value < min and max when value > max, reporting only those two cases;
     * otherwise the value is returned unchanged. Example: queue capacity 0 with range 1..1,000
     * returns 1 and sends "capture policy limit 'queue capacity' (0) is below the minimum 1;
     * clamping."; 5,000 returns 1,000; 16 returns 16 with no message.
     */
    private static int clampInt(String label, int value, int min, int max, java.util.function.Consumer<String> sink) {
        if (value < min) {
            sink.accept("capture policy limit '" + label + "' ("
                    + value + ") is below the minimum " + min + "; clamping.");
            return min;
        }
        if (value > max) {
            sink.accept("capture policy limit '" + label + "' ("
                    + value + ") is above the maximum " + max + "; clamping.");
            return max;
        }
        return value;
    }

    /**
     * Same rule as clampInt, applied to the long disk-bandwidth field. Example: -1 becomes 0 with
     * a below-minimum message, and 2,000,000,000 becomes 1,073,741,824 with an above-maximum
     * message.
     */
    private static long clampLong(String label, long value, long min, long max, java.util.function.Consumer<String> sink) {
        if (value < min) {
            sink.accept("capture policy limit '" + label + "' ("
                    + value + ") is below the minimum " + min + "; clamping.");
            return min;
        }
        if (value > max) {
            sink.accept("capture policy limit '" + label + "' ("
                    + value + ") is above the maximum " + max + "; clamping.");
            return max;
        }
        return value;
    }

    /**
     * Always within 8..512, because every construction path either clamps the value or uses the
     * default.
     */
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

    @Override
    public String toString() {
        // Shows the stored values after clamping, not the raw values passed to create.
        return "CapturePolicyLimits{"
                + "terrainByteBudgetMb=" + terrainByteBudgetMb
                + ", terrainChunkSafetyNet=" + terrainChunkSafetyNet
                + ", diskBandwidthBytesPerSecond=" + diskBandwidthBytesPerSecond
                + ", memoryBufferMb=" + memoryBufferMb
                + ", queueCapacity=" + queueCapacity
                + ", maxRecordingSizeMb=" + maxRecordingSizeMb
                + ", localSpoolRetentionDays=" + localSpoolRetentionDays
                + ", uploadConcurrency=" + uploadConcurrency
                + '}';
    }

}
