package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Background sweeper that deletes finalized `.replaycore` files older than the
 * configured retention window or beyond the configured size and file-count caps.
 * <p>
 * In the age pass, recordings still marked pending-upload are kept while they are
 * within {@link #GRACE_PERIOD_MILLIS} past the age cap. In the cap pass, recordings
 * that have a sidecar but no done marker are skipped. Recordings the
 * {@link ProtectedFilter} reports as protected are never deleted.
 * <p>
 * All disk I/O is defensive: a single delete failure does not abort the sweep, and a
 * runtime exception in a scheduled sweep is reported to the error sink instead of
 * killing the executor.
 */
public final class RecordingRetentionSweeper implements AutoCloseable {

    /** Default sweep cadence: every hour. */
    static final long DEFAULT_INTERVAL_MINUTES = 60L;
    /**
     * Extra time past the age cap during which a recording still marked
     * pending-upload survives the age pass.
     */
    static final long GRACE_PERIOD_MILLIS = TimeUnit.DAYS.toMillis(3L);

    private final Path recordingsDir;
    private final RetentionConfig config;
    private final UploadSpool sidecars;
    private final ProtectedFilter protectedFilter;
    private final Consumer<String> infoSink;
    private final Consumer<String> errorSink;
    private final long intervalMinutes;
    private final ScheduledExecutorService scheduler;

    /**
     * Creates a sweeper.
     *
     * @param recordingsDir the `.replaycore` recordings directory.
     * @param config retention limits to apply.
     * @param protectedFilter optional filter for recordings that must not be deleted.
     * @param infoSink optional sink that receives one-line success messages.
     * @param errorSink optional sink that receives delete failures.
     */
    public RecordingRetentionSweeper(Path recordingsDir,
                                     RetentionConfig config,
                                     ProtectedFilter protectedFilter,
                                     Consumer<String> infoSink,
                                     Consumer<String> errorSink) {
        this(recordingsDir, config, protectedFilter, infoSink, errorSink,
                DEFAULT_INTERVAL_MINUTES);
    }

    /**
     * Constructor with a custom sweep cadence.
     *
     * @param intervalMinutes positive sweep interval; values less than {@code 1}
     *                        are clamped to {@code 1}.
     */
    RecordingRetentionSweeper(Path recordingsDir,
                              RetentionConfig config,
                              ProtectedFilter protectedFilter,
                              Consumer<String> infoSink,
                              Consumer<String> errorSink,
                              long intervalMinutes) {
        this.recordingsDir = Objects.requireNonNull(recordingsDir, "recordingsDir");
        this.config = Objects.requireNonNull(config, "config");
        this.sidecars = new UploadSpool(recordingsDir, errorSink);
        // A null filter is replaced by one that protects nothing.
        this.protectedFilter = protectedFilter == null ? new ProtectedFilter() {
            @Override
            public boolean isProtected(Path recordingFile) {
                return false;
            }
        } : protectedFilter;
        this.infoSink = infoSink == null ? new NoOpConsumer() : infoSink;
        this.errorSink = errorSink == null ? new NoOpConsumer() : errorSink;
        // Clamped because scheduleAtFixedRate rejects a non-positive period.
        this.intervalMinutes = Math.max(1L, intervalMinutes);
        // A single thread means sweeps never overlap. A sweep longer than the interval delays the
        // next one instead of running alongside it.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "replaycore-retention-sweeper");
                // A daemon thread does not keep the JVM alive at shutdown.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * Starts the periodic sweeper when retention is enabled.
     * <p>
     * The first sweep fires after one interval, not immediately.
     */
    public void start() {
        // When retention is disabled nothing is scheduled, though sweep() can still be called
        // directly.
        if (!config.isEnabled()) {
            return;
        }
        this.scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // An exception escaping a fixed-rate task cancels all later runs, so it is caught
                // here.
                try {
                    sweep();
                } catch (RuntimeException ex) {
                    errorSink.accept("ReplayCore retention sweep failed: " + ex.getMessage());
                }
            }
        }, intervalMinutes, intervalMinutes, TimeUnit.MINUTES);
    }

    /**
     * Runs one sweep pass synchronously.
     *
     * @return the number of recording files that were deleted this pass.
     */
    int sweep() {
        // A missing directory is not an error; there is simply nothing to delete.
        if (!Files.isDirectory(recordingsDir)) {
            return 0;
        }
        List<RecordingFile> recordings = listRecordings();
        if (recordings.isEmpty()) {
            return 0;
        }
        // Sorted oldest first, because pass 2 deletes from the front of the list.
        recordings.sort(Comparator.comparingLong(new java.util.function.ToLongFunction<RecordingFile>() {
            @Override
            public long applyAsLong(RecordingFile recording) {
                return recording.lastModifiedMillis;
            }
        }));

        // One timestamp serves the whole pass, so every file is judged against the same clock.
        long now = System.currentTimeMillis();
        long maxAgeMillis = config.getMaxAgeMillis();
        long maxBytes = config.getMaxBytes();
        int maxFiles = config.getMaxFiles();

        // Pass 1: age sweep. Anything older than max-age-days is deleted unless it is
        // protected, or still pending upload and within the grace period.
        int deleted = 0;
        List<RecordingFile> survivors = new ArrayList<RecordingFile>(recordings.size());
        for (RecordingFile recording : recordings) {
            // A zero age cap disables pass 1, and every recording then goes on to pass 2.
            boolean tooOld = maxAgeMillis > 0L && now - recording.lastModifiedMillis > maxAgeMillis;
            // Protected recordings bypass the age delete and stay in survivors, so they still
            // count toward the caps in pass 2.
            if (tooOld && !this.protectedFilter.isProtected(recording.path)) {
                // With the default 14-day cap, a pending-upload recording 16 days old is kept. One
                // 18 days old is deleted even if still pending.
                boolean withinGrace = now - recording.lastModifiedMillis <= maxAgeMillis + GRACE_PERIOD_MILLIS;
                if (withinGrace && this.sidecars.isPendingUpload(recording.path)) {
                    survivors.add(recording);
                    continue;
                }
                // A recording whose delete fails is not added to survivors, so pass 2 neither
                // counts nor retries it.
                if (deleteRecording(recording)) {
                    deleted++;
                }
                continue;
            }
            survivors.add(recording);
        }

        // Pass 2: size and file-count caps. Recompute totals over the survivors and
        // delete the oldest until the caps fit.
        long totalBytes = 0L;
        for (RecordingFile recording : survivors) {
            totalBytes += recording.sizeBytes;
        }
        int totalCount = survivors.size();
        // Totals shrink only on successful deletes. Skipped recordings keep counting, so the caps
        // can still be exceeded when the loop ends.
        for (RecordingFile recording : survivors) {
            boolean sizeOverBudget = maxBytes > 0L && totalBytes > maxBytes;
            // For example, with maxFiles 3 and five survivors whose oldest is protected, the
            // second and third are deleted. The count then fits and the loop stops.
            boolean countOverBudget = maxFiles > 0 && totalCount > maxFiles;
            if (!sizeOverBudget && !countOverBudget) {
                break;
            }
            if (this.protectedFilter.isProtected(recording.path)) {
                continue;
            }
            // No grace window applies here: a sidecar without a done marker always blocks deletion
            // in this pass.
            if (!isSidecarSafe(recording.path)) {
                continue;
            }
            if (deleteRecording(recording)) {
                deleted++;
                totalBytes -= recording.sizeBytes;
                totalCount--;
            }
        }
        if (deleted > 0) {
            this.infoSink.accept("ReplayCore retention sweep deleted "
                    + deleted + " old recording(s) beyond the configured caps ("
                    + this.config + ").");
        }
        return deleted;
    }

    private boolean isSidecarSafe(Path recording) {
        // Safe once the upload is done, or when the recording has no sidecar at all.
        if (Files.exists(this.sidecars.donePath(recording))) {
            return true;
        }
        return !Files.exists(this.sidecars.sidecarPath(recording));
    }

    private boolean deleteRecording(RecordingFile recording) {
        try {
            // deleteIfExists counts an already vanished file as deleted. Upload artifacts are
            // removed only after the recording itself is gone.
            Files.deleteIfExists(recording.path);
            this.sidecars.removeUploadArtifacts(recording.path);
            return true;
        } catch (IOException ex) {
            this.errorSink.accept("ReplayCore retention sweep could not delete "
                    + recording.path.getFileName() + " (" + ex.getMessage() + ").");
            return false;
        }
    }

    private List<RecordingFile> listRecordings() {
        List<RecordingFile> results = new ArrayList<RecordingFile>();
        // Files.list is not recursive, and closing the stream releases the directory handle.
        try (Stream<Path> stream = Files.list(this.recordingsDir)) {
            java.util.Iterator<Path> iterator = stream.iterator();
            while (iterator.hasNext()) {
                Path path = iterator.next();
                if (!path.getFileName().toString().endsWith(".replaycore")
                        || !Files.isRegularFile(path)) {
                    continue;
                }
                long size;
                long modified;
                try {
                    size = Files.size(path);
                    modified = Files.getLastModifiedTime(path).toMillis();
                } catch (IOException ex) {
                    // Skip files that vanished mid-listing.
                    continue;
                }
                results.add(new RecordingFile(path, size, modified));
            }
        } catch (IOException e) {
            // After a listing failure, whatever was collected before it is returned, possibly
            // nothing.
            this.errorSink.accept("ReplayCore retention sweep could not list the recordings directory (" + e.getMessage() + ").");
        }
        return results;
    }

    /**
     * Read-only statistics on recordings still pending upload and recordings that
     * have a dead-letter file.
     */
    public static final class SweepStats {
        private final int markedCount;
        private final long oldestMarkedAgeMillis;
        private final int unmarkedCount;
        private final long oldestUnmarkedAgeMillis;
        private final List<Path> unmarkedPaths;

        private SweepStats(int markedCount,
                           long oldestMarkedAgeMillis,
                           int unmarkedCount,
                           long oldestUnmarkedAgeMillis,
                           List<Path> unmarkedPaths) {
            this.markedCount = markedCount;
            this.oldestMarkedAgeMillis = oldestMarkedAgeMillis;
            this.unmarkedCount = unmarkedCount;
            this.oldestUnmarkedAgeMillis = oldestUnmarkedAgeMillis;
            this.unmarkedPaths = unmarkedPaths;
        }

        public int getMarkedCount() {
            return markedCount;
        }

        public long getOldestMarkedAgeMillis() {
            return oldestMarkedAgeMillis;
        }

        public int getUnmarkedCount() {
            return unmarkedCount;
        }

        public long getOldestUnmarkedAgeMillis() {
            return oldestUnmarkedAgeMillis;
        }

        public List<Path> getUnmarkedPaths() {
            return unmarkedPaths;
        }
    }

    /**
     * Returns non-destructive count and oldest-age statistics for pending-upload and
     * dead-lettered recordings.
     */
    public SweepStats stats() {
        long now = System.currentTimeMillis();
        int markedCount = 0;
        // The ages stay 0 when a group has no recordings.
        long oldestMarkedAge = 0L;
        int unmarkedCount = 0;
        long oldestUnmarkedAge = 0L;
        List<Path> unmarkedPaths = new ArrayList<Path>();
        for (RecordingFile recording : this.listRecordings()) {
            long age = now - recording.lastModifiedMillis;
            // The pending-upload check runs first, so such a recording is never also counted as
            // dead-lettered.
            if (this.sidecars.isPendingUpload(recording.path)) {
                markedCount++;
                if (age > oldestMarkedAge) {
                    oldestMarkedAge = age;
                }
                continue;
            }
            if (Files.exists(this.sidecars.deadLetterPath(recording.path))) {
                unmarkedCount++;
                if (age > oldestUnmarkedAge) {
                    oldestUnmarkedAge = age;
                }
                unmarkedPaths.add(recording.path);
            }
        }
        return new SweepStats(markedCount, oldestMarkedAge, unmarkedCount, oldestUnmarkedAge,
                Collections.unmodifiableList(unmarkedPaths));
    }

    /** Stops the periodic scheduler and releases its thread. */
    @Override
    public void close() {
        // shutdownNow interrupts a sweep in progress and cancels all later runs.
        this.scheduler.shutdownNow();
    }

    /** Path, size and last-modified time of one finalized `.replaycore` file. */
    private static final class RecordingFile {
        private final Path path;
        private final long sizeBytes;
        private final long lastModifiedMillis;

        private RecordingFile(Path path, long sizeBytes, long lastModifiedMillis) {
            this.path = path;
            this.sizeBytes = sizeBytes;
            this.lastModifiedMillis = lastModifiedMillis;
        }
    }

    /** Optional hook used to exclude recordings from local-retention cleanup. */
    public interface ProtectedFilter {
        boolean isProtected(Path recordingFile);
    }

    private static final class NoOpConsumer implements Consumer<String> {
        @Override
        public void accept(String message) {
            // No-op in fallback sink.
        }
    }
}
