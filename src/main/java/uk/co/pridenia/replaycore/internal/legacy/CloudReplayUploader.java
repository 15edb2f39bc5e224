/*
 * Runs a background upload pipeline for finished replay archives and for the server's cloud
 * identity. Callers put tasks into a bounded queue; one uploader thread polls it and hands each
 * task to a small worker pool. On that pool, archive tasks create a cloud recording, upload the
 * file in numbered parts, complete it, and retry transient failures on a growing delay for up to
 * 48 hours. The identity is registered once and refreshed by a heartbeat every 120 seconds; its
 * loss, or reaching the plan's instance cap, clears the queue and rejects further tasks. The
 * accepting, capReached and identityLost flags are shared by every path, and shutdown either
 * drains within a caller's budget or stops with fixed waits.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import uk.co.pridenia.replaycore.internal.modern.DurableFiles;

/**
 * <p>
 * Owns the background upload queue that sends ReplayCore recordings to ReplayCore cloud.
 */
public final class CloudReplayUploader implements AutoCloseable {

    /**
     * Wait before the next retry, indexed by attempt number and capped at the last entry: attempts
     * 0 to 5 wait 1 s, 5 s, 25 s, 2 min, 10 min and 1 h, and every later attempt waits 1 h again.
     */
    private static final Duration[] RETRY_DELAYS = {
        Duration.ofSeconds(1), Duration.ofSeconds(5), Duration.ofSeconds(25),
        Duration.ofMinutes(2), Duration.ofMinutes(10), Duration.ofHours(1)
    };

    /**
     * Hard retry deadline for one archive.
     */
    private static final Duration RETENTION_WINDOW = Duration.ofHours(48);

    /**
     * Sent as the single part of a zero-length archive.
     */
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Discards messages; the constructor uses it for a null notice or warning listener, so later
     * code calls the listeners without null checks.
     */
    private static final class NoOpConsumer implements Consumer<String> {
        @Override
        public void accept(String message) {
        }
    }

    private final ReplayCoreCloudClient client;
    private final UploadConfig config;
    private final String serverLabel;
    private final BlockingQueue<UploadTask> queue;
    private final Consumer<String> noticeListener;
    private final Consumer<String> warningListener;
    /**
     * Cleared by either shutdown path; once false, enqueueTask refuses work, runUploader exits
     * when the queue is empty, and a failing upload stops retrying.
     */
    private final AtomicBoolean accepting = new AtomicBoolean(true);
    private final AtomicBoolean closed = new AtomicBoolean(false);
    /**
     * Set once by handleInstanceLimit and never cleared; it makes enqueueTask and sendHeartbeat
     * refuse all later work.
     */
    private final AtomicBoolean capReached = new AtomicBoolean(false);
    /**
     * Set once by markIdentityLost and never cleared; it refuses later tasks and heartbeats and
     * prevents the identity release in shutdownInternal.
     */
    private final AtomicBoolean identityLost = new AtomicBoolean(false);
    private final Thread uploaderThread;
    private final ExecutorService uploadExecutor;
    /**
     * Incremented before a task is handed to the pool and decremented in its finally block;
     * drainAndShutdown checks it together with the pool's termination.
     */
    private final AtomicInteger inFlightCount = new AtomicInteger();
    private final UploadThrottle throttle;
    /**
     * Every pool thread the factory has created, walked under the list's own lock by
     * drainAndShutdown.
     */
    private final List<Thread> workerThreads = Collections.synchronizedList(new ArrayList<>());
    // Archives waiting in the queue or being uploaded.
    private final Set<Path> queuedArchives = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Written under this object's lock and read without it, hence volatile; stays null until a
     * registration returns a non-blank id.
     */
    private volatile String serverId;
    /**
     * Turns true the first time a registration reports an active subscription and never turns
     * back.
     */
    private volatile boolean identityRegistered;
    private final Object serverIdLock = new Object();
    /**
     * Guarded by serverIdLock together with serverIdNotified, which keeps the listener to at most
     * one call whether it is installed before or after registration.
     */
    private Consumer<String> serverIdListener;
    private boolean serverIdNotified;
    // An identity failure is remembered as well as notified live, so setErrorListener()
    // replays it to a listener installed after the fact.
    private final Object errorLock = new Object();
    private Consumer<IOException> errorListener;
    /**
     * Guarded by errorLock; the first terminal failure, kept so a listener installed later still
     * receives it.
     */
    private IOException identityError;
    private final ScheduledExecutorService heartbeatScheduler;
    private static final long HEARTBEAT_SECONDS = 120L;

    public CloudReplayUploader(ReplayCoreCloudClient client, UploadConfig config, String serverLabel,
                               Consumer<String> noticeListener, Consumer<String> warningListener) {
        this.client = Objects.requireNonNull(client, "client");
        this.config = Objects.requireNonNull(config, "config");
        // A null or blank label becomes "unknown"; the label is only used in the instance-limit
        // warning.
        String label = serverLabel == null ? "" : serverLabel.trim();
        this.serverLabel = label.isEmpty() ? "unknown" : label;
        // enqueueTask offers without blocking, so once this capacity is reached new work is
        // refused instead of waiting.
        this.queue = new ArrayBlockingQueue<>(config.getQueueCapacity());
        this.noticeListener = noticeListener == null ? new NoOpConsumer() : noticeListener;
        this.warningListener = warningListener == null ? new NoOpConsumer() : warningListener;
        // One throttle is shared by all workers, so the configured rate caps their combined upload
        // speed; zero or a negative value turns it off.
        this.throttle = new UploadThrottle(config.getUploadBandwidthBytesPerSecond());
        // Per-file chunk-compression/upload pool; every worker is an owned upload thread.
        this.uploadExecutor = Executors.newFixedThreadPool(
                clampUploadThreads(Runtime.getRuntime().availableProcessors()),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        Thread thread = new Thread(runnable, "replaycore-cloud-compress");
                        thread.setDaemon(true);
                        workerThreads.add(thread);
                        return thread;
                    }
                });
        this.uploaderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runUploader();
            }
        }, "replaycore-cloud-uploader");
        this.uploaderThread.setDaemon(true);
        // Started in the constructor, so tasks enqueued right after construction are picked up
        // without another call.
        this.uploaderThread.start();
        this.heartbeatScheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "replaycore-cloud-heartbeat");
                thread.setDaemon(true);
                return thread;
            }
        });
        // The first heartbeat comes 120 seconds after construction and each next one 120 seconds
        // after the previous one finished, so heartbeats never overlap on this thread.
        this.heartbeatScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                sendHeartbeat();
            }
        }, HEARTBEAT_SECONDS, HEARTBEAT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Uses half the processors, bounded to between 1 and 4 threads: 1 or 2 processors give 1, 6
     * give 3, and 8 or more give 4.
     */
    static int clampUploadThreads(int processors) {
        return Math.max(1, Math.min(4, Math.max(1, processors / 2)));
    }

    /**
     * <p>
     * Queues resolution of the server identity on the uploader's own workers, so the caller
     * does not wait on the cloud.
     */
    public void submitIdentityResolution() {
        // Like every task, it is refused silently after shutdown, cap or identity loss, and with a
        // warning when the queue is full.
        enqueueTask(new ResolveIdentityTask());
    }

    /**
     * <p>
     * Accepts a server identity as one the plan admitted.
     */
    public void registerServerLabel(String serverLabel) {
        // Treats the label as a server id with an active subscription, so a first accepted value
        // triggers the server-id listener, and an id different from the known one raises
        // IllegalStateException.
        acceptServerIdentity(serverLabel, true);
    }

    /**
     * <p>
     * Accepts the public identity of a config-owned server. A different identity than the
     * already-known one is rejected: one JVM resolves one identity, and a mismatch means
     * this uploader does not belong to this server.
     *
     * @param serverId public server identifier returned by the cloud
     * @param subscriptionActive whether the plan admitted this captured server
     * @throws IllegalStateException when the identity does not match this uploader
     */
    public void acceptServerIdentity(String serverId, boolean subscriptionActive) {
        try {
            registerServerIdentity(serverId, subscriptionActive);
        } catch (IOException exception) {
            // Any rejection, including a blank id, is terminal: the identity is marked lost,
            // queued work is dropped and the error listener is told before the caller sees the
            // exception.
            handleIdentityFailure(exception);
            throw new IllegalStateException("server identity does not match this uploader", exception);
        }
    }

    /**
     * Queues a cloud upload for one finalised recording.
     */
    public boolean enqueueArchive(Path archive, long durationMillis, int mcVersion, String mapId, List<ArchivePlayer> players) {
        return enqueueArchive(archive, durationMillis, mcVersion, mapId, players, (String) null);
    }

    public boolean enqueueArchive(Path archive, long durationMillis, int mcVersion, String mapId, List<ArchivePlayer> players, String categoryId) {
        return enqueueArchive(archive, durationMillis, mcVersion, mapId, players, null, categoryId);
    }

    /**
     * A category is only sent when both its id and its name are non-null; otherwise the archive is
     * uploaded with no categories.
     */
    public boolean enqueueArchive(Path archive, long durationMillis, int mcVersion, String mapId, List<ArchivePlayer> players, String categoryId, String categoryName) {
        return enqueueArchive(archive, durationMillis, mcVersion, mapId, players,
                categoryId != null && categoryName != null ? Collections.singletonList(new CategoryKey(categoryId, categoryName)) : Collections.emptyList());
    }

    public boolean enqueueArchive(Path archive, long durationMillis, int mcVersion, String mapId, List<ArchivePlayer> players, List<CategoryKey> categories) {
        // Tracked before the offer, so a worker that finishes quickly removes an entry that
        // already exists instead of the add landing after the removal and staying forever. A null
        // archive is not tracked, and the task constructor rejects it.
        if (archive != null) queuedArchives.add(archive);
        boolean added = enqueueTask(new ArchiveUploadTask(archive, durationMillis, mcVersion, mapId, players, categories));
        if (!added && archive != null) queuedArchives.remove(archive);
        return added;
    }

    public boolean isArchiveQueued(Path archive) {
        // True from enqueue until the upload task ends with any result, and false for everything
        // after identity loss clears the set.
        return archive != null && queuedArchives.contains(archive);
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * Installs a listener notified exactly once when the server identity is known and admitted
     * by the plan. It is used to run the server-resolved configuration refresh. If that is
     * already the case, the listener fires before this returns.
     */
    public void setServerIdListener(Consumer<String> listener) {
        Objects.requireNonNull(listener, "listener");
        String notifyServerId = null;
        synchronized (serverIdLock) {
            this.serverIdListener = listener;
            // Fires at once only if the identity is known, admitted by an active subscription and
            // not yet delivered; setting the flag under the lock stops notifyServerIdentity from
            // delivering it a second time.
            if (serverId != null && identityRegistered && !serverIdNotified) {
                serverIdNotified = true;
                notifyServerId = serverId;
            }
        }
        if (notifyServerId != null) {
            // Called outside the lock, so a slow or re-entrant listener does not block
            // registration.
            notifyListener(listener, notifyServerId);
        }
    }

    /**
     * Installs the terminal-failure listener after delivering any failure that already
     * happened. The install-and-replay step is atomic with {@link #markIdentityLost}, so a
     * failure can never fall into the gap between the two and be dropped.
     */
    public void setErrorListener(Consumer<IOException> listener) {
        Objects.requireNonNull(listener, "listener");
        IOException replay;
        synchronized (errorLock) {
            errorListener = listener;
            replay = identityError;
        }
        // The stored error is kept rather than consumed, so each later install replays the same
        // failure.
        if (replay != null) {
            notifyErrorListener(listener, replay);
        }
    }

    private boolean enqueueTask(UploadTask task) {
        if (!accepting.get()) {
            return false;
        }
        if (capReached.get() || identityLost.get()) {
            return false;
        }
        // offer never blocks the caller; false means the queue is at capacity.
        boolean added = queue.offer(task);
        if (!added) {
            warningListener.accept("ReplayCore cloud upload queue is full; recording remains on local disk for retry.");
        }
        return added;
    }

    /**
     * @return true once the plan's server instance limit was reached; the uploader then
     *         rejects further work.
     */
    public boolean isCapReached() {
        return capReached.get();
    }

    private void runUploader() {
        // Keeps polling after accepting turns false until the queue is empty, so queued tasks
        // still reach the pool during drainAndShutdown; the 250 ms poll timeout bounds how long a
        // flag change goes unnoticed.
        while (accepting.get() || !queue.isEmpty()) {
            try {
                UploadTask task = queue.poll(250L, TimeUnit.MILLISECONDS);
                if (task != null) dispatchTask(task);
            } catch (InterruptedException exception) {
                // Restores the flag and exits even with tasks left in the queue; both shutdown
                // paths use this interrupt to stop the thread.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private void dispatchTask(final UploadTask task) {
        // Dispatch does not await completion, so an explicit counter tracks real task execution
        // for an accountable shutdown wait.
        inFlightCount.incrementAndGet();
        uploadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.execute();
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                } catch (PlanLimitException exception) {
                    // Only the first cap rejection marks the cap reached and the identity lost;
                    // later ones do nothing.
                    handleInstanceLimit(exception);
                } catch (IdentityException | JsonException e) {
                    handleIdentityFailure(e);
                } catch (ConfigCredentialException | SecureUrlException e) {
                    handleIdentityFailure(e);
                } catch (Exception exception) {
                    // Other failures, such as an upload whose retries were cut short by shutdown,
                    // produce only a warning.
                    warningListener.accept("ReplayCore cloud upload failed: " + exception.getMessage());
                } finally {
                    inFlightCount.decrementAndGet();
                }
            }
        });
    }

    private String resolveServerIdentity() throws IOException, InterruptedException {
        // Fast path on the volatile field; the lock is only taken while no id is known, and the
        // second check inside it makes concurrent first callers register once.
        String cached = serverId;
        if (cached != null) {
            return cached;
        }
        ReplayCoreCloudClient.ServerRegistration registration;
        synchronized (this) {
            String once = serverId;
            if (once != null) {
                return once;
            }
            // The network call runs while this object's lock is held, so other tasks that need the
            // identity wait for it rather than registering in parallel.
            registration = client.register();
            // With no credential, the registration counts as active whatever the cloud reports.
            registerServerIdentity(registration.serverId(),
                    !client.hasCredential() || registration.isActive());
        }
        return registration.serverId();
    }

    private void registerServerIdentity(String registeredId, boolean subscriptionActive) throws IOException {
        // A null, empty or whitespace-only id is refused with a plain IOException; inside an
        // upload it is retried like any I/O error, but from acceptServerIdentity it is terminal.
        String id = registeredId == null ? "" : registeredId.trim();
        if (id.isEmpty()) {
            throw new IOException("the cloud returned an empty server identity");
        }
        boolean say;
        boolean first;
        synchronized (this) {
            String known = serverId;
            if (known != null && !known.equals(id)) {
                // Rejected (not merely tolerated): one JVM resolves one identity, and a
                // mismatch means this uploader does not belong to this server.
                throw new IdentityException("the cloud returned a different server identity");
            }
            // Example: a first registration on an inactive plan sets the id and sends the notice
            // but leaves identityRegistered false; a later heartbeat reporting active then makes
            // first true and fires the listener once.
            say = known == null;
            if (say) serverId = id;
            // identityRegistered only ever goes from false to true, and first is true only on that
            // step, so the listener is triggered at most once from here. The notice and the
            // listener both run after this block, though resolveServerIdentity still holds the lock.
            first = subscriptionActive && !identityRegistered;
            identityRegistered = identityRegistered || subscriptionActive;
        }
        if (say) {
            noticeListener.accept("ReplayCore cloud registered server " + id + ".");
        }
        if (first) {
            notifyServerIdentity(id);
        }
    }

    private void notifyServerIdentity(String registeredServerId) {
        Consumer<String> listener = null;
        synchronized (serverIdLock) {
            // Delivers only if a listener is installed and nothing was delivered yet; otherwise
            // setServerIdListener delivers it when called.
            if (serverIdListener != null && !serverIdNotified) {
                serverIdNotified = true;
                listener = serverIdListener;
            }
        }
        if (listener != null) {
            notifyListener(listener, registeredServerId);
        }
    }

    /**
     * Catches every Throwable, so a failing configuration-refresh listener cannot abort the
     * registration or the task that triggered it.
     */
    private void notifyListener(Consumer<String> listener, String notifyServerId) {
        try {
            listener.accept(notifyServerId);
        } catch (Throwable failure) {
            warningListener.accept("ReplayCore could not start the server-resolved configuration refresh ("
                    + failure + "); the regular refresh cycle remains active.");
        }
    }

    private void notifyErrorListener(Consumer<IOException> listener, IOException exception) {
        try {
            listener.accept(exception);
        } catch (Throwable ignored) {
            // The plugin's handler itself failed — nothing sane is left to do here.
        }
    }

    void sendHeartbeat() {
        // Skips the task once shutdown has started or the identity is gone, so a stopped uploader
        // queues no more refreshes.
        if (!accepting.get() || capReached.get() || identityLost.get()) {
            return;
        }
        // The refresh runs on a pool worker like an upload; if the queue is full it is dropped
        // with the usual warning and the next heartbeat tries again.
        enqueueTask(new RefreshIdentityTask());
    }

    private void refreshServerIdentity() throws IOException, InterruptedException {
        // Unlike resolveServerIdentity, this always contacts the cloud, so a newly active
        // subscription is noticed, and a changed id ends in identity loss.
        ReplayCoreCloudClient.ServerRegistration registration = client.register();
        registerServerIdentity(registration.serverId(),
                !client.hasCredential() || registration.isActive());
    }

    private void handleIdentityFailure(IOException exception) {
        // Only the first terminal failure warns; later ones return here silently.
        if (!markIdentityLost(exception)) {
            return;
        }
        try {
            warningListener.accept("ReplayCore cloud server identity is no longer available; uploads and capture must stop.");
        } catch (RuntimeException | LinkageError ignored) {
            // A failing warning sink must not escape the upload task.
        }
    }

    private void handleInstanceLimit(final PlanLimitException exception) {
        if (capReached.compareAndSet(false, true)) {
            // A blank registration detail is replaced with generic advice in the warning.
            String detail = exception.getRegistrationDetail().trim().isEmpty()
                    ? "upgrade your plan or free a slot" : exception.getRegistrationDetail();
            // The cap also counts as identity loss, which clears the queue and reaches the error
            // listener.
            markIdentityLost(exception);
            try {
                warningListener.accept("ReplayCore: this network has reached its server instance limit for its plan; "
                        + "server '" + serverLabel + "' is stopping capture until you upgrade or free a slot ("
                        + detail + ").");
            } catch (RuntimeException | LinkageError ignored) {
                // A failing warning sink must not escape the upload task.
            }
        }
    }

    private boolean markIdentityLost(IOException exception) {
        // The compare-and-set lets only one caller proceed; callers use the result to decide
        // whether to warn.
        if (!identityLost.compareAndSet(false, true)) {
            return false;
        }
        // Queued tasks are dropped without running; tasks already on a worker are not interrupted.
        queue.clear();
        queuedArchives.clear();
        Consumer<IOException> listener;
        synchronized (errorLock) {
            // Stored before the listener is read, under the same lock setErrorListener uses, so
            // every listener either receives the error here or has it replayed on install.
            identityError = exception;
            listener = errorListener;
        }
        if (listener != null) {
            notifyErrorListener(listener, exception);
        }
        return true;
    }

    /**
     * <p>
     * Stops accepting work, lets the uploader drain its queue and the in-flight uploads finish,
     * and cancels what is left once the caller's deadline passes.
     *
     * @param timeout complete bounded budget for queue drain, cancellation, and transfer stop
     */
    public void drainAndShutdown(Duration timeout) {
        // A negative timeout counts as zero. Example: with a 10 s budget and an uploader thread
        // that finishes after 3 s, about 7 s are left for in-flight uploads.
        long timeoutMillis = Math.max(0L, timeout.toMillis());
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        makeWorkersNonDaemon();
        // Heartbeats stop first, so no refresh is queued while the queue drains.
        heartbeatScheduler.shutdownNow();
        // From here enqueueTask refuses work, runUploader exits once the queue is empty, and a
        // failing upload stops retrying.
        accepting.set(false);
        try {
            long joinMillis = remainingMillis(deadline);
            // join(0) would wait forever, so a spent budget skips the join and goes straight to
            // the alive check.
            if (joinMillis > 0L) uploaderThread.join(joinMillis);
            if (uploaderThread.isAlive()) {
                uploaderThread.interrupt();
                warningListener.accept("ReplayCore cloud uploader did not drain its queue before timeout; local recording remains on disk.");
                // Returns without shutting the pool down; tasks already dispatched keep running on
                // their threads.
                return;
            }
            // The queue is drained; give the active transfers the rest of the budget.
            uploadExecutor.shutdown();
            if (!uploadExecutor.awaitTermination(remainingMillis(deadline), TimeUnit.MILLISECONDS)
                    || inFlightCount.get() > 0) {
                uploadExecutor.shutdownNow();
                warningListener.accept("ReplayCore cloud uploader did not finish in-flight uploads before timeout; local recording remains on disk.");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            // An interrupted caller stops everything at once: the uploader thread and every worker
            // are interrupted.
            uploaderThread.interrupt();
            uploadExecutor.shutdownNow();
        }
    }


    /**
     * Time left until the deadline in whole milliseconds, never negative.
     */
    private static long remainingMillis(long deadline) {
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0L) {
            return 0L;
        }
        return TimeUnit.NANOSECONDS.toMillis(remaining);
    }

    private void makeWorkersNonDaemon() {
        synchronized (workerThreads) {
            for (Thread thread : workerThreads) {
                try {
                    if (thread.isAlive()) {
                        thread.setDaemon(false);
                    }
                } catch (IllegalThreadStateException | SecurityException ignored) {
                    // Thread.setDaemon rejects threads that are already running.
                }
            }
        }
    }

    @Override
    public void close() {
        shutdownInternal(true);
    }

    private void shutdownInternal(boolean releaseIdentity) {
        // close and stop share this flag, so whichever runs first decides whether the identity is
        // released, and the other returns at once.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        accepting.set(false);
        heartbeatScheduler.shutdownNow();
        // Interrupting at once makes the uploader exit without draining, so tasks still queued are
        // never dispatched; tasks already on the pool may finish within the waits below.
        uploaderThread.interrupt();
        uploadExecutor.shutdown();
        try {
            // The two waits run one after the other, so shutdown can take about 20 seconds plus
            // the release call.
            uploaderThread.join(TimeUnit.SECONDS.toMillis(10));
            if (!uploadExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                uploadExecutor.shutdownNow();
            }
        } catch (InterruptedException exception) {
            uploadExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        // A clean stop releases the cloud identity so a restart need not wait out the
        // five-minute safety window; an identity that was never resolved or is already
        // lost is not released.
        if (releaseIdentity && serverId != null && !identityLost.get()) {
            try {
                client.release();
                noticeListener.accept("ReplayCore released this server's cloud identity for a clean restart.");
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                warningListener.accept("ReplayCore could not release its cloud identity during shutdown; a rapid restart may wait for the five-minute safety window.");
            } catch (IOException exception) {
                warningListener.accept("ReplayCore could not release its cloud identity during shutdown; a rapid restart may wait for the five-minute safety window.");
            }
        }
    }

    /**
     * <p>
     * Stops the uploader without deleting the cloud identity.
     */
    public void stop() {
        // Performs the same shutdown as close but leaves the identity registered in the cloud.
        shutdownInternal(false);
    }

    private UploadSpool archiveMoverFor(Path archive) {
        // A path with no parent, such as a bare file name, is passed as its own directory.
        Path parent = archive.getParent();
        return new UploadSpool(parent != null ? parent : archive, warningListener);
    }

    private interface UploadTask {
        void execute() throws Exception;
    }

    private final class ResolveIdentityTask implements UploadTask {
        @Override
        public void execute() throws Exception {
            resolveServerIdentity();
        }
    }

    private final class RefreshIdentityTask implements UploadTask {
        @Override
        public void execute() throws Exception {
            refreshServerIdentity();
        }
    }

    private final class ArchiveUploadTask implements UploadTask {
        private final Path archive;
        private final long durationMillis;
        private final int mcVersion;
        private final String mapId;
        private final List<ArchivePlayer> players;
        private final List<CategoryKey> categories;
        /**
         * Set when the task is built at enqueue time, so time spent waiting in the queue counts
         * against the 48 hour window.
         */
        private final long createdAtMillis = System.currentTimeMillis();

        private ArchiveUploadTask(Path archive, long durationMillis, int mcVersion, String mapId, List<ArchivePlayer> players, List<CategoryKey> categories) {
            this.archive = Objects.requireNonNull(archive, "archive");
            this.durationMillis = durationMillis;
            this.mcVersion = mcVersion;
            this.mapId = mapId;
            // Both lists are copied and wrapped, so later changes by the caller do not reach the
            // upload; null becomes an empty list.
            this.categories = categories == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(categories));
            this.players = players == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(players));
        }

        @Override
        public void execute() throws Exception {
            try {
                uploadWithRetries();
            } finally {
                // The archive has left the queue, uploaded or not, so stop tracking it.
                queuedArchives.remove(archive);
            }
        }

        private void uploadWithRetries() throws Exception {
            int attempt = 0;
            while (true) {
                try {
                    // Each attempt starts again from creating the recording; the cloud's
                    // alreadyComplete and completing answers let a retry skip work already done.
                    uploadOnce();
                    return;
                } catch (InterruptedException exception) {
                    throw exception;
                } catch (PlanLimitException ex) {
                    // Retrying an instance-cap rejection would loop forever against a fixed limit.
                    throw ex;
                } catch (ManagedConfigException exception) {
                    // A permanent rejection is dead-lettered and ends the task without an
                    // exception, so dispatchTask prints no failure warning.
                    recordRejected(exception);
                    return;
                } catch (IdentityException | JsonException | ConfigCredentialException | SecureUrlException exception) {
                    // An identity failure is final: dispatchTask marks the identity lost and stops
                    // uploads instead of it being retried.
                    throw exception;
                } catch (Exception exception) {
                    // During shutdown a failure ends the retries at once and surfaces as a warning
                    // instead of a sleep.
                    if (!accepting.get()) {
                        throw exception;
                    }
                    // Once the next retry would pass the 48 hour deadline, the archive is
                    // dead-lettered instead.
                    long elapsed = System.currentTimeMillis() - createdAtMillis;
                    // Example: on attempt 7 the index is capped at 5, giving 1 h; with 47 h 30 min
                    // elapsed, 48 h 30 min exceeds 48 h and the archive is dead-lettered.
                    Duration delay = RETRY_DELAYS[Math.min(attempt, RETRY_DELAYS.length - 1)];
                    if (elapsed + delay.toMillis() > RETENTION_WINDOW.toMillis()) {
                        recordRetryExhausted(exception);
                        return;
                    }
                    warningListener.accept("ReplayCore cloud upload attempt " + (attempt + 1)
                            + " failed; retrying in " + delay + ": " + exception.getMessage());
                    // The sleep holds a pool worker for the whole delay, up to an hour; an
                    // interrupt here propagates InterruptedException out of the task.
                    Thread.sleep(delay.toMillis());
                    attempt++;
                }
            }
        }

        private void uploadOnce() throws Exception {
            // Resolves or reuses the identity on each attempt, so an upload can also be the first
            // thing that registers the server.
            String currentServerId = resolveServerIdentity();
            // A UUID file name is sent as the requested id, so a retry after a lost response names
            // the same replay; otherwise null is sent.
            String requestedId = replayIdFromFileName();
            ReplayCoreCloudClient.CreatedRecording recording = client.createRecording(
                    currentServerId, durationMillis, mcVersion, mapId, players, categories, requestedId);
            String recordingId = recording.recordingId();
            // The cloud already holds the finished replay, so parts and completion are skipped and
            // only the link binding and local completion run.
            if (recording.alreadyComplete()) {
                noticeListener.accept("ReplayCore cloud reconciled replay " + recordingId
                        + " from " + archive.getFileName() + ".");
                bindDeathCamLinks(recordingId);
                archiveMoverFor(archive).completeUpload(archive, config.isEnabled());
                return;
            }
            // A recording that is already completing needs no parts, only the completion call.
            if (!recording.completing()) uploadParts(recordingId);
            // The supplier lets the client check whether the uploader still accepts work while it
            // completes the recording.
            ReplayCoreCloudClient.ReplayCompletion completion = client.completeRecording(recordingId, new BooleanSupplier() {
                @Override
                public boolean getAsBoolean() {
                    return accepting.get();
                }
            });
            noticeListener.accept("ReplayCore cloud completed replay " + completion.replayId()
                    + " from " + archive.getFileName() + ".");
            // Death-cam links are bound only once the cloud replay is complete.
            bindDeathCamLinks(completion.replayId());
            // Local completion runs last, after a successful completion and the best-effort bind.
            archiveMoverFor(archive).completeUpload(archive, config.isEnabled());
        }

        /**
         * The client-supplied replay id: the UUID the archive's file name carries before its
         * .replaycore extension, or null when the name holds none.
         */
        private String replayIdFromFileName() {
            // Example: "match-1.replaycore" has base "match-1", which does not parse as a UUID, so
            // null is returned; a parsed UUID is returned in the canonical form of UUID.toString.
            String file = archive.getFileName() == null ? "" : archive.getFileName().toString();
            String extension = ".replaycore";
            String base = file.endsWith(extension) ? file.substring(0, file.length() - extension.length()) : "";
            try {
                // An empty base, from a missing extension or a file named only ".replaycore",
                // yields null without parsing.
                return base.isEmpty() ? null : UUID.fromString(base).toString();
            } catch (IllegalArgumentException invalid) {
                return null;
            }
        }

        /**
         * Binds the death-cam deaths recorded against this local replay to the resolved cloud
         * replay. Best effort: a bind failure is only reported and never fails the upload.
         */
        private void bindDeathCamLinks(String cloudReplayId) {
            String file = archive.getFileName() == null ? "" : archive.getFileName().toString();
            String localReplayId = replayIdFromFileName();
            // Without a UUID file name there is no local id to bind, so nothing is sent.
            if (localReplayId == null) return;
            try {
                client.bindReplay(localReplayId, cloudReplayId);
            } catch (InterruptedException exception) {
                // The interrupt flag is restored, but the upload carries on to local completion.
                Thread.currentThread().interrupt();
            } catch (Exception exception) {
                warningListener.accept("ReplayCore cloud could not bind death-cam links for " + file
                        + " (the death-cam page stays in its preparing state until a retry): " + exception.getMessage());
            }
        }

        private void uploadParts(String recordingId) throws IOException, InterruptedException {
            long size = Files.size(archive);
            int partBytes = config.getPartBytes();
            int partNumber = 1;
            // An empty archive is sent as a single empty part numbered 1 rather than no parts.
            if (size == 0) {
                throttle.throttle(0);
                client.uploadPart(recordingId, partNumber, EMPTY_BYTES);
                return;
            }
            SeekableByteChannel channel = Files.newByteChannel(archive, StandardOpenOption.READ);
            try {
                long offset = 0;
                while (offset < size) {
                    // Example: a 10 MiB archive with 4 MiB parts is read as parts 1, 2 and 3 of 4,
                    // 4 and 2 MiB; the cast cannot overflow because the value is at most
                    // partBytes.
                    int length = (int) Math.min(partBytes, size - offset);
                    byte[] bytes = readPart(channel, length);
                    // Waits out the time booked by the previous part, across all workers, and
                    // books time for this one.
                    throttle.throttle(bytes.length);
                    client.uploadPart(recordingId, partNumber, bytes);
                    offset += length;
                    partNumber++;
                }
            } finally {
                // Closed in finally, so a failed part does not leave the file open between
                // retries.
                channel.close();
            }
        }

        private byte[] readPart(SeekableByteChannel channel, int length) throws IOException {
            byte[] bytes = new byte[length];
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // A channel read may return fewer bytes than requested, so reads repeat until the
            // buffer is full; reaching end of file first means the archive shrank.
            while (buffer.hasRemaining()) {
                if (channel.read(buffer) < 0) {
                    // A plain IOException, so this failure is retried like any other I/O error.
                    throw new IOException("archive " + archive.getFileName()
                            + " ended after " + buffer.position() + " of " + length
                            + " expected bytes; refusing to upload a truncated part"
                            + " (the .replaycore archive must not change after finalisation)");
                }
            }
            return bytes;
        }

        private void recordRetryExhausted(Exception exception) {
            writeExhaustedDeadLetter(archive, exception, warningListener);
        }

        private void recordRejected(ManagedConfigException exception) {
            writeRejectedDeadLetter(archive, exception, warningListener);
        }
    }

    /**
     * Durably writes a dead-letter marker beside an archive whose retries ran out and reports
     * whether that succeeded.
     */
    static void writeExhaustedDeadLetter(Path archive, Exception exception, Consumer<String> warningListener) {
        // Example: archive "match.replaycore" gets the marker "match.replaycore.dead-letter" in
        // the same directory.
        Path marker = archive.resolveSibling(archive.getFileName() + ".dead-letter");
        // RETENTION_WINDOW prints in ISO-8601 form, as PT48H.
        String content = "upload_exhausted_after=" + RETENTION_WINDOW
                + "\narchive=" + archive
                + "\nerror=" + exception.getClass().getName()
                + ": " + exception.getMessage()
                + "\n";
        // The result of the durable write only selects which warning is sent; the method itself
        // returns nothing.
        if (DurableFiles.writeDurably(marker, content.getBytes(StandardCharsets.UTF_8))) {
            warningListener.accept("ReplayCore cloud upload exhausted retries after 48 hours; dead-lettered "
                    + archive.getFileName() + ".");
        } else {
            warningListener.accept("ReplayCore cloud upload exhausted retries after 48 hours but its "
                    + "dead-letter marker could not be made durable.");
        }
    }

    /** Dead-letters a permanently rejected upload. */
    static void writeRejectedDeadLetter(Path archive, ManagedConfigException exception, Consumer<String> warningListener) {
        // Same marker path as writeExhaustedDeadLetter; the reason text is fixed, and the
        // exception is not written into it.
        Path marker = archive.resolveSibling(archive.getFileName() + ".dead-letter");
        String content = "upload_permanently_rejected=true"
                + "\narchive=" + archive
                + "\nreason=HTTP 422: ReplayCore cloud rejected the archive as malformed or changed after recording"
                + "\nnext_step=Keep the archive and this .dead-letter file, then contact ReplayCore support if this keeps happening.\n";
        if (DurableFiles.writeDurably(marker, content.getBytes(StandardCharsets.UTF_8))) {
            warningListener.accept("ReplayCore cloud rejected " + archive.getFileName() + " with HTTP 422 because the archive appears "
                    + "malformed or changed after recording. ReplayCore saved a .dead-letter file beside it; keep the archive and contact support if this keeps happening.");
        } else {
            warningListener.accept("ReplayCore cloud rejected " + archive.getFileName()
                    + " but could not make its .dead-letter file durable.");
        }
    }

    /**
     * Paces uploads to a byte rate by booking, after each part, the time that part takes at that
     * rate.
     */
    private static final class UploadThrottle {
        private final long bytesPerSecond;
        /**
         * Earliest nanoTime at which the next part may be sent; guarded by the throttle method's
         * lock.
         */
        private long nextAllowedNanos;

        private UploadThrottle(long bytesPerSecond) {
            this.bytesPerSecond = bytesPerSecond;
        }

        /**
         * Synchronized and sleeps while holding the lock, so workers calling at the same time wait
         * in turn and the rate applies to all of them together.
         */
        synchronized void throttle(int bytes) throws InterruptedException {
            if (bytesPerSecond <= 0 || bytes <= 0) {
                return;
            }
            long now = System.nanoTime();
            if (nextAllowedNanos > now) {
                TimeUnit.NANOSECONDS.sleep(nextAllowedNanos - now);
                now = System.nanoTime();
            }
            // Example: 500,000 bytes at 1,000,000 bytes per second books 500 ms, so the next call
            // sleeps until half a second after this one.
            long delay = TimeUnit.SECONDS.toNanos(1) * bytes / bytesPerSecond;
            nextAllowedNanos = now + Math.max(0, delay);
        }
    }
}
