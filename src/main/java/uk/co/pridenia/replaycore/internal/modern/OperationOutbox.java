package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Durable record of match-scope operations, keyed by the caller's idempotency key: a begun scope,
 * a finalize command waiting for the cloud, or a finalize outcome. Lookups are answered from
 * memory at once; each record is written to its own file in the outbox folder by a single
 * background writer, so {@link #awaitIdle(long)} tells when every record made so far is on disk.
 * The folder is read back on construction, so records survive a restart.
 */
public final class OperationOutbox implements AutoCloseable {

    /** The state of a recorded operation. */
    public enum OutboxStatus {
        /** Recorded, with no terminal outcome yet. */
        PENDING,
        /** Finished successfully. */
        SUCCEEDED,
        /** Finished with a failure. */
        FAILED
    }

    /**
     * Terminal records older than this are pruned: 7 days, well past the 48-hour finalize retry
     * budget.
     */
    static final long RETENTION_MILLIS = TimeUnit.DAYS.toMillis(7);

    private static final long PRUNE_INTERVAL_MILLIS = TimeUnit.HOURS.toMillis(1);
    private static final long CLOSE_TIMEOUT_MILLIS = 5_000L;
    private static final String FILE_SUFFIX = ".outbox";

    private final Path directory;
    private final Consumer<String> warnings;
    private final ConcurrentHashMap<String, OutboxEntry> entries = new ConcurrentHashMap<String, OutboxEntry>();
    private final ExecutorService writer;
    private final Object idleLock = new Object();
    /** Records handed to the writer and not yet written; guarded by idleLock. */
    private int pendingWrites;
    private volatile ScheduledExecutorService pruneScheduler;

    /**
     * Opens the outbox in {@code directory}, creating it when missing, and loads every readable
     * record; unreadable files are reported and skipped.
     */
    public OperationOutbox(Path directory, Consumer<String> warnings) {
        this.directory = directory;
        this.warnings = warnings;
        this.writer = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "replaycore-scope-outbox");
            thread.setDaemon(true);
            return thread;
        });
        load();
    }

    /** The record for an idempotency key, if one is held. */
    public Optional<OutboxEntry> find(String idempotencyKey) {
        return Optional.ofNullable(entries.get(idempotencyKey));
    }

    /** Every record still {@link OutboxStatus#PENDING}. */
    public List<OutboxEntry> listPending() {
        List<OutboxEntry> pending = new ArrayList<OutboxEntry>();
        for (OutboxEntry entry : entries.values()) {
            if (entry.getStatus() == OutboxStatus.PENDING) {
                pending.add(entry);
            }
        }
        return pending;
    }

    /**
     * Records (or replaces) the operation under {@code idempotencyKey} and queues it for writing.
     */
    public void record(String idempotencyKey, String operationId, OutboxStatus status,
            String resultPayload, String failureCode) {
        entries.put(idempotencyKey, new OutboxEntry(idempotencyKey, operationId, status, resultPayload,
                failureCode, System.currentTimeMillis()));
        synchronized (idleLock) {
            pendingWrites++;
        }
        try {
            writer.execute(() -> {
                try {
                    persist(idempotencyKey);
                } finally {
                    writeDone();
                }
            });
        } catch (RejectedExecutionException closed) {
            // After close the record is written on the caller's thread instead of being lost.
            try {
                persist(idempotencyKey);
            } finally {
                writeDone();
            }
        }
    }

    /** Records a finished operation with its result. */
    public void recordSucceeded(String idempotencyKey, String operationId, String resultPayload) {
        record(idempotencyKey, operationId, OutboxStatus.SUCCEEDED, resultPayload, null);
    }

    /**
     * Waits up to {@code timeoutMillis} for every record made so far to be written.
     *
     * @return true once nothing is waiting to be written, false on timeout or interrupt
     */
    public boolean awaitIdle(long timeoutMillis) {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        synchronized (idleLock) {
            while (pendingWrites > 0) {
                long remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                if (remaining <= 0L) {
                    return false;
                }
                try {
                    idleLock.wait(remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Starts the hourly removal of SUCCEEDED and FAILED records older than
     * {@link #RETENTION_MILLIS}. PENDING records are never pruned. A second call does nothing.
     */
    public synchronized void schedulePrune() {
        if (pruneScheduler != null) {
            return;
        }
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "replaycore-scope-outbox-prune");
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                // Pruning runs on the writer, so it never interleaves with a write of the same key.
                writer.execute(() -> prune(System.currentTimeMillis() - RETENTION_MILLIS));
            } catch (RejectedExecutionException closed) {
                // The outbox is closing.
            }
        }, PRUNE_INTERVAL_MILLIS, PRUNE_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        pruneScheduler = scheduler;
    }

    /**
     * Stops pruning and waits up to 5 s for queued writes to finish.
     */
    @Override
    public void close() {
        ScheduledExecutorService scheduler = pruneScheduler;
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        writer.shutdown();
        try {
            if (!writer.awaitTermination(CLOSE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                warnings.accept("ReplayCore scope outbox did not finish writing within "
                        + CLOSE_TIMEOUT_MILLIS + "ms of shutdown; the newest records may be lost.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void writeDone() {
        synchronized (idleLock) {
            pendingWrites--;
            idleLock.notifyAll();
        }
    }

    /**
     * Writes the key's current record; a later record for the same key therefore always ends up
     * on disk last.
     */
    private void persist(String idempotencyKey) {
        OutboxEntry entry = entries.get(idempotencyKey);
        if (entry == null) {
            return;
        }
        Properties properties = new Properties();
        properties.setProperty("idempotency-key", entry.idempotencyKey);
        properties.setProperty("status", entry.status.name());
        properties.setProperty("updated-at", String.valueOf(entry.updatedAtMillis));
        putIfPresent(properties, "operation-id", entry.operationId);
        putIfPresent(properties, "result", entry.resultPayload);
        putIfPresent(properties, "failure-code", entry.failureCode);
        StringWriter text = new StringWriter();
        try {
            Files.createDirectories(directory);
            properties.store(text, null);
        } catch (IOException e) {
            warnings.accept("ReplayCore could not write scope outbox record " + entry.operationId
                    + ": " + e.getMessage());
            return;
        }
        if (!DurableFiles.writeDurably(fileFor(idempotencyKey), text.toString().getBytes(StandardCharsets.UTF_8))) {
            warnings.accept("ReplayCore could not write scope outbox record " + entry.operationId
                    + " to " + directory + "; it is held in memory only until the next restart.");
        }
    }

    private void prune(long cutoffMillis) {
        for (OutboxEntry entry : entries.values()) {
            if (entry.status == OutboxStatus.PENDING || entry.updatedAtMillis >= cutoffMillis) {
                continue;
            }
            // Conditional remove, so a record replaced meanwhile is kept.
            if (entries.remove(entry.idempotencyKey, entry)) {
                try {
                    Files.deleteIfExists(fileFor(entry.idempotencyKey));
                } catch (IOException e) {
                    warnings.accept("ReplayCore could not prune scope outbox record " + entry.operationId
                            + ": " + e.getMessage());
                }
            }
        }
    }

    private void load() {
        if (!Files.isDirectory(directory)) {
            return;
        }
        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*" + FILE_SUFFIX)) {
            for (Path file : files) {
                OutboxEntry entry = read(file);
                if (entry == null) {
                    warnings.accept("ReplayCore skipped unreadable scope outbox record " + file.getFileName());
                    continue;
                }
                entries.put(entry.idempotencyKey, entry);
            }
        } catch (IOException e) {
            warnings.accept("ReplayCore could not read the scope outbox at " + directory + ": " + e.getMessage());
        }
    }

    private static OutboxEntry read(Path file) {
        Properties properties = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            properties.load(in);
            String key = properties.getProperty("idempotency-key");
            String status = properties.getProperty("status");
            if (key == null || status == null) {
                return null;
            }
            return new OutboxEntry(key, properties.getProperty("operation-id"), OutboxStatus.valueOf(status),
                    properties.getProperty("result"), properties.getProperty("failure-code"),
                    Long.parseLong(properties.getProperty("updated-at", "0")));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static void putIfPresent(Properties properties, String name, String value) {
        if (value != null) {
            properties.setProperty(name, value);
        }
    }

    /**
     * Keys are caller-chosen text, so the file name is the key's SHA-256 in hex.
     */
    private Path fileFor(String idempotencyKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(idempotencyKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder(digest.length * 2 + FILE_SUFFIX.length());
            for (byte b : digest) {
                name.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return directory.resolve(name.append(FILE_SUFFIX).toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 must be supported", e);
        }
    }

    /** One immutable outbox record. */
    public static final class OutboxEntry {
        private final String idempotencyKey;
        private final String operationId;
        private final OutboxStatus status;
        private final String resultPayload;
        private final String failureCode;
        private final long updatedAtMillis;

        OutboxEntry(String idempotencyKey, String operationId, OutboxStatus status, String resultPayload,
                String failureCode, long updatedAtMillis) {
            this.idempotencyKey = idempotencyKey;
            this.operationId = operationId;
            this.status = status;
            this.resultPayload = resultPayload;
            this.failureCode = failureCode;
            this.updatedAtMillis = updatedAtMillis;
        }

        public String getIdempotencyKey() { return idempotencyKey; }
        public String getOperationId() { return operationId; }
        public OutboxStatus getStatus() { return status; }
        /** The stored result, or null when none was recorded. */
        public String getResultPayload() { return resultPayload; }
    }
}
