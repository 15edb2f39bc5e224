/*
 * Deletes old .replaycore recordings from one directory on a background schedule, first by age and
 * then by total size and file count. start schedules sweepOnce on a single daemon thread. Each
 * sweep lists the directory, sorts files oldest first, removes expired ones, then trims the oldest
 * remaining files until both caps are met. The in-flight checker and the upload spool's marker
 * files decide which files each phase must leave alone, and deleting a recording also removes its
 * spool artifacts. getStats reads the directory on demand, and close stops the scheduler.
 */
package uk.co.pridenia.replaycore.internal.modern;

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

public final class RecordingRetentionSweeper implements AutoCloseable {

    static final long SWEEP_INTERVAL_MINUTES = 60L;
    /**
     * Three days, 259200000 ms.
     */
    static final long GRACE_PERIOD_MILLIS = TimeUnit.DAYS.toMillis(3L);

    private final Path recordingsDir;
    private final RetentionConfig config;
    private final UploadSpool store;
    /**
     * Never null after construction; a null argument becomes a checker that reports nothing as in
     * flight.
     */
    private final InFlightChecker inFlightChecker;
    private final Consumer<String> infoLog;
    private final Consumer<String> errorLog;
    private final long intervalMinutes;
    private final ScheduledExecutorService scheduler;

    public RecordingRetentionSweeper(Path recordingsDir,
                                     RetentionConfig config,
                                     InFlightChecker inFlightChecker,
                                     Consumer<String> infoLog,
                                     Consumer<String> errorLog) {
        this(recordingsDir, config, inFlightChecker, infoLog, errorLog, SWEEP_INTERVAL_MINUTES);
    }

    /**
     * Takes a chosen sweep period, where any value below 1, including 0 and negatives, becomes 1
     * minute. The executor is created here, but no task is scheduled until start.
     */
    RecordingRetentionSweeper(Path recordingsDir,
                              RetentionConfig config,
                              InFlightChecker inFlightChecker,
                              Consumer<String> infoLog,
                              Consumer<String> errorLog,
                              long intervalMinutes) {
        this.recordingsDir = Objects.requireNonNull(recordingsDir, "recordingsDir");
        this.config = Objects.requireNonNull(config, "config");
        this.store = new UploadSpool(recordingsDir, errorLog);
        this.inFlightChecker = inFlightChecker == null ? path -> false : inFlightChecker;
        this.infoLog = infoLog == null ? message -> {
        } : infoLog;
        this.errorLog = errorLog == null ? message -> {
        } : errorLog;
        this.intervalMinutes = Math.max(1L, intervalMinutes);
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "replaycore-retention-sweeper");
                // Daemon, so a pending sweep never keeps the JVM alive on its own.
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void start() {
        // With retention disabled nothing is scheduled, though sweepOnce can still be called
        // directly.
        if (!config.isEnabled()) {
            return;
        }
        // The first sweep runs one full interval after start, not immediately. Each call to start
        // adds another periodic task.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // A fixed-rate task that throws gets no later runs, so runtime failures are logged
                // and swallowed to keep the schedule going.
                try {
                    sweepOnce();
                } catch (RuntimeException ex) {
                    errorLog.accept("ReplayCore retention sweep failed: " + ex.getMessage());
                }
            }
        }, intervalMinutes, intervalMinutes, TimeUnit.MINUTES);
    }

    /**
     * Returns how many recordings this sweep deleted. A missing directory or an empty listing
     * returns 0 before the config is read.
     */
    int sweepOnce() {
        if (!Files.isDirectory(recordingsDir)) {
            return 0;
        }
        List<RecordingFile> files = listRecordings();
        if (files.isEmpty()) {
            return 0;
        }
        // Oldest first, so both phases reach the oldest recordings before newer ones.
        files.sort(Comparator.comparingLong(file -> file.lastModifiedMillis));

        long now = System.currentTimeMillis();
        long maxAgeMillis = config.getMaxAgeMillis();
        long maxBytes = config.getMaxBytes();
        int maxFiles = config.getMaxFiles();
        int deleted = 0;

        List<RecordingFile> survivors = new ArrayList<RecordingFile>(files.size());
        for (RecordingFile file : files) {
            // A max age of 0 turns age deletion off. In-flight files and files under the age limit
            // go straight on to the cap phase.
            boolean tooOld = maxAgeMillis > 0L && (now - file.lastModifiedMillis) > maxAgeMillis;
            if (!tooOld || inFlightChecker.isInFlight(file.path)) {
                survivors.add(file);
                continue;
            }
            // Expired recordings still waiting for upload get a grace period before age-based deletion.
            if (now - file.lastModifiedMillis <= maxAgeMillis + GRACE_PERIOD_MILLIS
                && store.isPendingUpload(file.path)) {
                // Example: with a 14-day max age, a pending file last modified 16 days ago is kept
                // (within 17 days), while one 18 days old is deleted.
                survivors.add(file);
                continue;
            }
            if (deleteRecording(file)) {
                deleted++;
            }
        }

        long totalBytes = 0L;
        for (RecordingFile file : survivors) {
            totalBytes += file.sizeBytes;
        }
        int survivorCount = survivors.size();
        // Stops as soon as neither cap is exceeded, and a cap of 0 is off. Example: a 10 GiB cap,
        // 12 GiB left and a stale oldest file of 3 GiB: that file is deleted, the total drops to 9
        // GiB, and the next pass breaks.
        for (RecordingFile file : survivors) {
            boolean overBytes = maxBytes > 0L && totalBytes > maxBytes;
            boolean overFiles = maxFiles > 0 && survivorCount > maxFiles;
            if (!overBytes && !overFiles) {
                break;
            }
            // Skipped files do not end the loop, so newer stale files can be deleted in their
            // place.
            if (inFlightChecker.isInFlight(file.path)) {
                continue;
            }
            if (!isStale(file.path)) {
                continue;
            }
            if (deleteRecording(file)) {
                deleted++;
                totalBytes -= file.sizeBytes;
                survivorCount--;
            }
        }

        if (deleted > 0) {
            infoLog.accept("ReplayCore retention sweep deleted " + deleted
                + " old recording(s) beyond the configured caps (" + config + ").");
        }
        return deleted;
    }

    /**
     * Eligible for cap deletion when the spool has a done marker for it, or when it has no
     * metadata file. A file with metadata but no done marker is kept.
     */
    private boolean isStale(Path recording) {
        if (Files.exists(store.doneMarkerFor(recording))) {
            return true;
        }
        return !Files.exists(store.metaFileFor(recording));
    }

    /**
     * deleteIfExists makes an already-missing recording count as deleted. Artifacts are removed
     * after the recording, so an IOException there returns false even though the recording itself
     * is gone.
     */
    private boolean deleteRecording(RecordingFile file) {
        try {
            Files.deleteIfExists(file.path);
            store.deleteUploadArtifacts(file.path);
            return true;
        } catch (IOException ex) {
            errorLog.accept("ReplayCore retention sweep could not delete " + file.path.getFileName()
                + " (" + ex.getMessage() + ").");
            return false;
        }
    }

    /**
     * Non-recursive, regular files ending in .replaycore only. Size and modification time are read
     * once here and used for the rest of the sweep. Unreadable files are skipped silently, and a
     * failed listing is logged and returns whatever was collected before the failure.
     */
    private List<RecordingFile> listRecordings() {
        List<RecordingFile> files = new ArrayList<RecordingFile>();
        try (Stream<Path> walk = Files.list(recordingsDir)) {
            for (Path entry : (Iterable<Path>) walk::iterator) {
                if (!entry.getFileName().toString().endsWith(".replaycore") || !Files.isRegularFile(entry)) {
                    continue;
                }
                try {
                    long size = Files.size(entry);
                    long modified = Files.getLastModifiedTime(entry).toMillis();
                    files.add(new RecordingFile(entry, size, modified));
                } catch (IOException ignored) {
                }
            }
        } catch (IOException ex) {
            errorLog.accept("ReplayCore retention sweep could not list the recordings directory ("
                + ex.getMessage() + ").");
        }
        return files;
    }

    /**
     * Ages are measured from the current time. keptCount covers files the spool reports as pending
     * upload, while pendingCount and the path list cover files that instead have a dead-letter
     * marker. Files matching neither are not counted.
     */
    public RetentionStats getStats() {
        long now = System.currentTimeMillis();
        int kept = 0;
        long oldestKeptAge = 0L;
        int pending = 0;
        long oldestPendingAge = 0L;
        List<Path> pendingPaths = new ArrayList<Path>();
        for (RecordingFile file : listRecordings()) {
            long age = now - file.lastModifiedMillis;
            if (store.isPendingUpload(file.path)) {
                kept++;
                if (age > oldestKeptAge) {
                    oldestKeptAge = age;
                }
            } else if (Files.exists(store.deadLetterMarkerFor(file.path))) {
                pending++;
                if (age > oldestPendingAge) {
                    oldestPendingAge = age;
                }
                pendingPaths.add(file.path);
            }
        }
        return new RetentionStats(kept, oldestKeptAge, pending, oldestPendingAge,
            Collections.unmodifiableList(pendingPaths));
    }

    /**
     * Each oldest age is 0 whenever its count is 0. The path list is unmodifiable.
     */
    public static final class RetentionStats {
        private final int keptCount;
        private final long oldestKeptAgeMillis;
        private final int pendingCount;
        private final long oldestPendingAgeMillis;
        private final List<Path> paths;

        private RetentionStats(int keptCount,
                               long oldestKeptAgeMillis,
                               int pendingCount,
                               long oldestPendingAgeMillis,
                               List<Path> paths) {
            this.keptCount = keptCount;
            this.oldestKeptAgeMillis = oldestKeptAgeMillis;
            this.pendingCount = pendingCount;
            this.oldestPendingAgeMillis = oldestPendingAgeMillis;
            this.paths = paths;
        }

        public int getKeptCount() {
            return keptCount;
        }

        public long getOldestKeptAgeMillis() {
            return oldestKeptAgeMillis;
        }

        public int getPendingCount() {
            return pendingCount;
        }

        public long getOldestPendingAgeMillis() {
            return oldestPendingAgeMillis;
        }

        public List<Path> getPaths() {
            return paths;
        }
    }

    @Override
    public void close() {
        // Interrupts a running sweep and cancels future ones. The executor cannot be restarted, so
        // calling start after close throws RejectedExecutionException.
        scheduler.shutdownNow();
    }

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

    /**
     * Returning true shields a recording from both age and cap deletion in that sweep.
     */
    public interface InFlightChecker {
        boolean isInFlight(Path recording);
    }
}
