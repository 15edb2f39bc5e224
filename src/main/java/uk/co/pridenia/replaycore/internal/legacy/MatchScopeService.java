/*
 * Tracks match scopes against a rotating recording archive and sends each scope's coverage,
 * finalize and tagged events to cloud services on bounded background pools. beginScope,
 * updateScope and endScope change the open-scope map under one lock and answer at once. Begins and
 * finalizes are recorded in the OperationOutbox under the caller's idempotency key, so repeated
 * calls are answered from it and pending finalizes are rebuilt from it at construction. Coverage
 * snapshots go to the registration executor, finalize commands to the FinalizeCoordinator, and
 * bookmarks and clips to per-scope SegmentQueue buffers that a fixed-delay sweep batches to the
 * BatchEvaluator. linkSegments must be called on each archive rotation.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import uk.co.pridenia.replaycore.api.plugin.BeginScopeRequest;
import uk.co.pridenia.replaycore.api.plugin.EndScopeRequest;
import uk.co.pridenia.replaycore.api.plugin.FinalizeResult;
import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;
import uk.co.pridenia.replaycore.api.plugin.ParticipantRole;
import uk.co.pridenia.replaycore.api.plugin.ProcessingState;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreMatchApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayOperationResult;
import uk.co.pridenia.replaycore.api.plugin.ReplayParticipant;
import uk.co.pridenia.replaycore.api.plugin.ReplayScope;
import uk.co.pridenia.replaycore.api.plugin.ReplayState;
import uk.co.pridenia.replaycore.api.plugin.ReplayTeam;
import uk.co.pridenia.replaycore.api.plugin.ScopeClipRequest;
import uk.co.pridenia.replaycore.api.plugin.ScopeUpdate;
import uk.co.pridenia.replaycore.internal.legacy.CloudRegistrar.FinalizeOutcome;
import uk.co.pridenia.replaycore.internal.modern.BoundedLimitException;
import uk.co.pridenia.replaycore.internal.modern.NoArchiveException;
import uk.co.pridenia.replaycore.internal.modern.OperationOutbox;
import uk.co.pridenia.replaycore.internal.modern.ScopeSegment;

/**
 * ReplayCore's match-scoped API: opens, updates and finalizes match scopes, registers their
 * archive coverage with the cloud and delivers scope events.
 */
public final class MatchScopeService implements AutoCloseable, ReplayCoreMatchApi {

    /**
     * Checked in beginScope after the idempotency re-check. With the default, 256 scopes may be
     * open at once, and the next new begin fails with BoundedLimitException until an endScope
     * removes a scope from openScopes.
     */
    public static final int DEFAULT_MAX_OPEN_SCOPES = 256;

    /**
     * Enforced by mergeParticipants, where only a UUID not yet present counts against it. At 512
     * entries a known participant can still be replaced, while a new one is skipped and counted in
     * participantOverflows.
     */
    public static final int DEFAULT_MAX_PARTICIPANTS_PER_SCOPE = 512;

    /**
     * Same rule as the participant cap, applied by mergeTeams to team ids and counted in
     * teamOverflows.
     */
    public static final int DEFAULT_MAX_TEAMS_PER_SCOPE = 128;

    /**
     * Same rule for metadata keys in mergeMetadata, counted in metadataOverflows; overwriting the
     * value of a key already present is not limited.
     */
    public static final int DEFAULT_MAX_METADATA_ENTRIES_PER_SCOPE = 64;

    /**
     * Worker count handed to the FinalizeCoordinator, whose listener forwards each accepted
     * command to processFinalize.
     */
    public static final int DEFAULT_FINALIZE_WORKERS = 4;

    /**
     * Queue capacity handed to the FinalizeCoordinator. A submit it does not accept is counted in
     * finalizeRejections and leaves the command in pendingFinalizes for the retry sweep.
     */
    public static final int DEFAULT_FINALIZE_QUEUE_CAPACITY = 256;

    /**
     * Period of the sweep that resubmits pending finalizes and coverage snapshots. build() does
     * not check this value, and zero or below creates no retry scheduler at all.
     */
    public static final long DEFAULT_RETRY_INTERVAL_MILLIS = java.util.concurrent.TimeUnit.MINUTES.toMillis(5);

    /**
     * A cap on delivery attempts for cloud finalize, coverage registration and scope events. A
     * permanent {@code ReplayException} stops immediately on the first attempt rather
     * than consuming this budget, see {@link #runCoverage}.
     */
    public static final int DEFAULT_MAX_DELIVERY_ATTEMPTS = 576;

    /**
     * Thread count of the fixed-size coverage registration pool; it is both the core and the
     * maximum size.
     */
    public static final int DEFAULT_SCOPE_START_WORKERS = 2;

    /**
     * Capacity of the registration pool's ArrayBlockingQueue. Once it is full, submitCoverage
     * counts a coverage rejection and the snapshot waits in pendingCoverage for the next sweep.
     */
    public static final int DEFAULT_SCOPE_START_QUEUE_CAPACITY = 128;

    /**
     * How many ended scope-id to idempotency-key mappings the service keeps in memory, so that a
     * late call on an ended scope fails as "already ended" rather than as a bare "unknown scope".
     */
    static final int RECENT_ENDED_KEYS_LIMIT = 4096;

    /**
     * Capacity given to each scope's SegmentQueue. offerScopeEvent turns a refused offer into a
     * failed stage with BoundedLimitException and counts it in scopeEventsRefused.
     */
    public static final int DEFAULT_MAX_PENDING_EVENTS_PER_SCOPE = 256;

    /**
     * Maximum events per transport call. flushScopeEvents and flushOnClose both split on it, so
     * 150 events go out as batches of 64, 64 and 22.
     */
    public static final int DEFAULT_SCOPE_EVENT_BATCH_SIZE = 64;

    /**
     * Initial delay and fixed delay of the flush sweep. Because the delay runs from the end of one
     * sweep on a single thread, the next sweep starts 2,000 ms after the previous one finishes and
     * sweeps never overlap.
     */
    public static final long DEFAULT_SCOPE_EVENT_FLUSH_MILLIS = 2_000L;

    /**
     * Thread count of the scope-event delivery pool, which is created only when a transport is
     * wired.
     */
    public static final int DEFAULT_SCOPE_EVENT_WORKERS = 2;

    /**
     * Queue capacity of the delivery pool; a batch that does not fit is requeued by dispatchBatch
     * and counted in deliveryRejections.
     */
    public static final int DEFAULT_SCOPE_EVENT_QUEUE_CAPACITY = 128;

    /**
     * Bound in milliseconds on two waits: outbox.awaitIdle before each cloud finalize, and the
     * delivery pool's termination in close().
     */
    private static final long FLUSH_TIMEOUT_MILLIS = 5_000L;

    /**
     * Default for the ready and failed callbacks. The builder also maps a null callback back to
     * it, so the service calls these consumers without null checks.
     */
    private static final Consumer<ReplayOperationResult> NO_OP_RESULT_CONSUMER = new Consumer<ReplayOperationResult>() {
        @Override
        public void accept(ReplayOperationResult result) {
        }
    };

    /**
     * Default warning sink, with the same null mapping in the builder; with it in place, warnings
     * are dropped.
     */
    private static final Consumer<String> NO_OP_MESSAGE_CONSUMER = new Consumer<String>() {
        @Override
        public void accept(String message) {
        }
    };

    /**
     * Default rotation task, so endScope can run rotateArchive without a null check.
     */
    private static final Runnable NO_OP_TASK = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Source of archive positions: getArchiveId gives the live archive, getStartTick the live
     * tick, getLastTick a scope's window start and end, getEndTick the live archive's end tick,
     * and getSegmentFirstTick a segment's origin.
     */
    private final SegmentView archiveTicks;
    /**
     * Makes the two cloud calls: beginScope for coverage snapshots on registration threads, and
     * finishScope for finalize commands on coordinator threads.
     */
    private final CloudRegistrar cloudRegistrar;
    /**
     * Keyed by idempotency key. Begin and finalize lookups, every finalize status change and
     * restart recovery all read or write it.
     */
    private final OperationOutbox outbox;
    private final Consumer<ReplayOperationResult> readyCallback;
    private final Consumer<ReplayOperationResult> failedCallback;
    private final Consumer<String> warningSink;
    /**
     * Run by endScope after the finalize has been registered and the lock released; a
     * RuntimeException from it is only passed to the warning sink.
     */
    private final Runnable rotateArchive;
    private final int maxOpenScopes;
    private final int maxParticipantsPerScope;
    private final int maxTeamsPerScope;
    private final int maxMetadataEntriesPerScope;
    private final int maxDeliveryAttempts;
    /**
     * Owns the finalize worker pool; its listener, built in the constructor, calls processFinalize
     * for each command it accepts.
     */
    private final FinalizeCoordinator finalizeCoordinator;
    /**
     * Single daemon thread that runs retryFinalizes and then retryPendingCoverage each period;
     * null when the retry interval is not positive.
     */
    private final ScheduledExecutorService retryScheduler;
    /**
     * Runs runCoverage on its own threads, so beginScope and linkSegments, which hold the lock,
     * only submit work and never wait on the cloud.
     */
    private final ThreadPoolExecutor registrationExecutor;
    // Nullable: null means no scope-event transport was wired and the scope-event methods below
    // return failed stages.
    private final BatchEvaluator scopeEventTransport;
    // A ConcurrentHashMap because it is written under `lock` but read without it by the
    // scope-event methods and the flush sweep.
    private final Map<String, SegmentQueue> scopeEventBuffers = new ConcurrentHashMap<String, SegmentQueue>();
    private final int maxPendingEventsPerScope;
    private final int scopeEventBatchSize;
    /**
     * Single daemon thread running flushScopeEvents; null when no transport is wired.
     */
    private final ScheduledExecutorService eventFlushScheduler;
    /**
     * Runs deliverBatch for each dispatched batch; null when no transport is wired, in which case
     * dispatchBatch returns without doing anything.
     */
    private final ThreadPoolExecutor eventDeliveryExecutor;
    /**
     * Guards openScopes, endedScopeKeys and each OpenScope's mutable state. The concurrent maps,
     * in-flight sets and counters are also read and written without it.
     */
    private final Object lock = new Object();
    /**
     * A plain HashMap, so it is read or written only while holding lock, including the read in
     * openScopeCount.
     */
    private final Map<String, OpenScope> openScopes = new HashMap<String, OpenScope>();
    // Bounded: the eldest entry is evicted once RECENT_ENDED_KEYS_LIMIT is exceeded.
    private final Map<String, String> endedScopeKeys = new java.util.LinkedHashMap<String, String>(16, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            // The LinkedHashMap is built with access order off, so lookups do not refresh an
            // entry. The 4,097th entry evicts the scope that ended earliest, after which that
            // scope reads as unknown rather than already ended.
            return size() > RECENT_ENDED_KEYS_LIMIT;
        }
    };
    /**
     * Pending finalize commands keyed by scope id; the retry sweep resubmits them until they reach a
     * terminal state.
     */
    private final Map<String, PendingFinalize> pendingFinalizes = new ConcurrentHashMap<String, PendingFinalize>();
    /**
     * Scope ids whose finalize is queued or running on the coordinator. enqueueFinalize starts a
     * chain only when add() succeeds; processFinalize's finally or a rejected submit removes the
     * id again.
     */
    private final Set<String> finalizeInFlight = Collections.newSetFromMap(
            new ConcurrentHashMap<String, Boolean>());
    /**
     * A coverage snapshot together with how many attempts to register it have already failed.
     */
    private static final class CoverageAttempt {
        final RecordingDescriptor manifest;
        final int attempt;

        /**
         * The class keeps the inherited identity equals, so pendingCoverage.remove(key, value) and
         * replace(key, old, new) match only this exact object and never a newer snapshot for the
         * same scope.
         */
        CoverageAttempt(RecordingDescriptor manifest, int attempt) {
            this.manifest = manifest;
            this.attempt = attempt;
        }
    }

    /**
     * Latest coverage snapshot per scope id still awaiting registration. registerCoverage
     * overwrites an older one, runCoverage removes it on success or give-up, and endScope drops
     * it.
     */
    private final Map<String, CoverageAttempt> pendingCoverage =
            new ConcurrentHashMap<String, CoverageAttempt>();
    /**
     * Scope ids whose coverage attempt is queued or currently running; at most one registration
     * chain runs per scope.
     */
    private final Set<String> coverageInFlight = Collections.newSetFromMap(
            new ConcurrentHashMap<String, Boolean>());
    /**
     * Monotonic counters read by the getters below; the class only ever increments or adds to
     * them.
     */
    private final AtomicLong boundedScopeRejections = new AtomicLong();
    private final AtomicLong noArchiveRejections = new AtomicLong();
    private final AtomicLong participantOverflows = new AtomicLong();
    private final AtomicLong teamOverflows = new AtomicLong();
    private final AtomicLong metadataOverflows = new AtomicLong();
    private final AtomicLong finalizeRejections = new AtomicLong();
    private final AtomicLong finalizeRetries = new AtomicLong();
    private final AtomicLong rotationMismatches = new AtomicLong();
    private final AtomicLong coverageRejections = new AtomicLong();
    private final AtomicLong coverageRetries = new AtomicLong();
    private final AtomicLong coverageDeadLetters = new AtomicLong();
    private final AtomicLong finalizeDeadLetters = new AtomicLong();
    private final AtomicLong scopeEventsAccepted = new AtomicLong();
    private final AtomicLong scopeEventsRefused = new AtomicLong();
    private final AtomicLong invalidScopeEventRequests = new AtomicLong();
    private final AtomicLong scopeEventsDelivered = new AtomicLong();
    private final AtomicLong scopeEventsDeadLettered = new AtomicLong();
    private final AtomicLong scopeEventsRequeued = new AtomicLong();
    private final AtomicLong scopeEventsDrained = new AtomicLong();
    private final AtomicLong scopeEventsDiscarded = new AtomicLong();
    private final AtomicLong deliveryRejections = new AtomicLong();
    private final AtomicLong rotationRefusals = new AtomicLong();

    /**
     * build() has already validated every numeric setting except the retry interval before this
     * constructor runs.
     */
    private MatchScopeService(Builder builder) {
        this.archiveTicks = builder.archiveTicks;
        this.cloudRegistrar = builder.cloudRegistrar;
        this.outbox = builder.outbox;
        this.readyCallback = builder.readyCallback;
        this.failedCallback = builder.failedCallback;
        this.warningSink = builder.warningSink;
        this.rotateArchive = builder.rotateArchive;
        this.maxOpenScopes = builder.maxOpenScopes;
        this.maxParticipantsPerScope = builder.maxParticipantsPerScope;
        this.maxTeamsPerScope = builder.maxTeamsPerScope;
        this.maxMetadataEntriesPerScope = builder.maxMetadataEntriesPerScope;
        this.maxDeliveryAttempts = builder.maxDeliveryAttempts;
        this.scopeEventTransport = builder.scopeEventTransport;
        this.maxPendingEventsPerScope = builder.maxPendingEventsPerScope;
        this.scopeEventBatchSize = builder.scopeEventBatchSize;
        // Built before recovery runs at the end of the constructor, so recovered finalizes have a
        // coordinator to be submitted to.
        this.finalizeCoordinator = new FinalizeCoordinator(builder.finalizeWorkers,
                builder.finalizeQueueCapacity, new FinalizeListener() {
                    @Override
                    public void process(PendingFinalize command) {
                        processFinalize(command);
                    }
                }, builder.warningSink);
        // Names registration threads with an increasing number; because idle core threads time
        // out, a replacement thread takes the next number.
        final AtomicInteger registrationCounter = new AtomicInteger();
        // A fixed-size pool with a bounded queue, so a burst of scope starts cannot grow threads or
        // queued work without limit.
        this.registrationExecutor = new ThreadPoolExecutor(builder.scopeStartWorkers,
            builder.scopeStartWorkers, 60L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(builder.scopeStartQueueCapacity),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable command) {
                    Thread thread = new Thread(command,
                            "replaycore-scope-coverage-registration-" + registrationCounter.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            });
        // Lets even core threads exit after 60 idle seconds, so an idle service holds no
        // registration threads, and the daemon flag keeps any that remain from blocking JVM exit.
        this.registrationExecutor.allowCoreThreadTimeOut(true);
        // Fixed-rate schedule with the interval as its initial delay: with the default, the first
        // sweep runs five minutes after construction and then every five minutes.
        if (builder.retryIntervalMillis > 0L) {
            this.retryScheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable command) {
                            Thread thread = new Thread(command, "replaycore-scope-finalize-retry");
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
            // Finalize retries are submitted before coverage retries in each tick. Both methods
            // catch RuntimeException themselves, because an exception escaping this task would
            // cancel the periodic schedule.
            retryScheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    retryFinalizes();
                    retryPendingCoverage();
                }
            }, builder.retryIntervalMillis, builder.retryIntervalMillis, TimeUnit.MILLISECONDS);
        } else {
            this.retryScheduler = null;
        }
        // Without a transport openBuffer never creates a buffer, so neither delivery threads nor a
        // flush sweep are needed.
        if (builder.scopeEventTransport == null) {
            this.eventDeliveryExecutor = null;
            this.eventFlushScheduler = null;
        } else {
            final AtomicInteger deliveryCounter = new AtomicInteger();
            this.eventDeliveryExecutor = new ThreadPoolExecutor(builder.scopeEventWorkers,
                    builder.scopeEventWorkers, 60L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(builder.scopeEventQueueCapacity),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable command) {
                            Thread thread = new Thread(command,
                                    "replaycore-scope-events-" + deliveryCounter.incrementAndGet());
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
            // Same 60-second idle timeout for core threads as the registration pool.
            this.eventDeliveryExecutor.allowCoreThreadTimeOut(true);
            this.eventFlushScheduler = java.util.concurrent.Executors.newSingleThreadScheduledExecutor(
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable command) {
                            Thread thread = new Thread(command, "replaycore-scope-events-flush");
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
            // flushScopeEvents catches its own RuntimeException, so one failing pass does not
            // cancel this fixed-delay schedule.
            this.eventFlushScheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    flushScopeEvents();
                }
            }, builder.scopeEventFlushIntervalMillis, builder.scopeEventFlushIntervalMillis,
                    TimeUnit.MILLISECONDS);
        }
        /*
         * Rehydrate the pending finalize commands from the outbox journal so the retry sweep picks
         * them up.
         */
        recoverPendingFinalizes();
        if (this.retryScheduler == null) {
            /*
             * Without a scheduled sweep, the recovered commands are submitted once now.
             */
            retryFinalizes();
        }
    }

    /**
     * The only way to construct the service; build() validates the collected settings first.
     */
    public static Builder builder() {
        return new Builder();
    }

    // This is an async platform API: the outbox write and idempotent in-memory registration must
    // not wait behind a synchronous cloud registration.
    @Override
    public CompletionStage<ReplayScope> beginScope(BeginScopeRequest request) {
        Objects.requireNonNull(request, "request must not be null");
        // The idempotency key is the only deduplication: a second begin with the same key returns
        // the scope recorded in the outbox instead of opening another.
        String idempotencyKey = request.idempotencyKey();
        // Fast path reads only the outbox, without taking `lock`.
        Optional<ReplayScope> settled = findExistingScope(idempotencyKey);
        if (settled.isPresent()) {
            return CompletableFuture.completedFuture(settled.get());
        }
        synchronized (lock) {
            /*
             * Re-check inside the lock: another thread's beginScope for this same idempotency key
             * may have completed since the fast path above.
             */
            Optional<ReplayScope> existing = findExistingScope(idempotencyKey);
            if (existing.isPresent()) {
                return CompletableFuture.completedFuture(existing.get());
            }
            // The cap is checked only after the re-check, so a repeated begin for a key already
            // recorded succeeds even when the cap is reached.
            if (openScopes.size() >= maxOpenScopes) {
                boundedScopeRejections.incrementAndGet();
                return failedStage(new BoundedLimitException(
                        "ReplayCore is at its bounded limit of " + maxOpenScopes
                                + " concurrently open scopes"));
            }
            // Both ids are fresh random UUIDs. The scope id keys openScopes, scopeEventBuffers and
            // the pending maps, and the collection id names the local collection in manifests and
            // finalize results.
            String scopeId = "scope-" + UUID.randomUUID();
            String collectionId = "collection-" + UUID.randomUUID();
            String archiveId = archiveTicks.getArchiveId();
            long tick = archiveTicks.getStartTick();
            // latestTick, not currentTick, is the scope's window start.
            long windowStartTick = archiveTicks.getLastTick();
            Long segmentFirstTick = archiveTicks.getSegmentFirstTick();
            // The constructor's parameters run archiveId, segmentStartTick, startTick,
            // segmentFirstTick, so the live tick becomes the first segment's start and the latest
            // tick becomes the scope's startTick.
            OpenScope scope = new OpenScope(scopeId, collectionId, request, archiveId, tick,
                    windowStartTick, segmentFirstTick);
            /*
             * Validated before anything durable or observable escapes: building the manifest fails
             * when no archive is being recorded.
             */
            RecordingDescriptor manifest;
            try {
                manifest = buildManifest(scope);
            } catch (RuntimeException e) {
                // Nothing has been stored yet, so a failed manifest leaves no open scope, buffer
                // or outbox record behind.
                noArchiveRejections.incrementAndGet();
                warningSink.accept("ReplayCore could not begin a match scope: no archive is currently being "
                        + "recorded (" + e.getMessage() + "). The scope was NOT opened, and this match will be "
                        + "recorded (once an archive resumes) with NO collection and NO embargo protection - any "
                        + "footage covering it becomes servable per its default visibility as soon as it uploads. "
                        + "If this repeats, check whether recording is disabled, licensed or still starting up.");
                return failedStage(new NoArchiveException(
                        "ReplayCore has no archive currently being recorded, so a match scope cannot begin right now"));
            }
            // The scope becomes visible to updateScope, endScope and linkSegments only after its
            // manifest was built.
            openScopes.put(scopeId, scope);
            // The event buffer starts at sequence 0 on the scope's opening archive.
            openBuffer(scope, new SegmentQueue.SegmentTag(collectionId, archiveId, 0, tick,
                    false, Collections.<String, Long>emptyMap()));
            ReplayScope replayScope = toReplayScope(scope);
            // Stores SUCCEEDED with the serialized ReplayScope, which findExistingScope parses to
            // answer later begins that carry the same key.
            outbox.recordSucceeded(idempotencyKey, scopeId, serializeScope(replayScope));
            // Coverage registration is only handed to the registration executor here; it never
            // waits on the cloud.
            registerCoverage(manifest);
            // The caller gets the scope before any cloud call has run; coverage registration
            // succeeds or is retried later in the background.
            return CompletableFuture.completedFuture(replayScope);
        }
    }

    @Override
    public CompletionStage<Void> updateScope(String scopeId, ScopeUpdate update) {
        // Unlike begin and end, updates have no outbox lookup. Applying the same update twice
        // leaves the same maps, since joins and teams replace by key and leaves remove by UUID.
        Objects.requireNonNull(scopeId, "scopeId must not be null");
        Objects.requireNonNull(update, "update must not be null");
        synchronized (lock) {
            OpenScope scope = openScopes.get(scopeId);
            if (scope == null) {
                // Recently ended scopes are told apart from never-known ones through
                // endedScopeKeys; once evicted from it, an ended scope is reported as unknown.
                if (endedScopeKeys.containsKey(scopeId)) {
                    return failedStage(new IllegalStateException("scope already ended: " + scopeId));
                }
                return failedStage(new NoSuchElementException("unknown scope: " + scopeId));
            }
            // Joins are merged before leaves are removed, so a participant listed as both joining
            // and leaving in one update ends up removed.
            mergeParticipants(scope.participants, update.participantsJoined());
            removeParticipants(scope.participants, update.participantsLeft());
            // Teams and metadata are only added or replaced here; no update removes them.
            mergeTeams(scope.teams, update.teams());
            mergeMetadata(scope.metadata, update.metadata());
            return CompletableFuture.completedFuture(null);
        }
    }

    // The operation is accepted and made idempotent here; the cloud finalize itself runs later on
    // the finalize coordinator.
    @Override
    public CompletionStage<FinalizeResult> endScope(String scopeId, EndScopeRequest request) {
        Objects.requireNonNull(scopeId, "scopeId must not be null");
        Objects.requireNonNull(request, "request must not be null");
        // The same key may safely be retried: a finalize already recorded in the outbox for it is
        // returned without ending the scope again.
        String idempotencyKey = request.idempotencyKey();
        /*
         * Same shape as beginScope's fast path: a retry of an already-recorded finalize for this key
         * answers from the outbox without touching `lock`.
         */
        Optional<FinalizeResult> settled = findExistingFinalize(idempotencyKey);
        if (settled.isPresent()) {
            return CompletableFuture.completedFuture(settled.get());
        }
        OpenScope scope;
        CompletionStage<FinalizeResult> result;
        synchronized (lock) {
            // Answers a caller that waited on the lock while another endScope with this key wrote
            // its outbox record.
            Optional<FinalizeResult> existing = findExistingFinalize(idempotencyKey);
            if (existing.isPresent()) {
                return CompletableFuture.completedFuture(existing.get());
            }
            // Once the scope is removed here, later rotations and updateScope calls no longer see
            // it. From this point only this call holds the OpenScope, including while it finalizes
            // below.
            scope = openScopes.remove(scopeId);
            if (scope == null) {
                // Three cases: this same key with no outbox record gives unknown scope, a
                // different key gives already ended, and no entry at all gives unknown scope.
                String previouslyEnded = endedScopeKeys.get(scopeId);
                if (previouslyEnded != null) {
                    if (previouslyEnded.equals(idempotencyKey)) {
                        return failedStage(new NoSuchElementException("unknown scope: " + scopeId));
                    }
                    return failedStage(new IllegalStateException(
                            "scope already ended with a different idempotency key: " + scopeId));
                }
                return failedStage(new NoSuchElementException("unknown scope: " + scopeId));
            }
            // Recorded before the finalize starts, so an updateScope arriving now fails with
            // already ended rather than unknown scope.
            endedScopeKeys.put(scopeId, idempotencyKey);
            // Stops further coverage retries for the scope. An attempt already queued or running
            // still runs, but its conditional remove or replace then finds nothing to change.
            pendingCoverage.remove(scopeId);
            // The outbox record is written while the lock is still held, so a retry with the same
            // key that waits on the lock finds it on its re-check.
            result = finalizeOpenScope(scope, request, idempotencyKey);
        }
        /*
         * Request an archive rotation at match end. A rotation failure must not fail an already-
         * registered finalize.
         */
        try {
            // This runs after the finalize is registered and the scope has left openScopes.
            // linkSegments only walks openScopes, so a rotation triggered here cannot add a
            // segment to this scope.
            rotateArchive.run();
        } catch (RuntimeException e) {
            // The warning is the only trace; the finalize stays queued and the caller still
            // receives its result.
            warningSink.accept("ReplayCore could not request end-scope archive rotation: " + e.getMessage());
        }
        // The result was fixed under the lock before rotation, so a failing rotation cannot change
        // what the caller receives.
        return result;
    }

    /**
     * Called when ReplayCore's archive rotates. Every open scope that was tracking
     * {@code previousArchiveId} gets a closed {@link ScopeSegment} for it, ending at
     * {@code previousArchiveEndLocalTick} and carrying the segment's first tick; tracking then moves
     * to {@code newArchiveId} from tick 0 with the tick source's current segment first tick, and the
     * scope's coverage is registered again. A rotation no open scope was tracking changes nothing.
     */
    public void linkSegments(String previousArchiveId, long previousArchiveEndLocalTick, String newArchiveId) {
        // All arguments are validated before the lock is taken, so a rejected call changes no
        // scope.
        if (previousArchiveId == null) {
            throw new IllegalArgumentException("previousArchiveId must not be null");
        }
        if (newArchiveId == null) {
            throw new IllegalArgumentException("newArchiveId must not be null");
        }
        if (previousArchiveEndLocalTick < 0L) {
            throw new IllegalArgumentException("previousArchiveEndLocalTick must not be negative");
        }
        synchronized (lock) {
            /*
             * The origin of the archive the rotation is moving into, read once for every scope below.
             */
            Long newSegmentFirstTick = archiveTicks.getSegmentFirstTick();
            // Only scopes tracking the previous archive move. Example: a scope tracking A from
            // tick 120, on a rotation to B ending at 900, gains segment A 120 to 900, then tracks
            // B from 0 with B's first tick, and its coverage is registered again.
            for (OpenScope scope : openScopes.values()) {
                if (!previousArchiveId.equals(scope.archiveId)) {
                    continue;
                }
                // The closed segment keeps the old archive's first tick, read from the scope
                // before it is overwritten two lines below.
                scope.segments.add(new ScopeSegment(previousArchiveId, scope.segmentStartTick,
                        previousArchiveEndLocalTick, scope.segmentFirstTick));
                scope.archiveId = newArchiveId;
                scope.segmentStartTick = 0L;
                scope.segmentFirstTick = newSegmentFirstTick;
                // Move the buffer to the new archive in the same step, so an event stamped after
                // this returns is already on the new archive.
                SegmentQueue buffer = scopeEventBuffers.get(scope.scopeId);
                if (buffer != null) {
                    // The segment index passed is the number of closed segments: 0 at begin, 1
                    // after the first rotation, 2 after the second.
                    buffer.advanceTag(newArchiveId, scope.segments.size(), previousArchiveEndLocalTick);
                }
                // The segment list just changed: register coverage again while the scope is open.
                registerCoverage(buildManifest(scope));
            }
        }
    }

    /**
     * Whether a {@link BatchEvaluator} was wired into this service.
     */
    @Override
    public boolean supportsScopeEvents() {
        return scopeEventTransport != null;
    }

    /**
     * Tag a bookmark at the live tick. Refused when ReplayCore observed a rotation this scope was
     * never notified of, the same way {@link #recordScopeClip} is.
     */
    @Override
    public CompletionStage<Void> tagScopeEvent(String scopeId, IntegrationBookmark bookmark) {
        Objects.requireNonNull(scopeId, "scopeId must not be null");
        Objects.requireNonNull(bookmark, "bookmark must not be null");
        // Checks run in order: transport, buffer, sealed, rotation. Only unknown and sealed scopes
        // count as invalid requests; a rotation refusal is counted inside rotationMismatch.
        if (scopeEventTransport == null) {
            return failedStage(new UnsupportedOperationException(
                    "this ReplayCore build has no scope-event transport wired; check "
                            + "ReplayCoreMatchApi#supportsScopeEvents() once at startup"));
        }
        // Read without the lock, which is why scopeEventBuffers is concurrent. A buffer exists
        // from beginScope until its scope is sealed and the buffer is idle.
        SegmentQueue buffer = scopeEventBuffers.get(scopeId);
        if (buffer == null) {
            invalidScopeEventRequests.incrementAndGet();
            return failedStage(new NoSuchElementException("unknown scope: " + scopeId));
        }
        // One tag snapshot supplies archive id, segment key and segment index, so the three
        // describe the same segment even if linkSegments advances the tag meanwhile.
        SegmentQueue.SegmentTag snapshot = buffer.getTag();
        if (snapshot.isSealed()) {
            invalidScopeEventRequests.incrementAndGet();
            return failedStage(new IllegalStateException("scope already ended: " + scopeId));
        }
        if (rotationMismatch(snapshot)) {
            return failedStage(new IllegalStateException(
                    "ReplayCore observed a rotation this scope was never notified of; the event was "
                            + "refused rather than stamped against the wrong archive"));
        }
        // currentTick, not latestTick: the bookmark is at the live tick.
        long localTick = archiveTicks.getStartTick();
        // Each bookmark gets a fresh client event id; unlike recordScopeClip, the caller cannot
        // supply one.
        return offerScopeEvent(buffer, ScopeEventEntry.createMarker(snapshot.getArchiveId(),
                snapshot.getSegmentKey(), snapshot.getSegmentIndex(), newClientEventId(scopeId), bookmark,
                localTick));
    }

    /**
     * Mark a moment with the buffered window around it: the window starts {@code preRollTicks}
     * before the live tick, but never before the current segment's start, and ends
     * {@code postRollTicks} after it. The returned stage completes once ReplayCore accepted the
     * event, not when the cloud stored it.
     */
    @Override
    public CompletionStage<Void> recordScopeClip(String scopeId, ScopeClipRequest request) {
        Objects.requireNonNull(scopeId, "scopeId must not be null");
        Objects.requireNonNull(request, "request must not be null");
        if (scopeEventTransport == null) {
            return failedStage(new UnsupportedOperationException(
                    "this ReplayCore build has no scope-event transport wired; check "
                            + "ReplayCoreMatchApi#supportsScopeEvents() once at startup"));
        }
        SegmentQueue buffer = scopeEventBuffers.get(scopeId);
        if (buffer == null) {
            invalidScopeEventRequests.incrementAndGet();
            return failedStage(new NoSuchElementException("unknown scope: " + scopeId));
        }
        SegmentQueue.SegmentTag snapshot = buffer.getTag();
        if (snapshot.isSealed()) {
            invalidScopeEventRequests.incrementAndGet();
            return failedStage(new IllegalStateException("scope already ended: " + scopeId));
        }
        // Same refusal as for bookmarks: the clip window would otherwise be measured in ticks of
        // an archive the snapshot does not name.
        if (rotationMismatch(snapshot)) {
            return failedStage(new IllegalStateException(
                    "ReplayCore observed a rotation this scope was never notified of; the clip was "
                            + "refused rather than stamped against the wrong archive"));
        }
        // The clip is centered on the live tick, read once and used for both window ends.
        long localTick = archiveTicks.getStartTick();
        // Clamped to the current segment's start tick.
        long windowStartTick = Math.max(snapshot.getSegmentStartTick(), localTick - request.preRollTicks());
        // Example: segment start 100, live tick 130, pre-roll 50 and post-roll 20 give a window
        // from max(100, 80) = 100 to 150.
        long windowEndTick = localTick + request.postRollTicks();
        // A caller-supplied id is kept as it is; otherwise the id is the scope id, a colon and a
        // random UUID.
        String clientEventId = request.clientEventId() != null
                ? request.clientEventId() : newClientEventId(scopeId);
        ScopeEventEntry event = ScopeEventEntry.createClip(snapshot.getArchiveId(), snapshot.getSegmentKey(),
                snapshot.getSegmentIndex(), clientEventId, request.eventKind(), windowStartTick,
                windowEndTick, request.relationships());
        return offerScopeEvent(buffer, event);
    }

    /**
     * Takes the lock because openScopes is a plain HashMap.
     */
    public int openScopeCount() {
        synchronized (lock) {
            return openScopes.size();
        }
    }

    public long getBoundedScopeRejections() {
        return boundedScopeRejections.get();
    }

    public long getNoArchiveRejections() {
        return noArchiveRejections.get();
    }

    public long getParticipantOverflows() {
        return participantOverflows.get();
    }

    public long getTeamOverflows() {
        return teamOverflows.get();
    }

    public long getMetadataOverflows() {
        return metadataOverflows.get();
    }

    public long getFinalizeRejections() {
        return finalizeRejections.get();
    }

    public long getFinalizeRetries() {
        return finalizeRetries.get();
    }

    /**
     * Counts both refused scope events and finalizes that found an unannounced rotation, so it is
     * never below getRotationRefusals().
     */
    public long getRotationMismatches() {
        return rotationMismatches.get();
    }

    /** Coverage snapshots the bounded registration queue had to reject (each one stays pending). */
    public long getCoverageRejections() {
        return coverageRejections.get();
    }

    /** Coverage registration attempts that failed and stayed pending for the next sweep. */
    public long getCoverageRetries() {
        return coverageRetries.get();
    }

    /** Coverage snapshots that were given up on and stopped being retried. */
    public long getCoverageDeadLetters() {
        return coverageDeadLetters.get();
    }

    /** Finalize commands that exhausted the retry budget and were finalized locally as FAILED. */
    public long getFinalizeDeadLetters() {
        return finalizeDeadLetters.get();
    }

    /** Coverage snapshots currently awaiting (re)registration. */
    public int pendingCoverageCount() {
        return pendingCoverage.size();
    }

    /** Scope events ReplayCore accepted for delivery. */
    public long getScopeEventsAccepted() {
        return scopeEventsAccepted.get();
    }

    /** Scope events refused because their scope's buffer was at its bounded limit for undelivered events. */
    public long getScopeEventsRefused() {
        return scopeEventsRefused.get();
    }

    /**
     * Bookmarks and clips naming a scope id this service does not know or that already ended.
     */
    public long getInvalidScopeEventRequests() {
        return invalidScopeEventRequests.get();
    }

    /** Scope events the transport acknowledged. */
    public long getScopeEventsDelivered() {
        return scopeEventsDelivered.get();
    }

    /** Scope events given up on permanently: a definitive refusal, a scope that ended unassigned, or exhausted attempts. */
    public long getScopeEventsDeadLettered() {
        return scopeEventsDeadLettered.get();
    }

    /** Scope events returned to their buffer for another attempt. */
    public long getScopeEventsRequeued() {
        return scopeEventsRequeued.get();
    }

    /** Scope events their buffer reported as abandoned during a flush sweep. */
    public long getScopeEventsDrained() {
        return scopeEventsDrained.get();
    }

    /**
     * Scope events discarded because ReplayCore no longer holds an end tick for their archive, see
     * {@code flushScopeEvents}.
     */
    public long getScopeEventsDiscarded() {
        return scopeEventsDiscarded.get();
    }

    /**
     * Delivery tasks the bounded executor could not accept (saturated or already shut down).
     */
    public long getDeliveryRejections() {
        return deliveryRejections.get();
    }

    /**
     * Scope event buffers currently held. A buffer is removed once its scope has ended and it is idle.
     */
    public int scopeBufferCount() {
        return scopeEventBuffers.size();
    }

    /** Scope events refused because ReplayCore had observed a rotation its scope was never notified of. */
    public long getRotationRefusals() {
        return rotationRefusals.get();
    }

    @Override
    public void close() {
        // The retry sweep stops first, so no finalize or coverage retry is scheduled while the
        // pools shut down.
        if (retryScheduler != null) {
            retryScheduler.shutdownNow();
        }
        if (eventFlushScheduler != null) {
            // Stops scheduling new flushes; the pending buffers are drained through the delivery
            // executor below.
            eventFlushScheduler.shutdownNow();
        }
        if (eventDeliveryExecutor != null) {
            try {
                // flushOnClose hands the remaining events to the delivery pool; shutdown() then
                // lets those queued batches run while refusing new tasks.
                flushOnClose();
                eventDeliveryExecutor.shutdown();
                // The wait is bounded by FLUSH_TIMEOUT_MILLIS; batches still running after that
                // are interrupted by shutdownNow.
                if (!eventDeliveryExecutor.awaitTermination(FLUSH_TIMEOUT_MILLIS,
                        TimeUnit.MILLISECONDS)) {
                    // A stuck transport must not keep close() from returning.
                    eventDeliveryExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller of close() can still see it.
                Thread.currentThread().interrupt();
                eventDeliveryExecutor.shutdownNow();
            } catch (RuntimeException e) {
                // A failing drain must not keep the rest of this service from shutting down.
                warningSink.accept("ReplayCore could not drain pending scope events at shutdown: " + e.getMessage());
                eventDeliveryExecutor.shutdownNow();
            }
        }
        // Interrupts running registrations and discards queued ones. Pending coverage is held only
        // in memory here, while pending finalizes stay in the outbox for recovery.
        registrationExecutor.shutdownNow();
        // Closed last, after the retry sweep that feeds it has stopped.
        finalizeCoordinator.close();
    }

    // Idempotency reads look up the request's idempotency key in the outbox for both begin and end.

    private Optional<ReplayScope> findExistingScope(String operationId) {
        // Only a SUCCEEDED record with a payload counts. A payload parseScope cannot read gives
        // empty, so the begin then proceeds as a new scope.
        Optional<OperationOutbox.OutboxEntry> record = outbox.find(operationId);
        if (record.isPresent() && record.get().getStatus() == OperationOutbox.OutboxStatus.SUCCEEDED
                && record.get().getResultPayload() != null) {
            return Optional.ofNullable(parseScope(record.get().getResultPayload()));
        }
        return Optional.empty();
    }

    private Optional<FinalizeResult> findExistingFinalize(String operationId) {
        // Any status qualifies, so a retried endScope receives the stored QUEUED, READY or FAILED
        // result; a pending format-3 payload is unwrapped by parseResult.
        Optional<OperationOutbox.OutboxEntry> record = outbox.find(operationId);
        if (record.isPresent() && record.get().getResultPayload() != null) {
            return Optional.ofNullable(parseResult(record.get().getOperationId(), record.get().getResultPayload()));
        }
        return Optional.empty();
    }

    private CompletionStage<FinalizeResult> finalizeOpenScope(OpenScope scope, EndScopeRequest request,
                                                              String idempotencyKey) {
        long windowEndTick;
        // synchronized is reentrant: endScope already holds lock, so taking it again here does not
        // block, and every scope change below happens under it.
        synchronized (lock) {
            String endArchiveId = archiveTicks.getArchiveId();
            long liveEndTick = archiveTicks.getEndTick();
            windowEndTick = archiveTicks.getLastTick();
            SegmentQueue buffer = scopeEventBuffers.get(scope.scopeId);
            // The buffer is sealed at the end tick, after which tagScopeEvent and recordScopeClip
            // refuse new events for this scope.
            if (buffer != null) {
                // Seal the buffer at the live end tick when the scope is still on the live archive,
                // otherwise at the tracked segment's start tick.
                buffer.sealTag(
                        scope.archiveId.equals(endArchiveId)
                                ? liveEndTick : scope.segmentStartTick);
            }
            // Closes the scope's last segment before the command below copies scope.segments.
            trackArchiveEnd(scope, endArchiveId, liveEndTick);
            // The end request's participants, teams and metadata are merged with the same caps as
            // updateScope; nothing is removed.
            mergeParticipants(scope.participants, request.participants());
            mergeTeams(scope.teams, request.teams());
            mergeMetadata(scope.metadata, request.metadata());
        }
        // A fresh operation id per accepted finalize; the outbox stays keyed by the idempotency
        // key and stores this id beside it.
        String operationId = "op-" + UUID.randomUUID();
        // The argument order must match the ScopeFinalizeCommand constructor call in decodeCommand,
        // because a restart rebuilds this command positionally from the spooled bytes.
        ScopeFinalizeCommand command = new ScopeFinalizeCommand(idempotencyKey, scope.collectionId,
                scope.scopeId, scope.externalMatchId, scope.category, scope.mode,
                scope.policyId, scope.worlds, new ArrayList<ReplayParticipant>(scope.participants.values()),
                new ArrayList<ReplayTeam>(scope.teams.values()), scope.spectators,
                scope.competitionId, scope.seriesId, scope.roundId, scope.bracketMatchId,
                scope.gameNumber, scope.bestOf, scope.partyEventId, new LinkedHashMap<String, String>(scope.metadata),
                new ArrayList<ScopeSegment>(scope.segments), scope.startTick, windowEndTick,
                scope.externalRecordingIntegrationKey, scope.externalRecordingId);
        // The caller receives this QUEUED, retryable result at once; the cloud outcome arrives
        // later through the callbacks and the outbox.
        FinalizeResult finalizeResult = FinalizeResult.builder(operationId, scope.collectionId)
                .processingState(ProcessingState.QUEUED).retryable(true)
                .localCollectionId(scope.collectionId)
                .integrationKey(scope.externalRecordingIntegrationKey)
                .externalRecordingId(scope.externalRecordingId)
                .build();
        PendingFinalize finalizeCommand = new PendingFinalize(scope.scopeId, idempotencyKey, operationId, command);
        // Written before the command enters pendingFinalizes and the coordinator, so
        // recoverPendingFinalizes can rebuild it after a restart even if no attempt ran.
        outbox.record(idempotencyKey, operationId, OperationOutbox.OutboxStatus.PENDING,
                serializePendingResult(finalizeResult, finalizeCommand), null);
        pendingFinalizes.put(scope.scopeId, finalizeCommand);
        // Submits the first attempt now; later attempts come only from the retry sweep, or once at
        // construction when there is no sweep.
        enqueueFinalize(finalizeCommand);
        return CompletableFuture.completedFuture(finalizeResult);
    }

    // ============================================================ scope event delivery =======

    /**
     * Hand the collection id the cloud assigned to {@code scopeId} to that scope's event buffer. A
     * second, different id is not taken and is warned about.
     */
    private void onCloudCollection(String scopeId, String cloudCollectionId) {
        // Blank ids are ignored, and so is a scope with no buffer, which covers builds without a
        // transport and buffers already removed.
        if (cloudCollectionId == null || cloudCollectionId.trim().isEmpty()) {
            return;
        }
        SegmentQueue buffer = scopeEventBuffers.get(scopeId);
        if (buffer == null) {
            return;
        }
        // When the buffer declines the id, the one it kept is compared, so receiving the same id
        // again stays silent.
        if (buffer.tryAssignParent(cloudCollectionId)) {
            return;
        }
        String kept = buffer.getTag().getParentArchiveId();
        if (kept != null && !kept.equals(cloudCollectionId)) {
            warningSink.accept("ReplayCore was given a second, different cloud collection id for scope "
                    + scopeId + " (kept " + kept + ", ignored " + cloudCollectionId
                    + "). One scope must map to exactly one collection; this suggests the cloud minted a "
                    + "duplicate rather than converging on the scope's idempotency key.");
        }
    }

    /**
     * Everything currently buffered for {@code scopeId} is unassignable: discard it and drop the
     * buffer once idle. Only acts while the buffer still has no cloud collection id.
     */
    private void deadLetterUnassigned(String scopeId, String reason) {
        SegmentQueue buffer = scopeEventBuffers.get(scopeId);
        // A buffer that already has a cloud collection id is left alone, since its events can
        // still be written.
        if (buffer == null || buffer.getTag().getParentArchiveId() != null) {
            return;
        }
        List<ScopeEventEntry> drained = buffer.drainAll();
        for (int i = 0; i < drained.size(); i++) {
            // releaseInFlight is called once for each drained event, the same one-per-event
            // release that deliverBatch and requeueBatch perform.
            buffer.releaseInFlight();
        }
        if (buffer.isIdle()) {
            // The two-argument remove drops only this exact buffer, not one put under the same id
            // later.
            scopeEventBuffers.remove(scopeId, buffer);
        }
        if (drained.isEmpty()) {
            return;
        }
        scopeEventsDeadLettered.addAndGet(drained.size());
        warningSink.accept("ReplayCore is discarding " + drained.size() + " scope event(s) for scope "
                + scopeId + ": the cloud never assigned this scope's collection an id (" + reason
                + "), so those events have no collection to be written to. They are DEAD-LETTERED "
                + "rather than held forever.");
    }

    private void openBuffer(OpenScope scope, SegmentQueue.SegmentTag snapshot) {
        if (scopeEventTransport == null) {
            return;
        }
        // If a buffer is already present, setTag keeps the existing object and its queued events
        // instead of replacing them.
        SegmentQueue existing = scopeEventBuffers.get(scope.scopeId);
        if (existing == null) {
            scopeEventBuffers.put(scope.scopeId, new SegmentQueue(scope.scopeId, snapshot,
                    maxPendingEventsPerScope));
        } else {
            // A buffer already exists for this scope id: update its snapshot instead of replacing it.
            existing.setTag(snapshot);
        }
    }

    /**
     * Whether the archive ReplayCore is recording into is no longer the one {@code snapshot} was
     * tagged against. Returns {@code true} (and counts the refusal) rather than tagging; a blank
     * live archive id is not treated as a mismatch.
     */
    private boolean rotationMismatch(SegmentQueue.SegmentTag snapshot) {
        String live = archiveTicks.getArchiveId();
        // Example: a snapshot keyed to archive A while the live id is B is a mismatch; a null or
        // whitespace-only live id is not.
        if (live == null || live.trim().isEmpty() || live.equals(snapshot.getSegmentKey())) {
            return false;
        }
        rotationMismatches.incrementAndGet();
        rotationRefusals.incrementAndGet();
        return true;
    }

    /**
     * A random UUID prefixed with the scope id.
     */
    private static String newClientEventId(String scopeId) {
        return scopeId + ":" + UUID.randomUUID();
    }

    /**
     * Shared by {@link #tagScopeEvent} and {@link #recordScopeClip}: identical accept/refuse handling
     * regardless of which kind of event is being offered.
     */
    private CompletionStage<Void> offerScopeEvent(SegmentQueue buffer, ScopeEventEntry event) {
        // The event is neither stored nor retried on refusal; the caller sees a failed stage.
        if (!buffer.offer(event)) {
            scopeEventsRefused.incrementAndGet();
            return failedStage(new BoundedLimitException("ReplayCore is holding its bounded limit of "
                    + maxPendingEventsPerScope + " undelivered events for scope " + buffer.getArchiveId()
                    + "; this event was not accepted"));
        }
        scopeEventsAccepted.incrementAndGet();
        return CompletableFuture.completedFuture(null);
    }

    /**
     * One pass of the scheduled flush sweep: collects ready events from every buffer into batches
     * and dispatches them. Runtime failures are logged rather than propagated, since an uncaught
     * throwable would stop the scheduled sweep for good.
     */
    private void flushScopeEvents() {
        try {
            // One live-tick reading for the whole sweep, so every buffer judges readiness against
            // the same tick.
            long currentLocalTick = archiveTicks.getStartTick();
            List<ScopeEventEntry> dueEvents = new ArrayList<ScopeEventEntry>();
            List<SegmentQueue> dueBuffers = new ArrayList<SegmentQueue>();
            for (SegmentQueue buffer : scopeEventBuffers.values()) {
                // Fresh holders per buffer: drainReady fills dropped with events it can no longer
                // window and adds abandoned ones to the counter.
                List<ScopeEventEntry> dropped =
                        new ArrayList<ScopeEventEntry>();
                AtomicInteger deadLetteredAbandoned = new AtomicInteger();
                List<ScopeEventEntry> ready = buffer.drainReady(currentLocalTick, dropped, deadLetteredAbandoned);
                scopeEventsDrained.addAndGet(deadLetteredAbandoned.get());
                if (!dropped.isEmpty()) {
                    scopeEventsDiscarded.addAndGet(dropped.size());
                    warningSink.accept("ReplayCore dropped " + dropped.size() + " scope event(s) for scope "
                            + buffer.getArchiveId() + ": they belong to an archive this scope no longer holds "
                            + "an end tick for, so their window could only have been guessed. A guessed "
                            + "window plays back as confident, wrong footage, so they are discarded instead.");
                }
                // Events from several buffers share a batch, and the two parallel lists keep each
                // event paired with its buffer by index. Example: 40, 40 and 10 ready events with
                // a batch size of 64 go out as 64, then 26.
                for (ScopeEventEntry event : ready) {
                    dueEvents.add(event);
                    dueBuffers.add(buffer);
                    if (dueEvents.size() >= scopeEventBatchSize) {
                        dispatchBatch(dueEvents, dueBuffers);
                        // New lists rather than clear(), because the dispatched lists are still
                        // read by the delivery thread.
                        dueEvents = new ArrayList<ScopeEventEntry>();
                        dueBuffers = new ArrayList<SegmentQueue>();
                    }
                }
                // A sealed, idle buffer is dropped after its last ready events were collected;
                // later events for the scope are then refused as unknown.
                if (buffer.getTag().isSealed() && buffer.isIdle()) {
                    scopeEventBuffers.remove(buffer.getArchiveId(), buffer);
                }
            }
            if (!dueEvents.isEmpty()) {
                dispatchBatch(dueEvents, dueBuffers);
            }
        } catch (RuntimeException e) {
            // Catching here keeps one failing pass from cancelling the fixed-delay schedule.
            warningSink.accept("ReplayCore scope event flush sweep failed: " + e.getMessage());
        }
    }

    private void dispatchBatch(final List<ScopeEventEntry> events, final List<SegmentQueue> buffers) {
        // Read once into a local; it is null only when no transport is wired.
        ThreadPoolExecutor executor = eventDeliveryExecutor;
        if (executor == null) {
            return;
        }
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    deliverBatch(events, buffers);
                }
            });
        } catch (RejectedExecutionException e) {
            /*
             * Saturated or shut down: requeue rather than drop, and count the refusal; the next flush
             * sweep batches them again.
             */
            deliveryRejections.incrementAndGet();
            // Requeueing counts an attempt, so a pool that stays saturated eventually dead-letters
            // events through maxDeliveryAttempts.
            requeueBatch(events, buffers);
        }
    }

    private void deliverBatch(List<ScopeEventEntry> events, List<SegmentQueue> buffers) {
        BatchResult result;
        try {
            // The unmodifiable view keeps the transport from changing the list that outcomes are
            // matched against by index.
            result = scopeEventTransport.evaluate(Collections.unmodifiableList(events));
        } catch (Throwable t) {
            /*
             * A throwing transport is treated like a retryable batch-level failure: warn and requeue
             * everything.
             */
            warningSink.accept("ReplayCore could not deliver a batch of " + events.size()
                    + " scope event(s) (" + describe(t) + "); the batch stays queued and is retried"
                    + " on the next sweep.");
            requeueBatch(events, buffers);
            return;
        }
        // Outcomes are matched to events by position, so any count other than one per event makes
        // the whole result unusable.
        if (result == null || result.outcomeCount() != events.size()) {
            warningSink.accept("ReplayCore received an unusable scope event delivery result "
                    + "(expected " + events.size() + " outcome(s), got "
                    + (result == null ? "none" : result.outcomeCount())
                    + "); the batch stays queued and is retried on the next sweep.");
            requeueBatch(events, buffers);
            return;
        }
        List<BatchEvaluator.Outcome> outcomes = result.getOutcomes();
        for (int i = 0; i < events.size(); i++) {
            ScopeEventEntry event = events.get(i);
            SegmentQueue buffer = buffers.get(i);
            BatchEvaluator.Outcome outcome = outcomes.get(i);
            try {
                if (outcome == BatchEvaluator.Outcome.ACCEPTED) {
                    scopeEventsDelivered.incrementAndGet();
                } else if (outcome == BatchEvaluator.Outcome.REJECTED_PERMANENT) {
                    // A definitive refusal is not retried, so it cannot stall the events queued
                    // behind it.
                    scopeEventsDeadLettered.incrementAndGet();
                    warningSink.accept("ReplayCore's cloud refused scope event "
                            + event.getClientEventId() + " definitively; it is dead-lettered rather "
                            + "than retried, so it cannot block the events queued behind it.");
                } else {
                    // Example with maxDeliveryAttempts 3: bumps to revisions 1 and 2 are requeued,
                    // and the bump to 3 is dead-lettered.
                    ScopeEventEntry bumped = event.incrementRevision();
                    if (bumped.getRevision() >= maxDeliveryAttempts) {
                        scopeEventsDeadLettered.incrementAndGet();
                        warningSink.accept("ReplayCore has given up delivering scope event "
                                + event.getClientEventId() + " after " + bumped.getRevision()
                                + " attempt(s); it is now DEAD-LETTERED rather than retried forever.");
                    } else {
                        scopeEventsRequeued.incrementAndGet();
                        buffer.requeue(bumped);
                    }
                }
            } finally {
                // Every event releases its in-flight slot, whatever the outcome.
                buffer.releaseInFlight();
            }
        }
    }

    /**
     * A whole batch failed or was rejected before it ran: every event goes back to its buffer with
     * its attempt count bumped (or is dead-lettered once out of attempts), and its in-flight slot is
     * released.
     */
    private void requeueBatch(List<ScopeEventEntry> events, List<SegmentQueue> buffers) {
        // Unlike deliverBatch, dead-lettering here is only counted, with no warning per event.
        for (int i = 0; i < events.size(); i++) {
            SegmentQueue buffer = buffers.get(i);
            try {
                ScopeEventEntry bumped = events.get(i).incrementRevision();
                if (bumped.getRevision() >= maxDeliveryAttempts) {
                    scopeEventsDeadLettered.incrementAndGet();
                } else {
                    scopeEventsRequeued.incrementAndGet();
                    buffer.requeue(bumped);
                }
            } finally {
                // The finally releases the slot even when requeue throws.
                buffer.releaseInFlight();
            }
        }
    }

    /**
     * Best-effort drain on {@link #close()}: every event still held for a scope with a cloud
     * collection id is dispatched in batches; buffers that never got an id are dead-lettered.
     */
    private void flushOnClose() {
        if (scopeEventTransport == null || eventDeliveryExecutor == null) {
            return;
        }
        List<ScopeEventEntry> allEvents = new ArrayList<ScopeEventEntry>();
        List<SegmentQueue> allBuffers = new ArrayList<SegmentQueue>();
        for (SegmentQueue buffer : scopeEventBuffers.values()) {
            SegmentQueue.SegmentTag snapshot = buffer.getTag();
            String cloudCollectionId = snapshot.getParentArchiveId();
            // Buffers with no cloud id are discarded in full by deadLetterUnassigned, since
            // nothing remains to wait for.
            if (cloudCollectionId == null) {
                // No id and no time left to wait for one: there is nothing to write these to.
                deadLetterUnassigned(buffer.getArchiveId(),
                        "ReplayCore is shutting down and the id had still not arrived");
                continue;
            }
            // drainAll rather than drainReady, so every held event goes out, whether or not it was
            // due yet.
            for (ScopeEventEntry event : buffer.drainAll()) {
                // Clamp the window end to the end tick recorded for the event's archive, if any.
                Long verifiedEnd = snapshot.lastTickOf(event.getArchiveId());
                // Example: a clip ending at tick 950 on an archive whose recorded last tick is 900
                // is sent ending at 900; with no recorded end the window is kept.
                if (verifiedEnd != null) {
                    event = event.clampWindowEnd(verifiedEnd);
                }
                // Each event is stamped with the scope's cloud collection id before it is
                // dispatched.
                allEvents.add(event.withCollectionId(cloudCollectionId));
                allBuffers.add(buffer);
            }
        }
        if (allEvents.isEmpty()) {
            return;
        }
        // Example: 150 events give slices 0 to 64, 64 to 128 and 128 to 150; each slice is copied,
        // so the dispatched lists do not share storage with allEvents.
        for (int offset = 0; offset < allEvents.size(); offset += scopeEventBatchSize) {
            int end = Math.min(offset + scopeEventBatchSize, allEvents.size());
            dispatchBatch(new ArrayList<ScopeEventEntry>(allEvents.subList(offset, end)),
                    new ArrayList<SegmentQueue>(allBuffers.subList(offset, end)));
        }
    }

    private void enqueueFinalize(PendingFinalize command) {
        // One in-memory execution chain per scope.
        if (!finalizeInFlight.add(command.getScopeId())) {
            return;
        }
        // enqueueFinalize also runs from the sweep, so the same command can be rejected and
        // resubmitted many times before a worker takes it.
        if (finalizeCoordinator.submit(command) != FinalizeCoordinator.EnqueueResult.ACCEPTED) {
            /*
             * A bounded rejection does not lose the command: it stays in pendingFinalizes, so the
             * retry sweep submits it again later.
             */
            finalizeInFlight.remove(command.getScopeId());
            finalizeRejections.incrementAndGet();
        }
    }

    /**
     * Rehydrate the pending-finalize index from the outbox's pending entries. An entry that cannot
     * be recovered is skipped rather than failing the whole service start.
     */
    private void recoverPendingFinalizes() {
        // Only rebuilds the index; the constructor or the retry sweep submits the commands
        // afterwards.
        for (OperationOutbox.OutboxEntry record : outbox.listPending()) {
            RecoveredFinalize recovered = recoverFinalize(record);
            if (recovered == null) {
                // A record that fails recovery but whose result still parses is treated as an
                // older format without a spooled command and is only warned about.
                if (record.getResultPayload() != null
                        && parseResult(record.getOperationId(), record.getResultPayload()) != null) {
                    warningSink.accept("ReplayCore found a legacy pending scope finalize record for operation "
                            + record.getOperationId() + "; its result remains readable, but this older record "
                            + "does not contain the immutable command needed for automatic restart retry.");
                }
                continue;
            }
            // putIfAbsent keeps the first command found for a scope. A later one with the same key
            // is dropped silently; one with a different key is warned about.
            PendingFinalize previous = pendingFinalizes.putIfAbsent(recovered.command.getScopeId(),
                    recovered.command);
            if (previous != null && !previous.getIdempotencyKey().equals(recovered.command.getIdempotencyKey())) {
                warningSink.accept("ReplayCore skipped a duplicate pending finalize command for scope "
                        + recovered.command.getScopeId() + " because another idempotency key already owns it.");
            }
        }
    }

    private FinalizeResult pendingResult(PendingFinalize command) {
        // Prefers the result last written to the outbox, so a retry keeps any intermediate state
        // the cloud reported; a missing or unreadable payload falls back to a fresh QUEUED result.
        Optional<OperationOutbox.OutboxEntry> record = outbox.find(command.getIdempotencyKey());
        if (record.isPresent() && record.get().getResultPayload() != null) {
            FinalizeResult parsed = parseResult(command.getOperationId(), record.get().getResultPayload());
            if (parsed != null) {
                return parsed;
            }
        }
        return FinalizeResult.builder(command.getOperationId(), command.getCommand().getCollectionId())
                .processingState(ProcessingState.QUEUED).retryable(true)
                .localCollectionId(command.getCommand().getCollectionId())
                .integrationKey(command.getCommand().getIntegrationKey())
                .externalRecordingId(command.getCommand().getExternalRecordingId())
                .build();
    }

    private void processFinalize(PendingFinalize command) {
        try {
            // A deferral does not count as an attempt; the finally frees the scope so the next
            // sweep submits it again.
            if (!outbox.awaitIdle(FLUSH_TIMEOUT_MILLIS)) {
                // The durable command is not flushed yet: defer this attempt and leave it spooled.
                warningSink.accept("ReplayCore deferred finalizing scope "
                        + command.getScopeId()
                        + " because its durable command did not flush within "
                        + FLUSH_TIMEOUT_MILLIS + "ms; it remains spooled for retry.");
                return;
            }
            FinalizeOutcome response;
            try {
                // Any Throwable from the cloud call is treated as retryable here; unlike
                // runCoverage, there is no path for a definitive refusal.
                response = cloudRegistrar.finishScope(command.getCommand());
            } catch (Throwable failure) {
                int attempts = command.incrementAttempts();
                // With the defaults, the first attempt runs at endScope and one more per
                // five-minute sweep, so 576 failures span roughly 575 sweep intervals, about 48
                // hours.
                if (attempts >= maxDeliveryAttempts) {
                    // Out of attempts: record the scope as FAILED and report it rather than
                    // retrying forever.
                    finalizeDeadLetters.incrementAndGet();
                    // Leaving the retry index stops resubmission; the FAILED record written next
                    // answers later endScope calls that use this key.
                    pendingFinalizes.remove(command.getScopeId());
                    FinalizeResult failed = FinalizeResult.builder(
                            command.getOperationId(), command.getCommand().getCollectionId())
                            .processingState(ProcessingState.FAILED)
                            .failureCode("RETRY_LIMIT_EXCEEDED")
                            .retryable(false)
                            .localCollectionId(command.getCommand().getCollectionId())
                            .integrationKey(command.getCommand().getIntegrationKey())
                            .externalRecordingId(command.getCommand().getExternalRecordingId())
                            .build();
                    outbox.record(command.getIdempotencyKey(), command.getOperationId(),
                            OperationOutbox.OutboxStatus.FAILED, serializeResult(failed), "RETRY_LIMIT_EXCEEDED");
                    warningSink.accept("ReplayCore has given up finalizing scope " + command.getScopeId()
                            + " with the cloud after " + attempts + " attempts (" + describe(failure)
                            + "); this scope is now DEAD-LETTERED as FAILED rather than left silently"
                            + " pending forever.");
                    // A dead-lettered scope gets no cloud collection id, so its buffered events
                    // are discarded now rather than held until close().
                    deadLetterUnassigned(command.getScopeId(), "the finalize call was dead-lettered");
                    failedCallback.accept(toOperationResult(failed));
                    return;
                }
                finalizeRetries.incrementAndGet();
                // Rewrite the pending outbox entry so it carries the updated attempt count.
                FinalizeResult pendingAgain = pendingResult(command);
                // Carries the stored result over and rewrites the spooled attempt count, so a
                // restart continues from this count instead of zero.
                outbox.record(command.getIdempotencyKey(), command.getOperationId(),
                        OperationOutbox.OutboxStatus.PENDING, serializePendingResult(pendingAgain, command), null);
                warningSink.accept("ReplayCore could not finalize scope "
                        + command.getScopeId() + " with the cloud (" + describe(failure)
                        + "); attempt " + attempts + "/" + maxDeliveryAttempts
                        + ", remains spooled and will be retried.");
                return;
            }
            // The id is assigned first, so for a FAILED response that still carried an id, the
            // deadLetterUnassigned call below finds a parent id and leaves the buffer alone.
            onCloudCollection(command.getScopeId(), response.getCloudCollectionId());
            FinalizeResult result = FinalizeResult.builder(
                            command.getOperationId(), command.getCommand().getCollectionId())
                    .assetId(response.getAssetId()).processingState(response.getProcessingState())
                    .failureCode(response.getFailureCode()).retryable(response.isRetryable())
                    .playableAt(response.getPlayableAt()).resourceUrl(response.getResourceUrl())
                    .watchUrl(response.getWatchUrl()).watchTicketEligible(response.isWatchTicketEligible())
                    .localCollectionId(command.getCommand().getCollectionId())
                    .cloudCollectionId(response.getCloudCollectionId())
                    .integrationKey(command.getCommand().getIntegrationKey())
                    .externalRecordingId(command.getCommand().getExternalRecordingId()).build();
            OperationOutbox.OutboxStatus nextOutboxState;
            // READY maps to SUCCEEDED and FAILED to FAILED. Any other state stays PENDING with its
            // command spooled, so the sweep finalizes again until a terminal state arrives.
            if (response.getProcessingState() == ProcessingState.FAILED) {
                nextOutboxState = OperationOutbox.OutboxStatus.FAILED;
            } else if (response.getProcessingState() == ProcessingState.READY) {
                nextOutboxState = OperationOutbox.OutboxStatus.SUCCEEDED;
            } else {
                nextOutboxState = OperationOutbox.OutboxStatus.PENDING;
            }
            String storedPayload = nextOutboxState == OperationOutbox.OutboxStatus.PENDING
                    ? serializePendingResult(result, command) : serializeResult(result);
            outbox.record(command.getIdempotencyKey(), command.getOperationId(),
                    nextOutboxState, storedPayload, response.getFailureCode());
            // Only terminal outcomes leave the retry index, and only after their outbox record has
            // been written.
            if (nextOutboxState != OperationOutbox.OutboxStatus.PENDING) {
                pendingFinalizes.remove(command.getScopeId());
            }
            // Intermediate states trigger no callback.
            if (response.getProcessingState() == ProcessingState.READY) {
                readyCallback.accept(toOperationResult(result));
            } else if (response.getProcessingState() == ProcessingState.FAILED) {
                failedCallback.accept(toOperationResult(result));
                /*
                 * A FAILED scope will get no collection id any more: events still waiting for one
                 * are dead-lettered and counted.
                 */
                deadLetterUnassigned(command.getScopeId(),
                        "the scope finalized as FAILED: " + response.getFailureCode());
            }
        } finally {
            // Runs on every exit, including deferral and dead-letter, so enqueueFinalize can start
            // a new chain for this scope.
            finalizeInFlight.remove(command.getScopeId());
        }
    }

    private void retryFinalizes() {
        try {
            // The concurrent map's iterator tolerates commands being added or removed during the
            // sweep; enqueueFinalize skips scopes whose chain is still in flight.
            for (PendingFinalize command : pendingFinalizes.values()) {
                enqueueFinalize(command);
            }
        } catch (RuntimeException e) {
            // An uncaught throwable would stop the scheduled sweep for good.
            warningSink.accept("ReplayCore scope finalize retry sweep failed: " + e.getMessage());
        }
    }

    /**
     * Record this snapshot as pending and hand it to the registration executor. Called under
     * {@link #lock}; only best-effort submission happens here, never a cloud call.
     */
    private void registerCoverage(RecordingDescriptor manifest) {
        // Each new snapshot starts at attempt 0, so a rotation gives the scope a fresh attempt
        // budget.
        CoverageAttempt attempt = new CoverageAttempt(manifest, 0);
        pendingCoverage.put(manifest.getScopeId(), attempt);
        // If an older attempt for this scope is still in flight, submitCoverage skips this one,
        // and it waits in pendingCoverage for the next sweep.
        submitCoverage(attempt);
    }

    /** Submit a pending snapshot unless an attempt for the same scope is already queued or running. */
    private void submitCoverage(CoverageAttempt attempt) {
        final String scopeId = attempt.manifest.getScopeId();
        // At most one registration per scope is queued or running; the flag is cleared when the
        // run ends or the submit is rejected.
        if (!coverageInFlight.add(scopeId)) {
            return;
        }
        try {
            registrationExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        runCoverage(attempt);
                    } finally {
                        coverageInFlight.remove(scopeId);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // A rejected submit clears the flag again, leaving the snapshot pending for the sweep.
            coverageInFlight.remove(scopeId);
            coverageRejections.incrementAndGet();
        }
    }

    private void runCoverage(CoverageAttempt attempt) {
        RecordingDescriptor manifest = attempt.manifest;
        try {
            // beginScope's return value is handed to the scope's event buffer as its cloud
            // collection id.
            onCloudCollection(manifest.getScopeId(),
                    cloudRegistrar.beginScope(manifest));
            // The conditional remove keeps a newer snapshot that replaced this one while the call
            // ran.
            pendingCoverage.remove(manifest.getScopeId(), attempt);
        } catch (ReplayException e) {
            // A definitive refusal: given up on at once rather than retried.
            coverageGaveUp(manifest, attempt, e);
        } catch (Throwable t) {
            // Example: the first failure of a fresh snapshot stores attempt 1; with the default
            // cap, the snapshot stored at 575 gives up on its next failure.
            int attempts = attempt.attempt + 1;
            if (attempts >= maxDeliveryAttempts) {
                coverageGaveUp(manifest, attempt, t);
                return;
            }
            coverageRetries.incrementAndGet();
            CoverageAttempt retry = new CoverageAttempt(manifest, attempts);
            // replace succeeds only while this exact attempt is still pending; a newer snapshot
            // keeps its own count.
            pendingCoverage.replace(manifest.getScopeId(), attempt, retry);
            warningSink.accept("ReplayCore could not register coverage for scope "
                    + manifest.getScopeId() + " with the cloud (" + describe(t)
                    + "); attempt " + attempts + "/" + maxDeliveryAttempts
                    + ", stays spooled and is retried on the next periodic sweep, so the match is never"
                    + " left silently uncovered.");
        }
    }

    /**
     * Gives up on this specific snapshot: counted (see {@link #getCoverageDeadLetters()}) and
     * warned about, with no outbox entry or callback.
     *
     * <p>{@code pendingCoverage.remove(key, attemptThatGaveUp)}, not a plain {@code remove(key)}: a
     * newer snapshot for the same scope may already have replaced {@code attemptThatGaveUp} in the
     * map, and it must not be discarded with it.
     */
    private void coverageGaveUp(RecordingDescriptor manifest, CoverageAttempt attemptThatGaveUp,
                                Throwable cause) {
        coverageDeadLetters.incrementAndGet();
        pendingCoverage.remove(manifest.getScopeId(), attemptThatGaveUp);
        warningSink.accept("ReplayCore has given up registering coverage for scope "
                + manifest.getScopeId() + " with the cloud after " + (attemptThatGaveUp.attempt + 1)
                + " attempt(s) (" + describe(cause) + "); this snapshot is now DEAD-LETTERED and will"
                + " not be retried again. A later rotation or endScope for this same scope still gets"
                + " its own fresh attempt.");
    }

    private void retryPendingCoverage() {
        try {
            for (CoverageAttempt attempt : pendingCoverage.values()) {
                // Resubmits the latest snapshot of every scope still pending; submitCoverage skips
                // scopes already in flight.
                submitCoverage(attempt);
            }
        } catch (RuntimeException e) {
            // An uncaught throwable would stop the scheduled sweep for good.
            warningSink.accept("ReplayCore scope coverage retry sweep failed: " + e.getMessage());
        }
    }

    private void trackArchiveEnd(OpenScope scope, String newArchiveId, long newTick) {
        // Called from finalizeOpenScope under lock with the live archive id and its end tick.
        if (scope.archiveId.equals(newArchiveId)) {
            // Close the tracked segment at the end tick, never before its start.
            long finalTick = Math.max(scope.segmentStartTick, newTick);
            // The end is clamped to the segment start: a segment started at 200 with a live end
            // tick of 150 closes as 200 to 200, zero length.
            scope.segments.add(new ScopeSegment(newArchiveId, scope.segmentStartTick, finalTick, scope.segmentFirstTick));
            return;
        }
        /*
         * A different live archive with no rotation notice in between: keep a zero-length segment for
         * the tracked archive, add one for the live archive and count the mismatch.
         */
        if (newArchiveId != null && !newArchiveId.trim().isEmpty()) {
            // The same counter as refused scope events, so getRotationMismatches also reflects
            // mismatches found at finalize.
            rotationMismatches.incrementAndGet();
            warningSink.accept("ReplayCore scope " + scope.scopeId + " observed archive "
                    + newArchiveId + " at finalize time but was still tracking " + scope.archiveId
                    + " with no linkSegments notification in between; the earliest segment for this "
                    + "scope may be incomplete.");
            scope.segments.add(new ScopeSegment(scope.archiveId, scope.segmentStartTick,
                    scope.segmentStartTick, scope.segmentFirstTick));
            // The three-argument constructor carries no first tick, since the scope never tracked
            // this archive; its range is 0 to the live end tick.
            scope.segments.add(new ScopeSegment(newArchiveId, 0L, newTick));
        } else {
            // With no usable live archive id, only the zero-length closing segment is recorded and
            // no mismatch is counted.
            scope.segments.add(new ScopeSegment(scope.archiveId, scope.segmentStartTick, scope.segmentStartTick, scope.segmentFirstTick));
        }
    }

    private void mergeParticipants(Map<UUID, ReplayParticipant> target, List<ReplayParticipant> additions) {
        for (ReplayParticipant participant : additions) {
            // The cap applies only to a new UUID; put on an existing key keeps that entry's
            // position in the LinkedHashMap.
            if (!target.containsKey(participant.uuid()) && target.size() >= maxParticipantsPerScope) {
                participantOverflows.incrementAndGet();
                continue;
            }
            target.put(participant.uuid(), participant);
        }
    }

    private void removeParticipants(Map<UUID, ReplayParticipant> target, Set<UUID> toRemove) {
        // UUIDs not in the map are ignored.
        for (UUID uuid : toRemove) {
            target.remove(uuid);
        }
    }

    private void mergeTeams(Map<String, ReplayTeam> target, List<ReplayTeam> additions) {
        for (ReplayTeam team : additions) {
            // Same rule as participants: new team ids beyond the cap are skipped, existing ones
            // are replaced in place.
            if (!target.containsKey(team.teamId()) && target.size() >= maxTeamsPerScope) {
                teamOverflows.incrementAndGet();
                continue;
            }
            target.put(team.teamId(), team);
        }
    }

    private void mergeMetadata(Map<String, String> target, Map<String, String> additions) {
        for (Map.Entry<String, String> entry : additions.entrySet()) {
            // Same rule for metadata: a new key beyond the cap is skipped, an existing key's value
            // is overwritten.
            if (!target.containsKey(entry.getKey()) && target.size() >= maxMetadataEntriesPerScope) {
                metadataOverflows.incrementAndGet();
                continue;
            }
            target.put(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Every change to an OpenScope, including its maps and segment list, happens while holding
     * lock.
     */
    private static final class OpenScope {
        final String scopeId;
        final String collectionId;
        final String externalMatchId;
        final String category;
        final String mode;
        final String policyId;
        final List<String> worlds;
        final Set<UUID> spectators;
        final String competitionId;
        final String seriesId;
        final String roundId;
        final String bracketMatchId;
        final Integer gameNumber;
        final Integer bestOf;
        final String partyEventId;
        final String externalRecordingIntegrationKey;
        final String externalRecordingId;
        final long startTick;
        /**
         * Insertion-ordered, so manifests and finalize commands list participants, teams and
         * metadata in the order they first arrived.
         */
        final LinkedHashMap<UUID, ReplayParticipant> participants = new LinkedHashMap<UUID, ReplayParticipant>();
        final LinkedHashMap<String, ReplayTeam> teams = new LinkedHashMap<String, ReplayTeam>();
        final LinkedHashMap<String, String> metadata = new LinkedHashMap<String, String>();
        /**
         * Closed segments in order: one per rotation, plus one or two added by trackArchiveEnd at
         * finalize.
         */
        final List<ScopeSegment> segments = new ArrayList<ScopeSegment>();
        /**
         * The archive this scope is tracking now; linkSegments advances it.
         */
        String archiveId;
        /**
         * Local tick where tracking of archiveId began: the live tick at begin, and 0 after each
         * rotation.
         */
        long segmentStartTick;
        /** Live-tick origin of the archive currently being tracked. */
        Long segmentFirstTick;

        OpenScope(String scopeId, String collectionId, BeginScopeRequest request, String archiveId,
                  long segmentStartTick, long startTick, Long segmentFirstTick) {
            this.scopeId = scopeId;
            this.collectionId = collectionId;
            this.externalMatchId = request.externalMatchId();
            this.category = request.category();
            this.mode = request.mode();
            this.policyId = request.policyId();
            this.worlds = request.worlds();
            this.spectators = request.spectators();
            this.competitionId = request.competitionId();
            this.seriesId = request.seriesId();
            this.roundId = request.roundId();
            this.bracketMatchId = request.bracketMatchId();
            this.gameNumber = request.gameNumber();
            this.bestOf = request.bestOf();
            this.partyEventId = request.partyEventId();
            this.externalRecordingIntegrationKey = request.externalRecordingIntegrationKey();
            this.externalRecordingId = request.externalRecordingId();
            this.startTick = startTick;
            // The request's initial lists are copied in without the per-scope caps that the merge
            // methods apply.
            for (ReplayParticipant participant : request.participants()) {
                participants.put(participant.uuid(), participant);
            }
            for (ReplayTeam team : request.teams()) {
                teams.put(team.teamId(), team);
            }
            metadata.putAll(request.metadata());
            this.archiveId = archiveId;
            this.segmentStartTick = segmentStartTick;
            this.segmentFirstTick = segmentFirstTick;
        }
    }

    private static RecordingDescriptor buildManifest(OpenScope scope) {
        // The id depends only on the collection id, so every snapshot of one scope carries the
        // same manifest id.
        String manifestId = "scope-create-" + scope.collectionId;
        return new RecordingDescriptor(
                manifestId,
                scope.collectionId,
                scope.scopeId,
                scope.externalMatchId,
                scope.category,
                scope.mode,
                scope.policyId,
                scope.worlds,
                new ArrayList<ReplayParticipant>(scope.participants.values()),
                new ArrayList<ReplayTeam>(scope.teams.values()),
                scope.spectators,
                scope.competitionId,
                scope.seriesId,
                scope.roundId,
                scope.bracketMatchId,
                scope.gameNumber,
                scope.bestOf,
                scope.partyEventId,
                new LinkedHashMap<String, String>(scope.metadata),
                scope.startTick,
                new ArrayList<ScopeSegment>(scope.segments),
                scope.archiveId,
                scope.segmentStartTick,
                scope.segmentFirstTick,
                scope.externalRecordingIntegrationKey,
                scope.externalRecordingId
                );
    }

    private static ReplayScope toReplayScope(OpenScope scope) {
        // A new scope is reported in the RECORDING state.
        return new ReplayScope(scope.scopeId, scope.collectionId, scope.externalMatchId, scope.startTick, ProcessingState.RECORDING);
    }

    private static ReplayOperationResult toOperationResult(FinalizeResult command) {
        // Optional fields are unwrapped to null for the ReplayOperationResult builder.
        return ReplayOperationResult.builder(command.operationId(), command.collectionId())
                .assetId(command.assetId().orElse(null))
                .processingState(command.processingState())
                .failureCode(command.failureCode().orElse(null))
                .retryable(command.retryable())
                .playableAt(command.playableAt().orElse(null))
                .resourceUrl(command.resourceUrl().orElse(null))
                .watchUrl(command.watchUrl().orElse(null))
                .watchTicketEligible(command.watchTicketEligible())
                .build();
    }

    /**
     * Failures reach callers through the returned stage instead of being thrown.
     */
    private static <T> CompletionStage<T> failedStage(Throwable throwable) {
        CompletableFuture<T> future = new CompletableFuture<T>();
        future.completeExceptionally(throwable);
        return future;
    }

    private static String describe(Throwable throwable) {
        String message = throwable.getMessage();
        // Example: an IOException with message timeout gives IOException: timeout; with no
        // message, just IOException.
        return throwable.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    private static String encodeField(String value) {
        // null becomes an empty field, and decodeField turns an empty field back into null, so an
        // empty string also reads back as null.
        if (value == null) {
            return "";
        }
        try {
            // URL encoding turns a pipe into %7C, so an encoded value never contains the field
            // separator.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 must be supported", e);
        }
    }

    private static String decodeField(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return java.net.URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 must be supported", e);
        }
    }

    private static String serializeScope(ReplayScope scope) {
        StringBuilder builder = new StringBuilder();
        // Six fields: version, scope id, collection id, external match id, start tick and state
        // name. parseScope requires exactly six and a version of 1, the value of FORMAT_VERSION.
        builder.append(FORMAT_VERSION).append('|')
                .append(encodeField(scope.scopeId())).append('|')
                .append(encodeField(scope.collectionId())).append('|')
                .append(encodeField(scope.externalMatchId())).append('|')
                .append(scope.startTick()).append('|')
                .append(scope.state().name());
        return builder.toString();
    }

    private static ReplayScope parseScope(String data) {
        try {
            // The -1 limit keeps trailing empty fields, so the field count stays exact when the
            // last values are empty.
            String[] parts = data.split(FIELD_SEPARATOR_PATTERN, -1);
            if (parts.length != 6 || !"1".equals(parts[0])) {
                return null;
            }
            String scopeId = decodeField(parts[1]);
            String collectionId = decodeField(parts[2]);
            String externalMatchId = decodeField(parts[3]);
            long startTick = Long.parseLong(parts[4]);
            ProcessingState state = ProcessingState.valueOf(parts[5]);
            // A blank id or match id decodes to null and rejects the whole record.
            if (scopeId == null || collectionId == null || externalMatchId == null) {
                return null;
            }
            return new ReplayScope(scopeId, collectionId, externalMatchId, startTick, state);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String serializeResult(FinalizeResult result) {
        StringBuilder builder = new StringBuilder();
        // Version 2 has 15 fields; parseResult also accepts an older 10-field version 1 that ends
        // after watchTicketEligible.
        builder.append("2").append('|')
                .append(encodeField(result.collectionId())).append('|')
                .append(encodeField(result.assetId().orElse(null))).append('|')
                .append(result.processingState().name()).append('|')
                .append(encodeField(result.failureCode().orElse(null))).append('|')
                .append(result.retryable() ? "1" : "0").append('|')
                .append(result.playableAt().isPresent() ? String.valueOf(result.playableAt().get().toEpochMilli()) : "").append('|')
                .append(encodeField(result.resourceUrl().orElse(null))).append('|')
                .append(encodeField(result.watchUrl().orElse(null))).append('|')
                .append(result.watchTicketEligible() ? "1" : "0").append('|')
                .append(encodeField(result.localCollectionId())).append('|')
                .append(encodeField(result.cloudCollectionId())).append('|')
                .append(encodeField(result.integrationKey())).append('|')
                .append(encodeField(result.externalRecordingId())).append('|')
                .append(result.state().name());
        return builder.toString();
    }

    private static String serializePendingResult(FinalizeResult result, PendingFinalize command) {
        // Format 3 wraps the encoded result, the encoded command and the attempt count. The extra
        // encodeField keeps the inner separators out of the outer split, giving exactly four
        // fields.
        return PENDING_FORMAT + "|" + encodeField(serializeResult(result)) + "|"
                + encodeField(encodeCommand(command.getCommand())) + "|" + command.getAttempts();
    }

    private static FinalizeResult parseResult(String operationId, String data) {
        try {
            String[] parts = data.split(FIELD_SEPARATOR_PATTERN, -1);
            // A pending record is unwrapped and its inner result parsed by a second call; records
            // written here nest a version-2 result.
            if (parts.length == 4 && PENDING_FORMAT.equals(parts[0])) {
                String encodedResult = decodeField(parts[1]);
                return encodedResult == null ? null : parseResult(operationId, encodedResult);
            }
            // Legacy version-1 records fill only the public fields; local and cloud ids,
            // integration key, recording id and state stay at the builder's defaults.
            boolean legacyPublicResult = parts.length == 10 && "1".equals(parts[0]);
            if (!legacyPublicResult && (parts.length != 15 || !"2".equals(parts[0]))) {
                return null;
            }
            String collectionId = decodeField(parts[1]);
            String assetId = decodeField(parts[2]);
            ProcessingState processingState = ProcessingState.valueOf(parts[3]);
            String failureCode = decodeField(parts[4]);
            boolean retryable = "1".equals(parts[5]);
            Instant playableAt = parts[6].isEmpty() ? null : Instant.ofEpochMilli(Long.parseLong(parts[6]));
            String resourceUrl = decodeField(parts[7]);
            String watchUrl = decodeField(parts[8]);
            boolean watchTicketEligible = "1".equals(parts[9]);
            if (collectionId == null) {
                return null;
            }
            FinalizeResult.Builder result = FinalizeResult.builder(operationId, collectionId)
                    .assetId(assetId).processingState(processingState).failureCode(failureCode).retryable(retryable)
                    .playableAt(playableAt).resourceUrl(resourceUrl).watchUrl(watchUrl)
                    .watchTicketEligible(watchTicketEligible);
            if (!legacyPublicResult) {
                result.localCollectionId(decodeField(parts[10]))
                        .cloudCollectionId(decodeField(parts[11]))
                        .integrationKey(decodeField(parts[12]))
                        .externalRecordingId(decodeField(parts[13]))
                        .state(ReplayState.valueOf(parts[14]));
            }
            return result.build();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static RecoveredFinalize recoverFinalize(OperationOutbox.OutboxEntry record) {
        try {
            // Only PENDING records with an operation id and a format-3 payload qualify; anything
            // else returns null and is skipped by the caller.
            if (record.getStatus() != OperationOutbox.OutboxStatus.PENDING
                    || record.getOperationId() == null || record.getResultPayload() == null) {
                return null;
            }
            String[] parts = record.getResultPayload().split(FIELD_SEPARATOR_PATTERN, -1);
            if (parts.length != 4 || !PENDING_FORMAT.equals(parts[0])) {
                return null;
            }
            FinalizeResult result = parseResult(record.getOperationId(), record.getResultPayload());
            ScopeFinalizeCommand command = decodeCommand(decodeField(parts[2]));
            int attempts = Integer.parseInt(parts[3]);
            // Binds the spooled command to its record: same idempotency key, same collection id as
            // the parsed result, and a non-negative attempt count.
            if (result == null || command == null || attempts < 0
                    || !record.getIdempotencyKey().equals(command.getIdempotencyKey())
                    || !result.collectionId().equals(command.getCollectionId())) {
                return null;
            }
            return new RecoveredFinalize(result, new PendingFinalize(command.getScopeId(),
                    record.getIdempotencyKey(), record.getOperationId(), command, attempts));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String encodeCommand(ScopeFinalizeCommand command) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream output = new java.io.DataOutputStream(bytes);
            // Fields are written in the fixed order decodeCommand reads them, so adding or
            // reordering a field means changing both methods together.
            output.writeInt(FORMAT_VERSION);
            writeString(output, command.getIdempotencyKey());
            writeString(output, command.getCollectionId());
            writeString(output, command.getScopeId());
            writeString(output, command.getExternalMatchId());
            writeString(output, command.getCategory());
            writeString(output, command.getMode());
            writeString(output, command.getPolicyId());
            // Each collection is written as a count followed by its elements.
            output.writeInt(command.getWorlds().size());
            for (String world : command.getWorlds()) {
                writeString(output, world);
            }
            output.writeInt(command.getParticipants().size());
            for (ReplayParticipant participant : command.getParticipants()) {
                writeString(output, participant.uuid().toString());
                writeString(output, participant.username());
                writeString(output, participant.teamId());
                writeString(output, participant.role().name());
                writeInstant(output, participant.joinedAt());
                writeInstant(output, participant.leftAt());
                writeString(output, participant.result());
            }
            output.writeInt(command.getTeams().size());
            for (ReplayTeam team : command.getTeams()) {
                writeString(output, team.teamId());
                writeString(output, team.name());
                writeString(output, team.result());
                writeNullableInt(output, team.placement());
            }
            output.writeInt(command.getSpectators().size());
            for (UUID spectator : command.getSpectators()) {
                writeString(output, spectator.toString());
            }
            writeString(output, command.getTitle());
            writeString(output, command.getOwnerName());
            writeString(output, command.getSourceVersion());
            writeString(output, command.getGameVersion());
            writeNullableInt(output, command.getPlayerCount());
            writeNullableInt(output, command.getTeamCount());
            writeString(output, command.getRecordingVersion());
            output.writeInt(command.getMetadata().size());
            for (Map.Entry<String, String> entry : command.getMetadata().entrySet()) {
                writeString(output, entry.getKey());
                writeString(output, entry.getValue());
            }
            output.writeInt(command.getSegments().size());
            for (ScopeSegment segment : command.getSegments()) {
                writeString(output, segment.getArchiveId());
                output.writeLong(segment.getStartTick());
                output.writeLong(segment.getEndTick());
                writeNullableLong(output, segment.getSegmentFirstTick());
            }
            output.writeLong(command.getWindowStartTick());
            output.writeLong(command.getWindowEndTick());
            writeString(output, command.getIntegrationKey());
            writeString(output, command.getExternalRecordingId());
            output.flush();
            // URL-safe Base64 without padding uses only letters, digits, minus and underscore, so
            // the later encodeField leaves it unchanged and no pipe can appear.
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("in-memory finalize command encoding failed", e);
        }
    }

    private static ScopeFinalizeCommand decodeCommand(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.getUrlDecoder().decode(encoded);
            java.io.DataInputStream input = new java.io.DataInputStream(
                    new java.io.ByteArrayInputStream(bytes));
            // Any version other than FORMAT_VERSION gives null, which recoverFinalize treats as an
            // unrecoverable record.
            if (input.readInt() != FORMAT_VERSION) {
                return null;
            }
            String idempotencyKey = readString(input);
            String collectionId = readString(input);
            String scopeId = readString(input);
            String externalMatchId = readString(input);
            String category = readString(input);
            String mode = readString(input);
            String policyId = readString(input);
            List<String> worlds = new ArrayList<String>();
            // Each size passes readCollectionSize before its loop runs.
            for (int i = readCollectionSize(input); i > 0; i--) worlds.add(readString(input));
            List<ReplayParticipant> participants = new ArrayList<ReplayParticipant>();
            for (int i = readCollectionSize(input); i > 0; i--) {
                // Java evaluates arguments left to right, so the nested readString calls consume
                // fields in the order encodeCommand wrote them.
                participants.add(new ReplayParticipant(UUID.fromString(readString(input)),
                        readString(input), readString(input), ParticipantRole.valueOf(readString(input)),
                        readInstant(input), readInstant(input), readString(input)));
            }
            List<ReplayTeam> teams = new ArrayList<ReplayTeam>();
            for (int i = readCollectionSize(input); i > 0; i--) {
                teams.add(new ReplayTeam(readString(input), readString(input),
                        readString(input), readNullableInt(input)));
            }
            Set<UUID> spectators = new HashSet<UUID>();
            for (int i = readCollectionSize(input); i > 0; i--) {
                spectators.add(UUID.fromString(readString(input)));
            }
            String title = readString(input);
            String ownerName = readString(input);
            String sourceVersion = readString(input);
            String gameVersion = readString(input);
            Integer playerCount = readNullableInt(input);
            Integer teamCount = readNullableInt(input);
            String recordingVersion = readString(input);
            Map<String, String> metadata = new LinkedHashMap<String, String>();
            for (int i = readCollectionSize(input); i > 0; i--) {
                metadata.put(readString(input), readString(input));
            }
            List<ScopeSegment> segments = new ArrayList<ScopeSegment>();
            for (int i = readCollectionSize(input); i > 0; i--) {
                segments.add(new ScopeSegment(readString(input), input.readLong(), input.readLong(), readNullableLong(input)));
            }
            long windowStartTick = input.readLong();
            long windowEndTick = input.readLong();
            String integrationKey = readString(input);
            String externalRecordingId = readString(input);
            // Leftover bytes mean the data does not fit this layout, so the command is rejected.
            if (input.available() != 0) {
                return null;
            }
            return new ScopeFinalizeCommand(idempotencyKey, collectionId, scopeId, externalMatchId,
                    category, mode, policyId, worlds, participants, teams, spectators, title,
                    ownerName, sourceVersion, gameVersion, playerCount, teamCount, recordingVersion,
                    metadata, segments, windowStartTick, windowEndTick, integrationKey, externalRecordingId);
        } catch (IOException | RuntimeException e) {
            // Any malformed input, such as bad Base64, an unknown enum name or a truncated stream,
            // ends as null instead of an exception.
            return null;
        }
    }

    private static void writeString(java.io.DataOutputStream output, String value) throws IOException {
        if (value == null) {
            // -1 marks null; any other length is followed by that many UTF-8 bytes, so "abc" is
            // written as length 3 and then its three bytes.
            output.writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String readString(java.io.DataInputStream input) throws IOException {
        int length = input.readInt();
        if (length == -1) {
            return null;
        }
        // Lengths beyond MAX_STRING_BYTES or beyond the bytes remaining are rejected before any
        // array is allocated.
        if (length < 0 || length > MAX_STRING_BYTES || length > input.available()) {
            throw new IOException("invalid spooled string length");
        }
        byte[] bytes = new byte[length];
        input.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int readCollectionSize(java.io.DataInputStream input) throws IOException {
        int size = input.readInt();
        // At most 16,384 elements per collection.
        if (size < 0 || size > MAX_COLLECTION_SIZE) {
            throw new IOException("invalid spooled collection size");
        }
        return size;
    }

    private static void writeInstant(java.io.DataOutputStream output, Instant value) throws IOException {
        // Instants are stored as epoch milliseconds, so precision finer than a millisecond is not
        // kept.
        writeNullableLong(output, value == null ? null : value.toEpochMilli());
    }

    private static Instant readInstant(java.io.DataInputStream input) throws IOException {
        Long value = readNullableLong(input);
        return value == null ? null : Instant.ofEpochMilli(value);
    }

    private static void writeNullableLong(java.io.DataOutputStream output, Long value) throws IOException {
        // A presence flag precedes the value: a null takes one byte, a present long nine.
        output.writeBoolean(value != null);
        if (value != null) {
            output.writeLong(value);
        }
    }

    private static Long readNullableLong(java.io.DataInputStream input) throws IOException {
        return input.readBoolean() ? input.readLong() : null;
    }

    private static void writeNullableInt(java.io.DataOutputStream output, Integer value) throws IOException {
        // Same flag scheme for ints: one byte for null, five when present.
        output.writeBoolean(value != null);
        if (value != null) {
            output.writeInt(value);
        }
    }

    private static Integer readNullableInt(java.io.DataInputStream input) throws IOException {
        return input.readBoolean() ? input.readInt() : null;
    }

    /**
     * split takes a regular expression, so the pipe must be escaped.
     */
    private static final String FIELD_SEPARATOR_PATTERN = "\\|";
    /**
     * Version tag of the four-field pending wrapper, distinct from 2 for plain results and 1 for
     * older ones.
     */
    private static final String PENDING_FORMAT = "3";
    /**
     * Leading version of serialized scopes and of encoded finalize commands.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * 1,048,576 bytes per spooled string.
     */
    private static final int MAX_STRING_BYTES = 1024 * 1024;
    private static final int MAX_COLLECTION_SIZE = 16 * 1024;

    /**
     * Pairs a parsed result with its rebuilt command; recoverPendingFinalizes uses the command.
     */
    private static final class RecoveredFinalize {
        private final FinalizeResult result;
        private final PendingFinalize command;

        private RecoveredFinalize(FinalizeResult result, PendingFinalize command) {
            this.result = result;
            this.command = command;
        }
    }

    /**
     * Starts from the defaults above; setters store values unchecked and build() validates them.
     */
    public static final class Builder {
        private SegmentView archiveTicks;
        private CloudRegistrar cloudRegistrar;
        private OperationOutbox outbox;
        private Consumer<ReplayOperationResult> readyCallback = NO_OP_RESULT_CONSUMER;
        private Consumer<ReplayOperationResult> failedCallback = NO_OP_RESULT_CONSUMER;
        private Consumer<String> warningSink = NO_OP_MESSAGE_CONSUMER;
        private Runnable rotateArchive = NO_OP_TASK;
        private int maxOpenScopes = DEFAULT_MAX_OPEN_SCOPES;
        private int maxParticipantsPerScope = DEFAULT_MAX_PARTICIPANTS_PER_SCOPE;
        private int maxTeamsPerScope = DEFAULT_MAX_TEAMS_PER_SCOPE;
        private int maxMetadataEntriesPerScope = DEFAULT_MAX_METADATA_ENTRIES_PER_SCOPE;
        private int finalizeWorkers = DEFAULT_FINALIZE_WORKERS;
        private int finalizeQueueCapacity = DEFAULT_FINALIZE_QUEUE_CAPACITY;
        private long retryIntervalMillis = DEFAULT_RETRY_INTERVAL_MILLIS;
        private int scopeStartWorkers = DEFAULT_SCOPE_START_WORKERS;
        private int scopeStartQueueCapacity = DEFAULT_SCOPE_START_QUEUE_CAPACITY;
        private int maxDeliveryAttempts = DEFAULT_MAX_DELIVERY_ATTEMPTS;
        private BatchEvaluator scopeEventTransport;
        private int maxPendingEventsPerScope = DEFAULT_MAX_PENDING_EVENTS_PER_SCOPE;
        private int scopeEventBatchSize = DEFAULT_SCOPE_EVENT_BATCH_SIZE;
        private long scopeEventFlushIntervalMillis = DEFAULT_SCOPE_EVENT_FLUSH_MILLIS;
        private int scopeEventWorkers = DEFAULT_SCOPE_EVENT_WORKERS;
        private int scopeEventQueueCapacity = DEFAULT_SCOPE_EVENT_QUEUE_CAPACITY;

        private Builder() {
        }

        /**
         * Required; build() fails without it.
         */
        public Builder tickSource(SegmentView archiveTicks) {
            this.archiveTicks = archiveTicks;
            return this;
        }

        /**
         * Sets the cloud registrar used for coverage and finalize calls; required by build().
         */
        public Builder withScopes(CloudRegistrar cloudRegistrar) {
            this.cloudRegistrar = cloudRegistrar;
            return this;
        }

        /**
         * Required; every begin, finalize and recovery reads or writes it.
         */
        public Builder withOutbox(OperationOutbox outbox) {
            this.outbox = outbox;
            return this;
        }

        public Builder onAssetReady(Consumer<ReplayOperationResult> readyCallback) {
            this.readyCallback = readyCallback == null ? NO_OP_RESULT_CONSUMER : readyCallback;
            return this;
        }

        public Builder onAssetFailed(Consumer<ReplayOperationResult> failedCallback) {
            this.failedCallback = failedCallback == null ? NO_OP_RESULT_CONSUMER : failedCallback;
            return this;
        }

        public Builder withWarningSink(Consumer<String> warningSink) {
            this.warningSink = warningSink == null ? NO_OP_MESSAGE_CONSUMER : warningSink;
            return this;
        }

        /**
         * Sets the task endScope runs after registering a finalize; null restores the no-op.
         */
        public Builder onScopeFlush(Runnable rotateArchive) {
            this.rotateArchive = rotateArchive == null ? NO_OP_TASK : rotateArchive;
            return this;
        }

        public Builder withMaxOpenScopes(int maxOpenScopes) {
            this.maxOpenScopes = maxOpenScopes;
            return this;
        }

        public Builder withMaxParticipants(int maxParticipantsPerScope) {
            this.maxParticipantsPerScope = maxParticipantsPerScope;
            return this;
        }

        public Builder withMaxTeams(int maxTeamsPerScope) {
            this.maxTeamsPerScope = maxTeamsPerScope;
            return this;
        }

        public Builder withMaxMetadata(int maxMetadataEntriesPerScope) {
            this.maxMetadataEntriesPerScope = maxMetadataEntriesPerScope;
            return this;
        }

        public Builder withFinaliseWorkers(int finalizeWorkers) {
            this.finalizeWorkers = finalizeWorkers;
            return this;
        }

        public Builder withFinaliseQueue(int finalizeQueueCapacity) {
            this.finalizeQueueCapacity = finalizeQueueCapacity;
            return this;
        }

        /**
         * Not checked by build(): zero or below disables the retry sweep, and recovered finalizes
         * are then submitted once at construction.
         */
        public Builder withRetryInterval(long retryIntervalMillis) {
            this.retryIntervalMillis = retryIntervalMillis;
            return this;
        }

        public Builder withScopeStartWorkers(int scopeStartWorkers) {
            this.scopeStartWorkers = scopeStartWorkers;
            return this;
        }

        public Builder withScopeStartQueue(int scopeStartQueueCapacity) {
            this.scopeStartQueueCapacity = scopeStartQueueCapacity;
            return this;
        }

        public Builder maxDeliveryAttempts(int maxDeliveryAttempts) {
            this.maxDeliveryAttempts = maxDeliveryAttempts;
            return this;
        }

        /**
         * Enables the scope-event surface ({@link MatchScopeService#supportsScopeEvents()} returns
         * {@code true}). Omitting this leaves the surface unwired: the scope-event methods return
         * failed stages and the capability stays {@code false}.
         */
        public Builder withBatchUploader(BatchEvaluator scopeEventTransport) {
            this.scopeEventTransport = scopeEventTransport;
            return this;
        }

        public Builder maxPendingEventsPerScope(int maxPendingEventsPerScope) {
            this.maxPendingEventsPerScope = maxPendingEventsPerScope;
            return this;
        }

        public Builder scopeEventBatchSize(int scopeEventBatchSize) {
            this.scopeEventBatchSize = scopeEventBatchSize;
            return this;
        }

        public Builder scopeEventFlushIntervalMillis(long scopeEventFlushIntervalMillis) {
            this.scopeEventFlushIntervalMillis = scopeEventFlushIntervalMillis;
            return this;
        }

        public Builder scopeEventWorkers(int scopeEventWorkers) {
            this.scopeEventWorkers = scopeEventWorkers;
            return this;
        }

        public Builder scopeEventQueueCapacity(int scopeEventQueueCapacity) {
            this.scopeEventQueueCapacity = scopeEventQueueCapacity;
            return this;
        }

        /**
         * Checks the required collaborators and every positive bound; the scope-event settings are
         * validated even when no transport is set.
         */
        public MatchScopeService build() {
            if (archiveTicks == null) {
                throw new IllegalArgumentException("tickSource must not be null");
            }
            if (cloudRegistrar == null) {
                throw new IllegalArgumentException("transport must not be null");
            }
            if (outbox == null) {
                throw new IllegalArgumentException("outbox must not be null");
            }
            if (maxOpenScopes <= 0) {
                throw new IllegalArgumentException("maxOpenScopes must be > 0");
            }
            if (maxParticipantsPerScope <= 0) {
                throw new IllegalArgumentException("maxParticipantsPerScope must be > 0");
            }
            if (maxTeamsPerScope <= 0) {
                throw new IllegalArgumentException("maxTeamsPerScope must be > 0");
            }
            if (maxMetadataEntriesPerScope <= 0) {
                throw new IllegalArgumentException("maxMetadataEntriesPerScope must be > 0");
            }
            if (finalizeWorkers <= 0) {
                throw new IllegalArgumentException("finalizeWorkers must be > 0");
            }
            if (finalizeQueueCapacity <= 0) {
                throw new IllegalArgumentException("finalizeQueueCapacity must be > 0");
            }
            if (scopeStartWorkers <= 0) {
                throw new IllegalArgumentException("scopeStartWorkers must be > 0");
            }
            if (scopeStartQueueCapacity <= 0) {
                throw new IllegalArgumentException("scopeStartQueueCapacity must be > 0");
            }
            if (maxDeliveryAttempts <= 0) {
                throw new IllegalArgumentException("maxDeliveryAttempts must be > 0");
            }
            if (maxPendingEventsPerScope <= 0) {
                throw new IllegalArgumentException("maxPendingEventsPerScope must be > 0");
            }
            if (scopeEventBatchSize <= 0) {
                throw new IllegalArgumentException("scopeEventBatchSize must be > 0");
            }
            if (scopeEventFlushIntervalMillis <= 0L) {
                throw new IllegalArgumentException("scopeEventFlushIntervalMillis must be > 0");
            }
            if (scopeEventWorkers <= 0) {
                throw new IllegalArgumentException("scopeEventWorkers must be > 0");
            }
            if (scopeEventQueueCapacity <= 0) {
                throw new IllegalArgumentException("scopeEventQueueCapacity must be > 0");
            }
            return new MatchScopeService(this);
        }
    }
}
