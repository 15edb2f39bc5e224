/*
 * Queues replay-archive uploads and server-identity work on a bounded queue that one uploader
 * thread drains, passing each action to a worker pool. Identity registration, re-registration
 * every 120 s, and chunked, rate-limited archive uploads with retries all run there. Each upload
 * first resolves the server identity, which is bound once and may not change later. A changed
 * identity, an identity-class I/O error or an instance-limit error marks the identity lost, clears
 * pending work and makes every later offer fail. Finished uploads go through the spool beside the
 * archive, and rejected or exhausted ones leave a .dead-letter file there; shutdown drains within
 * a deadline, while close and stop end the uploader once, close also releasing the cloud identity.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class ReplayCloudUploader implements AutoCloseable {

    /**
     * Waits between upload attempts, indexed by attempt number; attempts past the last index keep
     * reusing the one-hour delay.
     */
    private static final java.time.Duration[] RETRY_DELAYS = {
            java.time.Duration.ofSeconds(1), java.time.Duration.ofSeconds(5), java.time.Duration.ofSeconds(25),
            java.time.Duration.ofMinutes(2), java.time.Duration.ofMinutes(10), java.time.Duration.ofHours(1)
    };

    /**
     * Measured from the task's creation (enqueue time), so time spent waiting in the queue also
     * counts against the 48 hours.
     */
    private static final java.time.Duration RETRY_WINDOW = java.time.Duration.ofHours(48);
    /**
     * Payload sent as the single part of a zero-length archive.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    private final ReplayCloudClient client;
    private final ReplayUploadConfig config;
    private final String serverName;
    private final java.util.concurrent.BlockingQueue<UploadAction> queue;
    private final Consumer<String> infoLog;
    private final Consumer<String> warnLog;
    /**
     * Cleared by shutdown and by close or stop; once false, offers fail and drainQueue exits as
     * soon as the queue is empty.
     */
    private final AtomicBoolean accepting = new AtomicBoolean(true);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Set once by handleInstanceLimit, and never cleared; it blocks later offers and heartbeats.
     */
    private final AtomicBoolean limitReached = new AtomicBoolean(false);
    /**
     * Set once by markIdentityLost and never cleared; while it is set, offers and heartbeats are
     * refused and close skips releasing the identity.
     */
    private final AtomicBoolean identityLost = new AtomicBoolean(false);
    private final Thread uploaderThread;
    private final java.util.concurrent.ExecutorService compressExecutor;
    /**
     * Counts actions handed to the pool and not yet finished, so shutdown can tell whether work
     * was still running when the pool wait ended.
     */
    private final AtomicInteger inFlight = new AtomicInteger();
    private final RateLimiter rateLimiter;
    /**
     * Holds the pool's worker threads as they are created, so shutdown can make them non-daemon;
     * the uploader and heartbeat threads are not recorded here.
     */
    private final List<Thread> threads = Collections.synchronizedList(new ArrayList<Thread>());

    /**
     * Archives with an upload task queued or running; entries are added before the offer and
     * removed when the task ends, fails to enqueue, or the identity is lost.
     */
    private final Set<Path> queuedArchives = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Null until the first successful bind; after that it can only be re-bound to the same value.
     */
    private volatile String serverIdentity;
    /**
     * Becomes true on the first bind with active set and then stays true; it gates the one-time
     * identity notification.
     */
    private volatile boolean identityVerified;
    private final Object listenerLock = new Object();
    private Consumer<String> identityListener;
    /**
     * Guarded by listenerLock; makes sure at most one identity notification is delivered, whether
     * from setIdentityListener or from a bind.
     */
    private boolean identityNotified;
    private final Object errorLock = new Object();
    private Consumer<IOException> errorListener;
    /**
     * First error that marked the identity lost, kept so a listener registered later still
     * receives it.
     */
    private IOException terminalError;

    private final java.util.concurrent.ScheduledExecutorService heartbeatExecutor;
    private static final long HEARTBEAT_SECONDS = 120L;

    /**
     * Half the processors, clamped to 1..4: for example 1 processor gives 1 (1/2 is 0), 6 gives 3,
     * and 16 gives 4.
     */
    static int computeUploadThreads(int availableProcessors) {
        return Math.max(1, Math.min(4, Math.max(1, availableProcessors / 2)));
    }

    /**
     * Starts the uploader thread and the heartbeat schedule before returning, so the instance
     * accepts work as soon as it exists. A blank or null server name becomes "unknown", and null
     * log consumers are replaced with no-op ones.
     */
    public ReplayCloudUploader(ReplayCloudClient client,
                               ReplayUploadConfig config,
                               String serverName,
                               Consumer<String> infoLog,
                               Consumer<String> warnLog) {
        this.client = java.util.Objects.requireNonNull(client, "client");
        this.config = java.util.Objects.requireNonNull(config, "config");
        String name = serverName == null ? "" : serverName.trim();
        this.serverName = name.isEmpty() ? "unknown" : name;
        this.queue = new java.util.concurrent.ArrayBlockingQueue<>(config.getQueueCapacity());
        this.infoLog = infoLog == null ? new SilentListener() : infoLog;
        this.warnLog = warnLog == null ? new SilentListener() : warnLog;
        this.rateLimiter = new RateLimiter(config.getUploadBandwidthBytesPerSecond());
        // Every pool thread is a daemon and is recorded in threads; shutdown later flips the live
        // ones to non-daemon.
        this.compressExecutor = java.util.concurrent.Executors.newFixedThreadPool(
                computeUploadThreads(Runtime.getRuntime().availableProcessors()),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread t = new Thread(runnable, "replaycore-cloud-compress");
                        t.setDaemon(true);
                        threads.add(t);
                        return t;
                    }
                }
        );
        this.uploaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                drainQueue();
            }
        }, "replaycore-cloud-uploader");
        this.uploaderThread.setDaemon(true);
        this.uploaderThread.start();
        this.heartbeatExecutor = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread t = new Thread(runnable, "replaycore-cloud-heartbeat");
                t.setDaemon(true);
                return t;
            }
        });
        // The first heartbeat runs 120 s after construction, and each later one runs 120 s after
        // the previous run finishes.
        this.heartbeatExecutor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                heartbeat();
            }
        }, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * No-op log sink used when the caller passes no info or warn consumer.
     */
    private static final class SilentListener implements Consumer<String> {
        @Override
        public void accept(String ignored) {

        }
    }

    /**
     * Enqueues an IdentityTask, which registers only if no identity is bound yet; it does nothing
     * if offers are closed or the queue is full.
     */
    public void registerServer() {
        offer(new IdentityTask());
    }

    public void acceptServerIdentity(String serverId) {
        applyServerIdentity(serverId, true);
    }

    /**
     * Binds an identity supplied from outside the queue. Any bind failure, including an empty id,
     * first marks the identity lost (clearing pending work) and is then rethrown unchecked.
     */
    public void applyServerIdentity(String serverId, boolean active) {
        try {
            bindServerIdentity(serverId, active);
        } catch (IOException e) {
            handleIdentityFailure(e);
            throw new IllegalStateException("server identity does not match this uploader", e);
        }
    }

    /**
     * Overloads narrow down to the bookmark-list form: a single trigger string becomes a null
     * bookmark type, which results in an empty bookmark list.
     */
    public boolean enqueueArchive(Path archive,
                                  long durationMillis,
                                  int markersDetectedThisSession,
                                  String archiveFailureNotice,
                                  List<ArchivePlayer> participants) {
        return enqueueArchive(archive, durationMillis, markersDetectedThisSession,
                archiveFailureNotice, participants, (String) null);
    }

    public boolean enqueueArchive(Path archive,
                                  long durationMillis,
                                  int markersDetectedThisSession,
                                  String archiveFailureNotice,
                                  List<ArchivePlayer> participants,
                                  String trigger) {
        return enqueueArchive(archive, durationMillis, markersDetectedThisSession,
                archiveFailureNotice, participants, null, trigger);
    }

    public boolean enqueueArchive(Path archive,
                                  long durationMillis,
                                  int markersDetectedThisSession,
                                  String archiveFailureNotice,
                                  List<ArchivePlayer> participants,
                                  String bookmarkType,
                                  String bookmarkLabel) {
        return enqueueArchive(
                archive,
                durationMillis,
                markersDetectedThisSession,
                archiveFailureNotice,
                participants,
                bookmarkType != null && bookmarkLabel != null
                        ? Collections.singletonList(new CategoryDescriptor(bookmarkType, bookmarkLabel))
                        : Collections.emptyList()
        );
    }

    /**
     * The archive is recorded before the offer so isQueued is already true when a worker could
     * pick the task up and remove it. A null archive fails in the UploadTask constructor with
     * NullPointerException. Returns false when the uploader is stopping, the limit is reached, the
     * identity is lost, or the queue is full.
     */
    public boolean enqueueArchive(Path archive,
                                  long durationMillis,
                                  int markersDetectedThisSession,
                                  String archiveFailureNotice,
                                  List<ArchivePlayer> participants,
                                  List<CategoryDescriptor> bookmarks) {
        if (archive != null) {
            queuedArchives.add(archive);
        }
        boolean accepted = offer(new UploadTask(archive, durationMillis, markersDetectedThisSession,
                archiveFailureNotice, participants, bookmarks));
        if (!accepted && archive != null) {
            queuedArchives.remove(archive);
        }
        return accepted;
    }

    public boolean isQueued(Path archive) {
        return archive != null && queuedArchives.contains(archive);
    }

    public String getServerIdentity() {
        return serverIdentity;
    }

    /**
     * Replaces the listener and delivers the identity at once if it is already verified and no
     * notification has been sent; the call runs outside the lock.
     */
    public void setIdentityListener(Consumer<String> listener) {
        java.util.Objects.requireNonNull(listener, "listener");
        String delivered = null;
        synchronized (listenerLock) {
            identityListener = listener;
            if (serverIdentity != null && identityVerified && !identityNotified) {
                identityNotified = true;
                delivered = serverIdentity;
            }
        }
        if (delivered != null) {
            notifyListener(listener, delivered);
        }
    }

    /**
     * Unlike the identity listener, every newly set error listener receives the stored terminal
     * error, so setting listeners twice delivers it twice.
     */
    public void setErrorListener(Consumer<IOException> listener) {
        java.util.Objects.requireNonNull(listener, "listener");
        IOException delivered;
        synchronized (errorLock) {
            errorListener = listener;
            delivered = terminalError;
        }
        if (delivered != null) {
            notifyErrorListener(listener, delivered);
        }
    }

    /**
     * Never blocks: a full queue is logged and reported as false, and the archive stays on disk.
     */
    private boolean offer(UploadAction task) {
        if (!accepting.get()) {
            return false;
        }
        if (limitReached.get() || identityLost.get()) {
            return false;
        }
        boolean accepted = queue.offer(task);
        if (!accepted) {
            warnLog.accept("ReplayCore cloud upload queue is full; recording remains on local disk for retry.");
        }
        return accepted;
    }

    public boolean isLimitReached() {
        return limitReached.get();
    }

    private void drainQueue() {
        // Keeps running after accepting turns false until the queue is empty, so shutdown still
        // dispatches queued tasks; the 250 ms poll bounds how late the flag change is noticed.
        while (accepting.get() || !queue.isEmpty()) {
            try {
                UploadAction task = queue.poll(250L, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (task == null) {
                    continue;
                }
                dispatch(task);
            } catch (InterruptedException ex) {
                // An interrupt, sent by close or by an expired shutdown, ends draining at once and
                // leaves any remaining tasks in the queue.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void dispatch(final UploadAction task) {
        // Incremented before execute so a task that is submitted but not yet running is already
        // counted by shutdown.
        inFlight.incrementAndGet();
        compressExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.execute();
                } catch (InterruptedException ex) {

                    Thread.currentThread().interrupt();
                } catch (InstanceLimitException e) {
                    handleInstanceLimit(e);
                } catch (ManagedConfigIoException |
                         ArchiveIoException | CredentialIoException | IdentityIoException e) {
                    handleIdentityFailure(e);
                } catch (Exception e) {
                    warnLog.accept("ReplayCore cloud upload failed: " + e.getMessage());
                } finally {
                    inFlight.decrementAndGet();
                }
            }
        });
    }

    /**
     * Double-checked: the volatile read answers without locking once an identity exists.
     * Registration and binding happen under the lock, so concurrent workers register only once.
     */
    private String resolveServerIdentity() throws IOException, InterruptedException {
        String current = serverIdentity;
        if (current != null) {
            return current;
        }
        ReplayCloudClient.ServerRegistration registration;
        synchronized (this) {
            current = serverIdentity;
            if (current != null) {
                return current;
            }
            registration = client.registerServer();
            // Without a config credential, the registration counts as active regardless of its
            // flag. bindServerIdentity re-enters this same monitor.
            bindServerIdentity(registration.getServerId(), !client.hasConfigCredential() || registration.isActive());
        }
        return registration.getServerId();
    }

    /**
     * Trims the id and rejects null or empty with a plain IOException. A different id than the one
     * bound raises ManagedConfigIoException, which dispatch treats as identity loss. Logging and
     * listener calls run after the monitor is released.
     */
    private void bindServerIdentity(String candidateId, boolean active) throws IOException {
        String normalized = candidateId == null ? "" : candidateId.trim();
        if (normalized.isEmpty()) {
            throw new IOException("the cloud returned an empty server identity");
        }
        boolean freshIdentity;
        boolean notifyIdentity;
        synchronized (this) {
            String existing = serverIdentity;
            if (existing != null && !existing.equals(normalized)) {
                throw new ManagedConfigIoException("the cloud returned a different server identity");
            }
            freshIdentity = existing == null;
            if (freshIdentity) {
                serverIdentity = normalized;
            }

            // Notifies only on the false-to-true change of identityVerified; an inactive bind
            // records the id but defers the notification to a later active bind.
            notifyIdentity = active && !identityVerified;
            identityVerified = identityVerified || active;
        }
        if (freshIdentity) {
            infoLog.accept("ReplayCore cloud registered server " + normalized + ".");
        }
        if (notifyIdentity) {
            notifyIdentityListener(normalized);
        }
    }

    private void notifyIdentityListener(String serverId) {
        Consumer<String> listener = null;
        synchronized (listenerLock) {
            if (identityListener != null && !identityNotified) {
                identityNotified = true;
                listener = identityListener;
            }
        }
        if (listener != null) {
            notifyListener(listener, serverId);
        }
    }

    /**
     * Exceptions from the listener are logged as a warning rather than passed on to the bind.
     */
    private void notifyListener(Consumer<String> listener, String serverId) {
        try {
            listener.accept(serverId);
        } catch (Throwable ex) {
            warnLog.accept("ReplayCore could not start the server-resolved configuration refresh ("
                    + ex + "); the regular refresh cycle remains active.");
        }
    }

    private void notifyErrorListener(Consumer<IOException> listener, IOException error) {
        try {
            listener.accept(error);
        } catch (Throwable ignored) {

        }
    }

    /**
     * Package-private so it can be run directly; it only enqueues a RefreshTask and skips this
     * when stopping, limited or identity-lost.
     */
    void heartbeat() {
        if (!accepting.get() || limitReached.get() || identityLost.get()) {
            return;
        }
        offer(new RefreshTask());
    }

    /**
     * Unlike resolveServerIdentity, this registers every time, even when an id is already bound,
     * so a changed id from the cloud is detected here.
     */
    private void refreshIdentity() throws IOException, InterruptedException {
        ReplayCloudClient.ServerRegistration registration = client.registerServer();
        bindServerIdentity(registration.getServerId(),
                !client.hasConfigCredential() || registration.isActive());
    }

    /**
     * Only the first failure logs; the warn call is guarded so an exception in the log sink cannot
     * escape the worker.
     */
    private void handleIdentityFailure(IOException error) {
        if (!markIdentityLost(error)) {
            return;
        }
        try {
            warnLog.accept("ReplayCore cloud server identity is no longer available; uploads and capture must stop.");
        } catch (RuntimeException | LinkageError ignored) {

        }
    }

    private void handleInstanceLimit(InstanceLimitException e) {
        // The compare-and-set makes a second instance-limit error a no-op. The error is also
        // passed to markIdentityLost, which clears the queue and informs the error listener.
        if (!limitReached.compareAndSet(false, true)) {
            return;
        }
        // A blank reason falls back to the default text "upgrade your plan or free a slot".
        String reason = e.getReason().trim().isEmpty() ? "upgrade your plan or free a slot" : e.getReason();
        markIdentityLost(e);
        try {
            warnLog.accept("ReplayCore: this network has reached its server instance limit for its plan; server '"
                    + serverName + "' is stopping capture until you upgrade or free a slot (" + reason + ").");
        } catch (RuntimeException | LinkageError ignored) {

        }
    }

    /**
     * Returns true only for the call that first sets the flag. It drops queued tasks and
     * queued-archive entries without touching the archive files, then stores the error and
     * notifies the listener outside errorLock.
     */
    private boolean markIdentityLost(IOException error) {
        if (!identityLost.compareAndSet(false, true)) {
            return false;
        }
        queue.clear();
        queuedArchives.clear();
        Consumer<IOException> listener;
        synchronized (errorLock) {
            terminalError = error;
            listener = errorListener;
        }
        if (listener != null) {
            notifyErrorListener(listener, error);
        }
        return true;
    }

    /**
     * Does not set closed or release the identity, so close or stop can still run afterwards. A
     * negative timeout is treated as zero. The order matters: the pool is shut down only after the
     * uploader thread has ended, so no task is dispatched into a pool that is already shut down.
     */
    public void shutdown(java.time.Duration timeout) {
        long millis = Math.max(0L, timeout.toMillis());
        long deadline = System.nanoTime() + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(millis);

        // Turning the pool threads into non-daemon threads lets the JVM wait for running uploads
        // instead of killing them during the drain.
        makeThreadsNonDaemon();
        heartbeatExecutor.shutdownNow();
        accepting.set(false);
        try {
            long remaining = remainingMillis(deadline);
            if (remaining > 0L) uploaderThread.join(remaining);
            // If the uploader did not drain in time, it is interrupted and the method returns
            // without shutting down the pool, so tasks already dispatched keep running.
            if (uploaderThread.isAlive()) {
                uploaderThread.interrupt();
                warnLog.accept("ReplayCore cloud uploader did not drain its queue before timeout; "
                        + "local recording remains on disk.");
                return;
            }
            compressExecutor.shutdown();
            remaining = remainingMillis(deadline);
            boolean done = compressExecutor.awaitTermination(remaining, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (!done || inFlight.get() > 0) {
                compressExecutor.shutdownNow();
                warnLog.accept("ReplayCore cloud uploader did not finish in-flight uploads before timeout; "
                        + "local recording remains on disk.");
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            uploaderThread.interrupt();
            compressExecutor.shutdownNow();
        }
    }

    /**
     * Clamps to zero once the deadline has passed: for example, 1.5 s left gives 1500 ms, and a
     * passed deadline gives 0.
     */
    private static long remainingMillis(long deadlineNanos) {
        long remaining = deadlineNanos - System.nanoTime();
        return remaining <= 0L ? 0L : java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(remaining);
    }

    private void makeThreadsNonDaemon() {
        synchronized (threads) {
            for (Thread t : threads) {
                try {
                    if (t.isAlive()) {
                        t.setDaemon(false);
                    }
                } catch (IllegalThreadStateException | SecurityException ignored) {

                }
            }
        }
    }

    @Override
    public void close() {
        shutdownAndRelease(true);
    }

    /**
     * Runs at most once per instance. It interrupts the uploader at once (so queued tasks are
     * abandoned) and waits up to 10 s each for the uploader and the pool, then releases the
     * identity only if one is bound and was not lost.
     */
    private void shutdownAndRelease(boolean releaseIdentity) {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        accepting.set(false);
        heartbeatExecutor.shutdownNow();
        uploaderThread.interrupt();
        compressExecutor.shutdown();
        try {
            uploaderThread.join(java.util.concurrent.TimeUnit.SECONDS.toMillis(10L));
            if (!compressExecutor.awaitTermination(10L, java.util.concurrent.TimeUnit.SECONDS)) {
                compressExecutor.shutdownNow();
            }
        } catch (InterruptedException ex) {
            compressExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }

        if (releaseIdentity && serverIdentity != null && !identityLost.get()) {
            try {
                client.releaseServer();
                infoLog.accept("ReplayCore released this server's cloud identity for a clean restart.");
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                warnLog.accept("ReplayCore could not release its cloud identity during shutdown; "
                        + "a rapid restart may wait for the five-minute safety window.");
            } catch (java.io.IOException ex) {
                warnLog.accept("ReplayCore could not release its cloud identity during shutdown; "
                        + "a rapid restart may wait for the five-minute safety window.");
            }
        }
    }

    public void stop() {
        shutdownAndRelease(false);
    }

    /**
     * Builds a spool rooted at the archive's directory, or at the archive path itself when it has
     * no parent.
     */
    private UploadSpool deadLetterStoreFor(Path archive) {

        Path dir = archive.getParent();
        return new UploadSpool(dir != null ? dir : archive, warnLog);
    }

    private interface UploadAction {
        void execute() throws Exception;
    }

    private final class IdentityTask implements UploadAction {
        @Override
        public void execute() throws Exception {
            resolveServerIdentity();
        }
    }

    private final class RefreshTask implements UploadAction {
        @Override
        public void execute() throws Exception {
            refreshIdentity();
        }
    }

    /**
     * One archive upload. The participant and bookmark lists are copied into unmodifiable lists,
     * so later changes by the caller do not affect the upload.
     */
    private final class UploadTask implements UploadAction {

        private final Path archive;
        private final long durationMillis;
        private final int markersDetectedThisSession;
        private final String archiveFailureNotice;
        private final List<ArchivePlayer> participants;
        private final List<CategoryDescriptor> bookmarks;
        private final long createdAt = System.currentTimeMillis();

        private UploadTask(Path archive,
                           long durationMillis,
                           int markersDetectedThisSession,
                           String archiveFailureNotice,
                           List<ArchivePlayer> participants,
                           List<CategoryDescriptor> bookmarks) {
            this.archive = java.util.Objects.requireNonNull(archive, "archive");
            this.durationMillis = durationMillis;
            this.markersDetectedThisSession = markersDetectedThisSession;
            this.archiveFailureNotice = archiveFailureNotice;
            this.bookmarks = bookmarks == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<>(bookmarks));
            this.participants = participants == null
                    ? Collections.emptyList()
                    : Collections.unmodifiableList(new ArrayList<ArchivePlayer>(participants));
        }

        @Override
        public void execute() throws Exception {
            // Removing the archive in finally clears isQueued whether the upload succeeded, was
            // dead-lettered or threw.
            try {
                uploadWithRetries();
            } finally {
                queuedArchives.remove(archive);
            }
        }

        /**
         * Retry policy. Interrupts, instance-limit and identity errors propagate, and a ConfigException
         * dead-letters at once with no retry. Any other failure is retried after 1 s, 5 s, 25 s, 2
         * min, 10 min, then every hour. The first five waits add up to 751 s (12 min 31 s). After
         * that, roughly 47 hourly retries fit before the next wait would end past 48 h from
         * enqueue.
         */
        private void uploadWithRetries() throws Exception {
            int attempt = 0;
            while (true) {
                try {
                    attemptUpload();
                    return;
                } catch (InterruptedException ex) {
                    throw ex;
                } catch (InstanceLimitException e) {

                    throw e;
                } catch (ConfigException e) {
                    deadLetterOnRejection(e);
                    return;
                } catch (ManagedConfigIoException | ArchiveIoException | CredentialIoException | IdentityIoException e) {
                    // An identity failure is final: dispatch marks the identity lost instead of it
                    // being retried.
                    throw e;
                } catch (Exception e) {

                    // Once the uploader is stopping, the failure is rethrown instead of retried,
                    // so shutdown is not held up by a backoff sleep.
                    if (!accepting.get()) {
                        throw e;
                    }
                    long elapsed = System.currentTimeMillis() - createdAt;
                    // Example: the third failure (attempt 2) waits 25 s; attempt 7 is clamped to
                    // index 5 and waits one hour. The task dead-letters when that wait would end
                    // past 48 hours from creation.
                    java.time.Duration delay = RETRY_DELAYS[Math.min(attempt, RETRY_DELAYS.length - 1)];
                    if (elapsed + delay.toMillis() > RETRY_WINDOW.toMillis()) {
                        deadLetterOnExhaustion(e);
                        return;
                    }
                    warnLog.accept("ReplayCore cloud upload attempt " + (attempt + 1)
                            + " failed; retrying in " + delay + ": " + e.getMessage());
                    // An interrupt during this sleep, such as one from shutdownNow, propagates out
                    // of the method and ends the retries.
                    Thread.sleep(delay.toMillis());
                    attempt++;
                }
            }
        }

        /**
         * Creates or reconciles the recording, keyed by the archive UUID when there is one. An
         * already-complete recording skips the upload and the completion call, a completing one
         * skips only the part upload, and any other recording has all parts uploaded before it is
         * completed.
         */
        private void attemptUpload() throws Exception {
            String resolvedServerId = resolveServerIdentity();

            String archiveUuid = archiveUuid();
            ReplayCloudClient.RecordingCreateResult create = client.createRecording(
                    resolvedServerId,
                    durationMillis,
                    markersDetectedThisSession,
                    archiveFailureNotice,
                    participants,
                    bookmarks,
                    archiveUuid
            );
            String replayId = create.getRecordingId();
            if (create.isAlreadyComplete()) {
                infoLog.accept("ReplayCore cloud reconciled replay " + replayId + " from " + archive.getFileName() + ".");
                bindDeathCamLinks(replayId);
                deadLetterStoreFor(archive).finishUpload(archive, config.isVerbose());
                return;
            }
            if (!create.isCompleting()) {
                uploadParts(replayId);
            }
            // The supplier hands the client the accepting flag, so the completion call can see
            // that the uploader is stopping.
            ReplayCloudClient.ReplayCompleteResult complete = client.completeRecording(replayId, new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return accepting.get();
                }
            });
            infoLog.accept("ReplayCore cloud completed replay " + complete.getReplayId() + " from " + archive.getFileName() + ".");
            bindDeathCamLinks(complete.getReplayId());

            // Finishing through the spool comes last, so a failure earlier leaves the archive in
            // place for the next retry.
            deadLetterStoreFor(archive).finishUpload(archive, config.isVerbose());
        }

        // The archive's file name without ".replaycore", if that stem is a UUID.
        private String archiveUuid() {

            String fileName = archive.getFileName() == null ? "" : archive.getFileName().toString();
            String stem = fileName.endsWith(".replaycore")
                    ? fileName.substring(0, fileName.length() - ".replaycore".length())
                    : "";
            try {
                return stem.isEmpty() ? null : java.util.UUID.fromString(stem).toString();
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        /**
         * Skipped when the file name is not a UUID. Failures here are logged and never fail the
         * upload, because the recording is already complete.
         */
        private void bindDeathCamLinks(String replayId) {
            String fileName = archive.getFileName() == null ? "" : archive.getFileName().toString();
            String archiveUuid = archiveUuid();
            if (archiveUuid == null) {

                return;
            }

            try {
                client.bindDeathcamLink(archiveUuid, replayId);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                warnLog.accept("ReplayCore cloud could not bind death-cam links for " + fileName
                        + " (the death-cam page stays in its preparing state until a retry): "
                        + e.getMessage());
            }
        }

        /**
         * Sends the file in parts numbered from 1. An empty file still sends part 1 with no bytes.
         * Example: 10 MiB with 4 MiB parts sends parts 1, 2 and 3 of 4, 4 and 2 MiB.
         */
        private void uploadParts(String replayId) throws IOException, InterruptedException {
            long size = Files.size(archive);
            int partBytes = config.getPartBytes();
            int partNumber = 1;
            if (size == 0L) {
                rateLimiter.throttle(0);
                client.uploadRecordingPart(replayId, partNumber, EMPTY_BYTES);
                return;
            }
            SeekableByteChannel channel = Files.newByteChannel(archive, StandardOpenOption.READ);
            try {
                long offset = 0L;
                while (offset < size) {
                    // The int cast cannot overflow because the value is at most partBytes.
                    int desired = (int) Math.min((long) partBytes, size - offset);
                    byte[] part = readPart(channel, desired);
                    rateLimiter.throttle(part.length);
                    client.uploadRecordingPart(replayId, partNumber, part);
                    offset += desired;
                    partNumber++;
                }
            } finally {
                channel.close();
            }
        }

        /**
         * Loops because a channel read can return fewer bytes than requested. End of file before
         * the buffer is full raises a plain IOException, which uploadWithRetries retries.
         */
        private byte[] readPart(SeekableByteChannel channel, int desired) throws IOException {
            byte[] part = new byte[desired];
            java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(part);
            while (buffer.hasRemaining()) {
                if (channel.read(buffer) < 0) {

                    throw new IOException("archive " + archive.getFileName()
                            + " ended after " + buffer.position() + " of " + desired
                            + " expected bytes; refusing to upload a truncated part (the .replaycore archive"
                            + " must not change after finalisation)");
                }
            }
            return part;
        }

        private void deadLetterOnExhaustion(Exception error) {
            writeExhaustedDeadLetter(archive, error, warnLog);
        }

        private void deadLetterOnRejection(ConfigException error) {
            writeRejectedDeadLetter(archive, error, warnLog);
        }
    }

    /**
     * Writes "<archive name>.dead-letter" beside the archive, for example
     * "x.replaycore.dead-letter". The window prints in ISO-8601 form as PT48H.
     */
    static void writeExhaustedDeadLetter(Path archive, Exception error, Consumer<String> warnLog) {
        Path deadLetter = archive.resolveSibling(archive.getFileName() + ".dead-letter");
        String message = "upload_exhausted_after=" + RETRY_WINDOW + "\n"
                + "archive=" + archive + "\n"
                + "error=" + error.getClass().getName() + ": " + error.getMessage() + "\n";
        if (DurableFiles.writeDurably(deadLetter, message.getBytes(StandardCharsets.UTF_8))) {
            warnLog.accept("ReplayCore cloud upload exhausted retries after 48 hours; dead-lettered "
                    + archive.getFileName() + ".");
        } else {
            warnLog.accept("ReplayCore cloud upload exhausted retries after 48 hours but its "
                    + "dead-letter marker could not be made durable.");
        }
    }

    /**
     * Uses the same sibling path as the exhausted case. The text is fixed and does not include the
     * exception's message.
     */
    static void writeRejectedDeadLetter(Path archive, ConfigException error, Consumer<String> warnLog) {
        Path deadLetter = archive.resolveSibling(archive.getFileName() + ".dead-letter");
        String message = "upload_permanently_rejected=true\n"
                + "archive=" + archive + "\n"
                + "reason=HTTP 422: ReplayCore cloud rejected the archive as malformed or changed after recording\n"
                + "next_step=Keep the archive and this .dead-letter file, then contact ReplayCore support if this keeps happening.\n";
        if (DurableFiles.writeDurably(deadLetter, message.getBytes(StandardCharsets.UTF_8))) {
            warnLog.accept("ReplayCore cloud rejected " + archive.getFileName()
                    + " with HTTP 422 because the archive appears malformed or changed after recording. "
                    + "ReplayCore saved a .dead-letter file beside it; keep the archive and contact support if this keeps happening.");
        } else {
            warnLog.accept("ReplayCore cloud rejected " + archive.getFileName()
                    + " but could not make its .dead-letter file durable.");
        }
    }

    // Spaces uploaded parts so the average rate stays at or below bytesPerSecond.
    private static final class RateLimiter {
        private final long bytesPerSecond;
        private long nextAllowedNanos;

        private RateLimiter(long bytesPerSecond) {
            this.bytesPerSecond = bytesPerSecond;
        }

        /**
         * Sleeps until the slot reserved by the previous part, then reserves time for this part;
         * the first part therefore goes out without waiting. It is synchronized on the shared
         * limiter, so the rate is a total across all workers. Example: 4,194,304 bytes at
         * 1,000,000 B/s reserves about 4.19 s. A rate of zero or less disables throttling.
         */
        synchronized void throttle(int bytes) throws InterruptedException {
            if (bytesPerSecond <= 0L || bytes <= 0) {
                return;
            }
            long now = System.nanoTime();
            if (nextAllowedNanos > now) {
                java.util.concurrent.TimeUnit.NANOSECONDS.sleep(nextAllowedNanos - now);
                now = System.nanoTime();
            }
            long nanos = (java.util.concurrent.TimeUnit.SECONDS.toNanos(1L) * bytes) / bytesPerSecond;
            nextAllowedNanos = now + Math.max(0L, nanos);
        }
    }
}
