package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.io.OutputStream;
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

/**
 * Write-ahead log fed by a single dedicated writer thread.
 *
 * <p>Capture side: {@link #beginSession(UUID)} returns a {@link SessionBuffer} on which appenders
 * enqueue events. Writer side (owns all disk IO): the thread {@code replaycore-wal-writer} drains those
 * buffers into a {@link WalWriter}, and {@link #requestCommit} makes it append a
 * {@link WalPayload#terminator()} commit record for a session.
 */
public final class WriteAheadLog implements AutoCloseable {
    public interface CloseProgressListener {
        /** Called periodically while shutdown is still waiting for the writer thread. */
        void stillClosing(long elapsedMillis);
    }

    /**
     * Holder idiom: the default WAL and its writer thread are created only on the first getDefault
     * call. That instance uses the temp directory, has no recovery listener and runs a daemon
     * writer.
     */
    private static final class InstanceHolder {
        static final WriteAheadLog INSTANCE =
                new WriteAheadLog(Paths.get(System.getProperty("java.io.tmpdir"), "replaycore-wal"));
    }

    /**
     * Copy-on-write lets capture threads register sessions while the writer iterates, without a
     * shared lock.
     */
    private final List<SessionBuffer> sessions = new CopyOnWriteArrayList<>();
    private final Object wakeLock = new Object();
    private final AtomicBoolean open = new AtomicBoolean(true);
    private final Thread writerThread;
    private final Path walDirectory;
    // Null when recovery is disabled; the writer then skips recovery on start.
    private final EntryListener recoveryListener;
    private final ReplaySink reconstructionSink;
    private final ConcurrentLinkedQueue<UUID> pendingCommits = new ConcurrentLinkedQueue<>();
    private final long minimumRecoveredDurationMillis;
    private final boolean foreground;
    // Touched only by the single writer thread.
    private volatile int roundRobinIndex;
    private volatile WalWriter writer;
    private volatile boolean writerStopped;
    private volatile IOException writerFailure;
    private final CountDownLatch started = new CountDownLatch(1);

    public static WriteAheadLog getDefault() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Creates a recovery-enabled foreground (non-daemon) WAL.
     */
    public static WriteAheadLog open(Path walDirectory, EntryListener recoveryListener) {
        return open(walDirectory, recoveryListener, null);
    }

    /** Creates a foreground WAL, optionally reconstructing recovered entries before publication. */
    public static WriteAheadLog open(Path walDirectory,
                                     EntryListener recoveryListener,
                                     ReplaySink reconstructionSink) {
        return open(walDirectory, recoveryListener, reconstructionSink, 0L);
    }

    /** Creates a foreground WAL with a minimum duration for recovered replays. */
    public static WriteAheadLog open(Path walDirectory,
                                     EntryListener recoveryListener,
                                     ReplaySink reconstructionSink,
                                     long minimumRecoveredDurationMillis) {
        if (walDirectory == null) throw new IllegalArgumentException("walDirectory must not be null");
        if (recoveryListener == null) {
            throw new IllegalArgumentException("recoveryListener must not be null");
        }
        if (minimumRecoveredDurationMillis < 0L) {
            throw new IllegalArgumentException("minimumRecoveredDurationMillis must not be negative");
        }
        return new WriteAheadLog(walDirectory, recoveryListener, reconstructionSink,
                minimumRecoveredDurationMillis, true);
    }

    public WriteAheadLog(Path walDirectory) {
        this(walDirectory, null, null);
    }

    /**
     * Starts the writer thread, which first recovers leftover WAL files in {@code walDirectory} and
     * reports their entries to {@code recoveryListener}. A null listener skips recovery entirely.
     */
    public WriteAheadLog(Path walDirectory, EntryListener recoveryListener) {
        this(walDirectory, recoveryListener, null);
    }

    /** Creates a WAL with an optional reconstruction sink. */
    public WriteAheadLog(Path walDirectory, EntryListener recoveryListener,
                         ReplaySink reconstructionSink) {
        this(walDirectory, recoveryListener, reconstructionSink, 0L, false);
    }

    private WriteAheadLog(Path walDirectory, EntryListener recoveryListener,
                          ReplaySink reconstructionSink,
                          long minimumRecoveredDurationMillis,
                          boolean foreground) {
        this.walDirectory = walDirectory;
        this.recoveryListener = recoveryListener;
        this.reconstructionSink = reconstructionSink;
        this.minimumRecoveredDurationMillis = minimumRecoveredDurationMillis;
        this.foreground = foreground;
        writerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runWriter();
            }
        }, "replaycore-wal-writer");
        // A non-foreground WAL uses a daemon writer, so an unclosed WAL does not keep the JVM
        // alive. A foreground writer keeps the JVM alive until it stops.
        writerThread.setDaemon(!foreground);
        // recoverOnStart runs first on this thread, ahead of any session drain.
        writerThread.start();
    }

    /** Spill directory under this WAL root, or {@code null} when there is no WAL directory. */
    Path spillDirectory() {
        return walDirectory != null ? walDirectory.resolve("spill") : null;
    }

    public SessionBuffer beginSession(UUID sessionId) {
        return beginSession(sessionId, new CaptureStats());
    }

    public SessionBuffer beginSession(UUID sessionId, CaptureStats stats) {
        SessionBuffer session = new SessionBuffer(this, sessionId,
                SessionBuffer.maxPayloadBytes(),
                stats);
        sessions.add(session);
        if (writerStopped) {
            // The writer thread already exited (its start-time open failed, or it crashed): surface
            // that as a fail-fast session failure instead of accepting data no thread will drain.
            // Checked after the add above so a concurrently dying writer's final sweep can only
            // reduce this to an immediate (harmless) failure, never a captured-data dead end.
            session.fail(writerFailure != null ? writerFailure
                    : new IOException("WAL writer thread is not running"));
        } else {
            wakeWriter();
        }
        return session;
    }

    /**
     * Waits until the background writer has finished recovery.
     */
    public boolean awaitStarted(long timeout, TimeUnit unit) {
        try {
            // Returns false on timeout or interrupt. started is counted down even when recovery
            // fails, so a failed start does not make callers wait out the timeout.
            return started.await(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    void removeSession(SessionBuffer session) {
        sessions.remove(session);
    }

    /** Queues a commit record for {@code sessionId} and wakes the writer. */
    public void requestCommit(UUID sessionId) {
        if (sessionId == null) return;
        // Each request appends its own terminator, so duplicate requests for one session write
        // duplicate commit records.
        pendingCommits.add(sessionId);
        wakeWriter();
    }

    void wakeWriter() {
        synchronized (wakeLock) {
            wakeLock.notifyAll();
        }
    }

    /**
     * Sessions marked as reconstructed; the writer discards their committed WAL data.
     */
    private final Set<UUID> reconstructed = ConcurrentHashMap.newKeySet();

    private static final String RECONSTRUCTED_SUFFIX = ".reconstructed";

    /** Marks a crashed session as handled by reconstruction; the WAL discard follows on the writer. */
    public void markReconstructed(UUID sessionId) {
        if (sessionId == null) return;
        reconstructed.add(sessionId);
        wakeWriter();
    }

    /** Default shutdown timeout used by {@link #close()}. */
    private static final long WRITER_JOIN_MILLIS = 5_000L;
    /** Longest wait between shutdown progress callbacks. */
    private static final long CLOSE_POLL_MILLIS = 5_000L;

    private void runWriter() {
        IOException stopCause = null;
        try {
            // Recovery runs before the live writer opens the same directory.
            try {
                recoverOnStart();
            } finally {
                // Counted down in finally, so awaitStarted callers are released whether recovery
                // returns or throws.
                started.countDown();
            }
            // An open failure stops the writer; it is surfaced through beginSession and the session failures below.
            writer = new WalWriter(walDirectory);
            // The loop keeps running after close until every session is drained and every queued
            // commit is written, so shutdown does not drop buffered data.
            while (open.get() || !sessions.isEmpty() || !pendingCommits.isEmpty()) {
                boolean progressed = drainSessions();
                // Commits are written after the session pass, so data drained in this pass lands
                // ahead of a commit record queued before it.
                progressed |= drainCommits();
                writer.maybeSync();
                if (!reconstructed.isEmpty()) {
                    writer.discardCommitted(reconstructed);
                    // Keeps only ids that writer.allIds still reports, so the set does not grow
                    // with sessions that are already gone.
                    reconstructed.retainAll(writer.allIds());
                }
                if (!progressed) {
                    // wakeWriter() notifies; the timed wait bounds idle latency.
                    synchronized (wakeLock) {
                        // The 25 ms timeout bounds the delay when a wake-up arrives between the
                        // progress check and this wait.
                        wakeLock.wait(25L);
                    }
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the cleanup below sees it and leaves the WAL files
            // on disk.
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // Latch the failure BEFORE sweeping: beginSession checks the latch after registering, so
            // from here no session can register without being failed (the closing race is harmless).
            stopCause = e;
        } finally {
            // The cause is written before the stopped flag, and both fields are volatile, so a
            // beginSession that sees writerStopped also sees the cause.
            writerFailure = stopCause;
            writerStopped = true;
            // Fail every remaining session on any writer exit so producers do not wait on a buffer
            // nobody drains.
            for (SessionBuffer session : sessions) {
                session.fail(stopCause != null ? stopCause
                        : new IOException("WAL writer thread stopped before the session was drained"));
            }
            // writer is null when recovery or the WalWriter constructor threw, so there is nothing
            // to close or discard.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ignored) {
                    // best effort on shutdown
                }
                // Apply any reconstruction discards still pending.
                if (!reconstructed.isEmpty()) {
                    writer.discardCommitted(reconstructed);
                }
            }
            // A foreground WAL that stopped cleanly with nothing pending removes its WAL files;
            // failures and interrupts leave them in place for recovery.
            if (foreground && stopCause == null && sessions.isEmpty()
                    && pendingCommits.isEmpty() && !Thread.currentThread().isInterrupted()) {
                deleteSpillFiles();
            }
        }
    }

    /** Writes every queued session commit. Empty queues do no filesystem work. */
    private boolean drainCommits() throws IOException {
        boolean committed = false;
        UUID sessionId;
        while ((sessionId = pendingCommits.poll()) != null) {
            writer.append(sessionId, WalPayload.terminator());
            committed = true;
        }
        return committed;
    }

    /** Deletes the WAL files reported by a scan of the WAL directory, with their markers. */
    private void deleteSpillFiles() {
        try {
            // Deletes every file the scan reports, not only spill files, along with their markers.
            for (Path path : new WalFileReader().scan(walDirectory).files) deleteWalFiles(path);
        } catch (IOException | RuntimeException ignored) {
            // best effort
        }
    }

    /** Delete one WAL path and its reconstruction marker. */
    private static void deleteWalFiles(Path path) {
        try {
            // The parent directory is synced after a delete, so the removal survives a crash.
            if (Files.deleteIfExists(path)) DurableFiles.syncParent(path);
        } catch (IOException ignored) {
        }
        try {
            Path marker = reconstructedSibling(path);
            if (Files.deleteIfExists(marker)) DurableFiles.syncParent(marker);
        } catch (IOException ignored) {
        }
    }

    /**
     * Crash recovery, run once before the writer opens: clears stale spills and orphan markers,
     * deletes the files the scan reports for removal, optionally reconstructs each entry, then
     * reports the entries to the recovery listener.
     */
    private void recoverOnStart() throws IOException {
        // Without a listener, the spill cleanup and orphan-marker pass are skipped too.
        if (recoveryListener == null) return; // no recovery listener: no recovery
        Path spill = spillDirectory();
        if (spill != null) EventsBinWriter.deleteStaleSpillsIn(spill);
        // Remove markers whose WAL file is gone before scanning.
        deleteOrphanMarkers();
        WalFileReader.ScanResult scan = new WalFileReader().scan(walDirectory);
        // Files the scan reports are deleted before any entry is reconstructed or reported.
        for (Path file : scan.files) deleteWalFiles(file);
        int recoveredTicks = 0;
        for (ReplayIndex entryIndex : scan.entries) {
            // A marker means this entry was reconstructed on an earlier start, so it is reported
            // again without a second reconstruction.
            if (reconstructionSink != null && !hasReconstructedMarker(entryIndex.getPath())) {
                WalReader.ReadResult result = reconstruct(entryIndex.getPath(), scan.committedIds);
                // A failed reconstruction or marker write skips the entry and leaves no marker,
                // so the next startup retries it.
                if (result == null || !createMarker(entryIndex.getPath())) continue;
                recoveredTicks += result.skipped;
            }
            recoveryListener.onEntry(entryIndex);
        }
        if (recoveredTicks > 0 && reconstructionSink != null) {
            // Sink callbacks swallow every throwable, so a failing sink cannot stop the writer
            // from opening.
            try {
                reconstructionSink.onProgress(recoveredTicks, minimumRecoveredDurationMillis);
            } catch (Throwable ignored) {
            }
        }
    }

    private static Path reconstructedSibling(Path file) {
        return file.resolveSibling(file.getFileName().toString() + RECONSTRUCTED_SUFFIX);
    }

    private static boolean hasReconstructedMarker(Path file) {
        return Files.exists(reconstructedSibling(file));
    }

    /** Create an empty marker file; returns whether it succeeded. */
    private static boolean createMarker(Path file) {
        return DurableFiles.createExclusive(reconstructedSibling(file), new byte[0]);
    }

    /** Delete markers whose WAL file no longer exists. */
    private void deleteOrphanMarkers() {
        try (DirectoryStream<Path> markers =
                     Files.newDirectoryStream(walDirectory, "*" + RECONSTRUCTED_SUFFIX)) {
            for (Path marker : markers) {
                String name = marker.getFileName().toString();
                // Stripping the suffix gives the WAL file name; for example, "a.wal.reconstructed"
                // gives "a.wal".
                String walName = name.substring(0, name.length() - RECONSTRUCTED_SUFFIX.length());
                if (Files.exists(marker.resolveSibling(walName))) continue;
                try {
                    if (Files.deleteIfExists(marker)) DurableFiles.syncParent(marker);
                } catch (IOException ignored) {
                    // a later startup cleans the remaining orphan
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** Reconstruct committed ticks through the sink; any failure is reported to the sink and yields null. */
    private WalReader.ReadResult reconstruct(Path file,
                                                   Set<UUID> committed) {
        try {
            return new WalReader().readFiltered(file, new WalReader.RecordSink() {
                @Override
                public void emit(UUID sessionId, ReplayWorld header, int ordinal,
                                 long recordedAtMillis,
                                 WalReader.PayloadWriter payload) throws IOException {
                    reconstructionSink.writeRecord(sessionId, header, ordinal, recordedAtMillis,
                            new ReplaySink.StreamWriter() {
                                @Override
                                public void write(OutputStream out) throws IOException {
                                    payload.write(out);
                                }
                            });
                }
            }, committed, minimumRecoveredDurationMillis);
        } catch (Throwable throwable) {
            try {
                reconstructionSink.onError(file.getFileName().toString(), throwable);
            } catch (Throwable ignored) {
            }
            return null;
        }
    }

    private boolean drainSessions() throws IOException {
        // The list can change while the round robin advances, so this one pass walks one snapshot.
        List<SessionBuffer> snapshot = new ArrayList<>(sessions);
        int size = snapshot.size();
        if (size == 0) {
            return false;
        }
        boolean progressed = false;
        // The modulo keeps start in range when the session count has shrunk since the last pass.
        int start = roundRobinIndex % size;
        for (int offset = 0; offset < size; offset++) {
            SessionBuffer session = snapshot.get((start + offset) % size);
            try {
                progressed |= session.drainTo(writer) > 0;
            } catch (Throwable t) {
                // A session whose drain failed would otherwise stay registered with nobody draining it,
                // so fail it, then evict it.
                session.fail(t instanceof IOException ? (IOException) t
                        : new IOException("WAL drain failed for recording " + session.getSessionId(), t));
                removeSession(session);
                continue;
            }
            if (session.isDrained()) {
                removeSession(session);
            }
        }
        // Storing start + 1 instead of a growing counter keeps the index small. With 3 sessions
        // and index 2, this pass visits 2, 0 and 1, and the next pass starts at 0.
        roundRobinIndex = start + 1;
        return progressed;
    }

    /** Shuts down with the default timeout and no progress listener. */
    @Override
    public void close() {
        shutdown(WRITER_JOIN_MILLIS, null);
    }

    /**
     * Signals the writer to stop and waits up to {@code timeoutMillis}, calling {@code progress}
     * while it is still running. If it is still alive afterwards, the writer is interrupted and
     * joined for at most one more second.
     *
     * @return true when the writer thread has stopped.
     */
    public boolean shutdown(long timeoutMillis, CloseProgressListener progress) {
        open.set(false);
        wakeWriter();
        // Clamped to at least 1 ms, so a zero or negative timeout still gets one bounded join.
        long totalMillis = Math.max(1L, timeoutMillis);
        long start = System.nanoTime();
        boolean interruptRestore = false;
        for (;;) {
            // Elapsed time comes from nanoTime, so wall-clock changes do not affect it. A 12,000
            // ms timeout waits in joins of up to 5,000, 5,000 and 2,000 ms, with a progress call
            // after each join that leaves the writer alive.
            long remaining = totalMillis - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
            if (remaining <= 0L || !writerThread.isAlive()) break;
            try {
                writerThread.join(Math.min(CLOSE_POLL_MILLIS, remaining));
            } catch (InterruptedException e) {
                // An interrupted caller stops waiting but still interrupts the writer below; its
                // own flag is restored at the end.
                interruptRestore = true;
                break;
            }
            if (writerThread.isAlive() && progress != null) {
                long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
                try {
                    progress.stillClosing(elapsed);
                } catch (RuntimeException ignored) {
                    // A listener that throws is dropped and not called again.
                    progress = null;
                }
            }
        }
        if (writerThread.isAlive()) {
            // If the writer is parked in its wait, the interrupt ends its loop, and its interrupt
            // flag then keeps foreground WAL files on disk.
            writerThread.interrupt();
            try {
                writerThread.join(1_000L);
            } catch (InterruptedException e) {
                interruptRestore = true;
            }
        }
        if (interruptRestore) Thread.currentThread().interrupt();
        // False means the writer was still running after the extra second.
        return !writerThread.isAlive();
    }
}
