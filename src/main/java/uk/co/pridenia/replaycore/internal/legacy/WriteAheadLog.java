package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.pridenia.replaycore.internal.modern.DurableFiles;

/**
 * Write-ahead log for in-progress recording buffers.
 *
 * <p>A single dedicated writer thread drains every registered {@link RecordingBuffer}
 * in round-robin order into the WAL directory. When a {@link ReplayListener} is
 * configured, startup recovery hands each recovered segment to it before the writer
 * opens the directory, optionally reconstructing it first through a
 * {@link ReconstructionListener}.</p>
 */
public final class WriteAheadLog implements AutoCloseable {

    /**
     * Receives shutdown progress: {@code elapsedMillis} since shutdown was requested,
     * reported after each join slice while the writer is still running.
     */
    public interface ProgressListener {
        void onProgress(long elapsedMillis);
    }

    /** Lazily created default instance writing under the temporary directory. */
    private static final class DefaultInstanceHolder {
        /**
         * Holder idiom: class initialization builds the instance on the first defaultInstance()
         * call, exactly once even with concurrent callers. It has no recovery listener, so startup
         * recovery returns at once.
         */
        static final WriteAheadLog instance =
                new WriteAheadLog(Paths.get(System.getProperty("java.io.tmpdir"), "replaycore-wal"));
    }

    public static WriteAheadLog defaultInstance() {
        return DefaultInstanceHolder.instance;
    }

    // The longest single join slice while waiting for the writer during shutdown.
    private static final long JOIN_SLICE_MILLIS = 5000L;
    /**
     * Total wait used by close(), which passes no progress listener.
     */
    private static final long CLOSE_TIMEOUT_MILLIS = 5000L;

    private final Path walDirectory;
    private final ReplayListener recoveryListener;
    private final ReconstructionListener reconstructionListener;
    /**
     * Zero unless set through open(...). It is handed to the replay reader and to onProgress.
     */
    private final long minimumRecoveredDurationMillis;
    /**
     * True only through open(...), which also requires a recovery listener. It sets daemon status
     * and whether a clean stop deletes leftover WAL files.
     */
    private final boolean recoveryMode;
    private final Thread writerThread;

    private final List<RecordingBuffer> sessions = new CopyOnWriteArrayList<>();
    private final Object writeLock = new Object();
    private final AtomicBoolean accepting = new AtomicBoolean(true);
    private final ConcurrentLinkedQueue<UUID> pendingDiscards = new ConcurrentLinkedQueue<>();
    private final CountDownLatch startupLatch = new CountDownLatch(1);

    /**
     * Null until startup recovery has finished; the finally block in runWriter checks for this.
     */
    private volatile WalWriter writer;
    private volatile boolean writerStopped;
    /**
     * Written before writerStopped is set, so a thread that sees writerStopped true also sees the
     * final failure.
     */
    private volatile IOException failure;
    private volatile int drainCursor;

    /**
     * Opens a recovery-mode log: segments found in {@code walDirectory} at startup
     * are delivered to {@code recoveryListener}.
     */
    public static WriteAheadLog open(Path walDirectory, ReplayListener recoveryListener) {
        return open(walDirectory, recoveryListener, null);
    }

    /** As {@link #open(Path, ReplayListener)} plus segment reconstruction. */
    public static WriteAheadLog open(Path walDirectory,
                                     ReplayListener recoveryListener,
                                     ReconstructionListener reconstructionListener) {
        return open(walDirectory, recoveryListener, reconstructionListener, 0L);
    }

    /** As {@link #open(Path, ReplayListener, ReconstructionListener)} with an explicit minimum recovered duration. */
    public static WriteAheadLog open(Path walDirectory,
                                     ReplayListener recoveryListener,
                                     ReconstructionListener reconstructionListener,
                                     long minimumRecoveredDurationMillis) {
        if (walDirectory == null) {
            throw new IllegalArgumentException("walDirectory must not be null");
        }
        if (recoveryListener == null) {
            throw new IllegalArgumentException("recoveryListener must not be null");
        }
        if (minimumRecoveredDurationMillis < 0L) {
            throw new IllegalArgumentException("minimumRecoveredDurationMillis must not be negative");
        }
        return new WriteAheadLog(walDirectory, recoveryListener, reconstructionListener,
                minimumRecoveredDurationMillis, true);
    }

    public WriteAheadLog(Path walDirectory) {
        this(walDirectory, null, null);
    }

    public WriteAheadLog(Path walDirectory, ReplayListener recoveryListener) {
        this(walDirectory, recoveryListener, null);
    }

    public WriteAheadLog(Path walDirectory, ReplayListener recoveryListener,
                         ReconstructionListener reconstructionListener) {
        this(walDirectory, recoveryListener, reconstructionListener, 0L, false);
    }

    private WriteAheadLog(Path walDirectory, ReplayListener recoveryListener,
                          ReconstructionListener reconstructionListener,
                          long minimumRecoveredDurationMillis, boolean recoveryMode) {
        this.walDirectory = walDirectory;
        this.recoveryListener = recoveryListener;
        this.reconstructionListener = reconstructionListener;
        this.minimumRecoveredDurationMillis = minimumRecoveredDurationMillis;
        this.recoveryMode = recoveryMode;
        this.writerThread = new Thread(this::runWriter, "replaycore-wal-writer");
        // Only non-recovery writers run as daemon threads.
        this.writerThread.setDaemon(!recoveryMode);
        // A recovery-mode writer is not a daemon, so the JVM keeps running until it stops.
        // Starting it here means recovery is already under way when construction returns.
        this.writerThread.start();
    }

    Path spillDirectory() {
        return walDirectory != null ? walDirectory.resolve("spill") : null;
    }

    public RecordingBuffer beginSession(UUID sessionId) {
        return beginSession(sessionId, new RecorderStatistics());
    }

    public RecordingBuffer beginSession(UUID sessionId, RecorderStatistics statistics) {
        RecordingBuffer session = new RecordingBuffer(this, sessionId, RecordingBuffer.capacity(), statistics);
        // The session is listed before writerStopped is read. runWriter sets writerStopped before
        // failing the listed sessions, so a writer that is stopping concurrently is caught either
        // by its own loop or by this check.
        sessions.add(session);
        if (writerStopped) {
            // A stopped writer would never drain this session, so fail it up front.
            session.fail(failure != null ? failure
                    : new IOException("WAL writer thread is not running"));
        } else {
            wakeWriter();
        }
        return session;
    }

    /** Waits for startup recovery to finish. */
    public boolean awaitStartup(long timeout, java.util.concurrent.TimeUnit unit) {
        try {
            // Returns false on timeout or interrupt, and restores the interrupt status. The latch
            // is released even when recovery throws.
            return startupLatch.await(timeout, unit);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    void removeSession(RecordingBuffer session) {
        sessions.remove(session);
    }

    /** Queues one session's WAL records for discarding by the writer thread. */
    public void discard(UUID sessionId) {
        if (sessionId == null) {
            return;
        }
        // The writer records the discard later as an empty frame for this id; null ids are
        // ignored.
        pendingDiscards.add(sessionId);
        wakeWriter();
    }

    void wakeWriter() {
        synchronized (writeLock) {
            writeLock.notifyAll();
        }
    }


    /**
     * Sessions whose covered segments the writer removes; trimmed to
     * {@code writer.knownUuids()} after every pass.
     */
    private final Set<UUID> reconstructedIds = ConcurrentHashMap.newKeySet();

    /** The suffix naming a sidecar marker next to a WAL file. */
    private static final String RECONSTRUCTED_SUFFIX = ".reconstructed";

    /** The sidecar marker path for a WAL file. */
    private static Path reconstructedSiblingOf(Path walFile) {
        return walFile.resolveSibling(walFile.getFileName().toString() + RECONSTRUCTED_SUFFIX);
    }

    /** Whether {@code walFile} has its sidecar marker. */
    private static boolean hasReconstructedMarker(Path walFile) {
        return java.nio.file.Files.exists(reconstructedSiblingOf(walFile));
    }

    /** Checks {@code walFile}'s sidecar marker against an empty body. */
    private static boolean isEmptyMarker(Path walFile) {
        return DurableFiles.matchesContent(reconstructedSiblingOf(walFile), new byte[0]);
    }

    /** Removes sidecar markers whose WAL file no longer exists. */
    private void deleteStaleMarkers() {
        try (DirectoryStream<Path> markers =
                     Files.newDirectoryStream(walDirectory, "*" + RECONSTRUCTED_SUFFIX)) {
            for (Path marker : markers) {
                String name = marker.getFileName().toString();
                // Strips the suffix to find the WAL file: "seg.reconstructed" checks for "seg".
                // The marker is removed only when that file is gone.
                if (!Files.exists(marker.resolveSibling(name.substring(0, name.length() - RECONSTRUCTED_SUFFIX.length())))) {
                    try {
                        if (Files.deleteIfExists(marker)) {
                            // Runs only when this call actually removed the marker.
                            DurableFiles.deleteDurably(marker);
                        }
                    } catch (IOException ignored) {
                        // A marker that survives is retried next start.
                    }
                }
            }
        } catch (IOException ignored) {
            // An unreadable directory leaves the markers for the next start.
        }
    }

    /**
     * Asks the writer to remove the segments covered by {@code sessionId}. Idempotent.
     */
    public void retainForRecovery(UUID sessionId) {
        if (sessionId == null) {
            return;
        }
        reconstructedIds.add(sessionId);
        wakeWriter();
    }

    private void runWriter() {
        IOException error = null;
        try {
            try {
                // Recovery completes before this writer opens the directory.
                recoverOnStartup();
            } finally {
                // Released in finally so callers of awaitStartup are not held up by a recovery
                // that threw.
                startupLatch.countDown();
            }
            writer = new WalWriter(walDirectory);
            // Exits only after shutdown has been requested and every session and queued discard
            // has been handled. Until then, an idle writer keeps polling.
            while (!(!accepting.get() && sessions.isEmpty() && pendingDiscards.isEmpty())) {
                boolean progressed = drainSessions();
                progressed |= drainDiscards();
                writer.flushIfDue();
                if (!reconstructedIds.isEmpty()) {
                    writer.removeCoveredSegments(reconstructedIds);
                    // Drops ids the writer no longer knows, which keeps the set bounded by the
                    // writer's live sessions.
                    reconstructedIds.retainAll(writer.knownUuids());
                }
                if (!progressed) {
                    synchronized (writeLock) {
                        // The 25 ms cap lets flushIfDue and covered-segment removal run even when
                        // nobody calls wakeWriter.
                        writeLock.wait(25L);
                    }
                }
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        } catch (IOException ioe) {
            error = ioe;
        } finally {
            // Must come before writerStopped; see the field comment.
            failure = error;
            writerStopped = true;
            // Fail any session still waiting so callers never hang on a dead writer.
            for (RecordingBuffer session : sessions) {
                session.fail(error != null
                        ? error
                        : new IOException("WAL writer thread stopped before the session was drained"));
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException closeError) {
                    // Already stopping; nothing further to do.
                }
                // Catches ids added after the last loop pass.
                if (!reconstructedIds.isEmpty()) {
                    writer.removeCoveredSegments(reconstructedIds);
                }
            }
            // A clean recovery-mode stop removes the WAL files left behind.
            if (recoveryMode && error == null && sessions.isEmpty() && pendingDiscards.isEmpty()
                    && !Thread.currentThread().isInterrupted()) {
                cleanupOrphans();
            }
        }
    }

    private boolean drainDiscards() throws IOException {
        boolean drained = false;
        UUID sessionId;
        while ((sessionId = pendingDiscards.poll()) != null) {
            // A discard is recorded as an empty frame for the session, not as a file deletion
            // here.
            writer.append(sessionId, ReplayFrame.empty());
            drained = true;
        }
        return drained;
    }

    /**
     * Deletes the WAL files the directory scan reports for removal.
     */
    private void cleanupOrphans() {
        try {
            for (Path path : new WalReplayReader().scanDirectory(walDirectory).files) {
                deleteWalFiles(path);
            }
        } catch (IOException | RuntimeException ignored) {
            // Files that survive are handled by the next recovery pass.
        }
    }

    /**
     * Removes a WAL file and its sidecar marker.
     */
    private static void deleteWalFiles(Path path) {
        try {
            if (Files.deleteIfExists(path)) {
                DurableFiles.deleteDurably(path);
            }
        } catch (IOException ignored) {
            // The sidecar cleanup below still runs.
        }
        try {
            Path sidecar = reconstructedSiblingOf(path);
            if (Files.deleteIfExists(sidecar)) {
                DurableFiles.deleteDurably(sidecar);
            }
        } catch (IOException ignored) {
            // Best-effort removal.
        }
    }

    private void recoverOnStartup() throws IOException {
        if (recoveryListener == null) {
            return;
        }
        // Clear spill files left over from a previous run.
        Path spillDirectory = spillDirectory();
        if (spillDirectory != null) {
            ArenaSerializer.clearDirectory(spillDirectory);
        }
        deleteStaleMarkers();
        WalReplayReader.ReplayIndex index = new WalReplayReader().scanDirectory(walDirectory);
        // Files the scan reports for removal are deleted before any candidate is delivered.
        for (Path obsolete : index.files) {
            deleteWalFiles(obsolete);
        }
        int discarded = 0;
        for (RecoveryCandidate candidate : index.entries) {
            // An existing marker means this segment was reconstructed before, so it is delivered
            // without reconstructing again.
            if (reconstructionListener != null && !hasReconstructedMarker(candidate.getPath())) {
                ReplayWalReader.ReplaySummary summary = reconstruct(candidate.getPath(), index.uuids);
                // The empty marker records the reconstruction durably, so a segment the listener
                // fails to move away is not rebuilt into a second archive next start.
                if (summary == null
                        || !DurableFiles.writeDurably(reconstructedSiblingOf(candidate.getPath()), new byte[0])
                        || !isEmptyMarker(candidate.getPath())) {
                    // The segment is not delivered this time; it is found again next start.
                    continue;
                }
                // Summed across all segments for the single onProgress call below.
                discarded += summary.skipped;
            }
            recoveryListener.onEvent(candidate);
        }
        // Markers of segments the listener moved away go now, before the writer reuses their
        // names for new segments.
        deleteStaleMarkers();
        // Reported only when at least one record was skipped and a reconstruction listener exists.
        if (discarded > 0 && reconstructionListener != null) {
            try {
                reconstructionListener.onProgress(discarded, minimumRecoveredDurationMillis);
            } catch (Throwable ignored) {
                // The report is advisory.
            }
        }
    }

    /**
     * Reconstructs one WAL file through {@link ReconstructionListener}; returns {@code null} on failure.
     */
    private ReplayWalReader.ReplaySummary reconstruct(Path walFile, Set<UUID> abandonedSessions) {
        try {
            // payload::write adapts the payload to SessionWriter. The scan's full UUID set is
            // passed as the abandoned sessions.
            return new ReplayWalReader().replay(walFile, (sessionId, header, segment, revision, payload) ->
                    reconstructionListener.onRecovered(sessionId, header, segment, revision,
                            payload::write), abandonedSessions, minimumRecoveredDurationMillis);
        } catch (Throwable failure) {
            try {
                reconstructionListener.onFailure(walFile.getFileName().toString(), failure);
            } catch (Throwable ignored) {
                // A failing listener must not stop recovery.
            }
            return null;
        }
    }

    private boolean drainSessions() throws IOException {
        // A copy, so sessions removed during this pass do not shift the indexes.
        List<RecordingBuffer> snapshot = new ArrayList<>(sessions);
        int count = snapshot.size();
        if (count == 0) {
            return false;
        }
        boolean drained = false;
        // Rotates the starting session each pass. Example: cursor 5 with 3 sessions gives start 2
        // and order 2, 0, 1; the cursor then becomes 3, so the next pass starts at 0.
        int start = drainCursor % count;
        for (int i = 0; i < count; i++) {
            RecordingBuffer session = snapshot.get((start + i) % count);
            try {
                int batch = session.drain(writer);
                drained |= batch > 0;
            } catch (Throwable exception) {
                // A failing session is failed and dropped; the others keep draining.
                session.fail(exception instanceof IOException io ? io
                        : new IOException("WAL drain failed for recording "
                                + session.getSessionId(), exception));
                removeSession(session);
                continue;
            }
            if (session.isDrained()) {
                // Dropping drained sessions is what lets the writer loop condition end.
                removeSession(session);
            }
        }
        drainCursor = start + 1;
        return drained;
    }

    @Override
    public void close() {
        shutdown(CLOSE_TIMEOUT_MILLIS, null);
    }

    /**
     * Bounded shutdown. Returns {@code true} only when the writer thread actually stopped.
     */
    public boolean shutdown(long timeoutMillis, ProgressListener progress) {
        // Stops new work first, so the writer can leave its loop once drained.
        accepting.set(false);
        wakeWriter();
        // At least 1 ms, so a zero or negative timeout still gives the writer one short join.
        long timeout = Math.max(1L, timeoutMillis);
        long start = System.nanoTime();
        boolean interrupted = false;
        while (writerThread.isAlive()) {
            long elapsed = System.nanoTime() - start;
            long remaining = timeout - java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(elapsed);
            if (remaining <= 0L) {
                break;
            }
            try {
                // Example: timeout 12000 joins in slices of 5000, 5000 and 2000, with progress
                // reported after each slice if the writer is still alive.
                writerThread.join(Math.min(JOIN_SLICE_MILLIS, remaining));
            } catch (InterruptedException exception) {
                interrupted = true;
                break;
            }
            if (writerThread.isAlive() && progress != null) {
                try {
                    progress.onProgress(java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
                } catch (RuntimeException ignored) {
                    // Progress is advisory; a faulty observer is dropped.
                    progress = null;
                }
            }
        }
        if (writerThread.isAlive()) {
            // Interrupt once and give the writer one more short window.
            writerThread.interrupt();
            try {
                writerThread.join(1000L);
            } catch (InterruptedException nested) {
                interrupted = true;
            }
        }
        if (interrupted) {
            // Restores the caller's interrupt status that was cleared by a failed join.
            Thread.currentThread().interrupt();
        }
        return !writerThread.isAlive();
    }
}
