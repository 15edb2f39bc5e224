/*
 * Tracks the lifecycle of replay match scopes. beginScope opens a ScopeRecord under one lock,
 * stores the result by idempotency key and parks a coverage manifest for a small worker pool;
 * archiveRotated seals segments and registers coverage again. endScope writes an immutable
 * finalize command to the outbox as PENDING before returning QUEUED. Finalize workers then call
 * the cloud, and a periodic sweep resubmits parked coverage and pending finalizes. Scope events
 * flow from per-scope buffers through a fixed-delay flush into batches for the event transport,
 * and are requeued with a bumped revision until the shared attempt budget is spent.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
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
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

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
import uk.co.pridenia.replaycore.internal.modern.OperationOutbox.OutboxEntry;
import uk.co.pridenia.replaycore.internal.modern.OperationOutbox.OutboxStatus;

/**
 * Tracks open and recently ended replay scopes, registers their coverage with the
 * cloud, finalizes ended scopes through a durable outbox, and delivers scope events
 * in bounded batches.
 *
 * <p>
 * Open scopes, participants, teams, metadata, undelivered events per scope and the
 * worker backlogs are all bounded; over-limit content is counted and discarded.
 * Coverage registration, finalization and event delivery are retried until
 * {@code maxDeliveryAttempts} is reached and are then dead-lettered.
 */
public final class EntityStore implements AutoCloseable, ReplayCoreMatchApi {

    /**
     * Default bounds applied by the Builder; build() rejects any of these if it is set to zero or
     * below.
     */
    public static final int DEFAULT_MAX_OPEN_SCOPES = 256;
    public static final int DEFAULT_MAX_PARTICIPANTS_PER_SCOPE = 512;
    public static final int DEFAULT_MAX_TEAMS_PER_SCOPE = 128;
    public static final int DEFAULT_MAX_METADATA_ENTRIES_PER_SCOPE = 64;
    public static final int DEFAULT_FINALIZE_WORKERS = 4;
    public static final int DEFAULT_FINALIZE_QUEUE_CAPACITY = 256;
    /**
     * Five minutes between retry sweeps. With the default 576 attempts below, a coverage snapshot
     * or finalize command that keeps failing retryably is retried across sweeps for roughly 576 ×
     * 5 = 2,880 minutes, about two days, before being dead-lettered.
     */
    public static final long DEFAULT_RETRY_SWEEP_MILLIS = TimeUnit.MINUTES.toMillis(5);
    public static final int DEFAULT_MAX_DELIVERY_ATTEMPTS = 576;

    /**
     * Default worker count and backlog bound for the coverage registration pool, which the Builder
     * calls scope-start.
     */
    public static final int DEFAULT_SCOPE_START_WORKERS = 2;

    public static final int DEFAULT_SCOPE_START_QUEUE_CAPACITY = 128;

    /**
     * Cap on recentlyEnded. Once a 4,097th ended scope is remembered, the oldest one is evicted,
     * and endScope and updateScope then report that id as unknown rather than already ended.
     */
    static final int MAX_RECENT_ENDED_SCOPES = 4096;

    /**
     * Event-side defaults: each scope buffers at most 256 undelivered events, one transport call
     * carries at most 64, and a flush pass starts 2,000 ms after the previous one finishes.
     */
    public static final int DEFAULT_MAX_PENDING_EVENTS_PER_SCOPE = 256;
    public static final int DEFAULT_SCOPE_EVENT_BATCH_SIZE = 64;
    public static final long DEFAULT_EVENT_FLUSH_MILLIS = 2_000L;
    public static final int DEFAULT_SCOPE_EVENT_WORKERS = 2;
    public static final int DEFAULT_SCOPE_EVENT_QUEUE_CAPACITY = 128;

    /**
     * Bound on how long close() waits for the event workers to finish the final drain before
     * interrupting them.
     */
    private static final long SHUTDOWN_TIMEOUT_MILLIS = 5_000L;

    /**
     * Consumes operation results without acting on them.
     */
    private static final java.util.function.Consumer<ReplayOperationResult> NOOP_RESULT_CONSUMER =
            new java.util.function.Consumer<ReplayOperationResult>() {
                @Override
                public void accept(ReplayOperationResult result) {
                    // no-op
                }
            };

    /**
     * Default error sink: ignores diagnostics.
     */
    private static final java.util.function.Consumer<String> NOOP_ERROR_CONSUMER =
            new java.util.function.Consumer<String>() {
                @Override
                public void accept(String message) {
                    // no-op
                }
            };

    /**
     * No-op rotation requester used when no rotation support was wired.
     */
    private static final Runnable NOOP_RUNNABLE = new Runnable() {
        @Override
        public void run() {
        }
    };
    /**
     * Supplies the current archive id and tick positions. It is read under the lock when scopes
     * begin, rotate and end, and without the lock when events and clips are stamped.
     */
    private final ScopeSpan tickSource;
    /**
     * Receives coverage manifests and finalize commands; the exceptions it throws decide between
     * the retry and dead-letter paths.
     */
    private final CloudRegistrar coverageRegistrar;
    /**
     * Idempotency store that maps request keys to operation ids, statuses and encoded payloads.
     * beginScope and endScope consult it before doing any work, and restart recovery reads its
     * PENDING entries.
     */
    private final OperationOutbox outbox;
    /**
     * Called on a finalize worker thread when the cloud reports READY. onFinalizeFailed is called
     * on FAILED or once the retry budget is spent.
     */
    private final java.util.function.Consumer<ReplayOperationResult> onFinalized;
    private final java.util.function.Consumer<ReplayOperationResult> onFinalizeFailed;
    private final java.util.function.Consumer<String> errorSink;
    /**
     * Run after each successful endScope, outside the lock; its exceptions are reported and do not
     * change the returned result.
     */
    private final Runnable rotationRequester;
    private final int maxOpenScopes;
    private final int maxParticipants;
    private final int maxTeams;
    private final int maxMetadataEntries;
    /**
     * Shared attempt budget for coverage, finalize and event delivery; reaching it dead-letters
     * the item.
     */
    private final int maxDeliveryAttempts;
    /**
     * Bounded worker queue whose processor calls runFinalize for each accepted job.
     */
    private final ScopeFinalizeQueue finalizeQueue;
    /**
     * Null when retrySweepMillis is zero or negative; pending finalizes are then retried only
     * once, at construction, and parked coverage is never resubmitted.
     */
    private final ScheduledExecutorService retrySweepScheduler;
    /**
     * Bounded coverage registration workers.
     */
    private final ThreadPoolExecutor registrationExecutor;
    /**
     * Null when no event transport was wired. In that case the event executor and flush scheduler
     * are also null, and the event API methods fail with UnsupportedOperationException.
     */
    private final EventBatchProcessor scopeEventTransport;
    /**
     * Per-scope event buffers, created at begin and released when a scope ends and
     * drains.
     */
    private final Map<String, ScopeEventBuffer> scopeBuffers = new ConcurrentHashMap<String, ScopeEventBuffer>();
    private final int maxPendingEventsPerScope;
    private final int scopeEventBatchSize;
    /**
     * Fixed-delay timer that runs flushScopeEvents. It only stages batches and hands them off, so
     * slow transport calls do not hold it up.
     */
    private final ScheduledExecutorService eventFlushScheduler;
    /**
     * Bounded pool that runs deliverBatch; when its backlog is full, dispatchBatch requeues the
     * batch instead.
     */
    private final ThreadPoolExecutor eventExecutor;
    /**
     * Mutex for open scope state.
     */
    private final Object lock = new Object();
    /**
     * Scopes between beginScope and endScope, keyed by scope id. It is a plain HashMap guarded by
     * lock and bounded by maxOpenScopes.
     */
    private final Map<String, ScopeRecord> openScopes = new HashMap<String, ScopeRecord>();
    /**
     * Remembers the idempotency key each ended scope was ended with, in insertion order. This lets
     * repeated or conflicting endScope calls and late updates get a specific error. Only accessed
     * under lock.
     */
    private final Map<String, String> recentlyEnded =
            new LinkedHashMap<String, String>(16, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                    // Evicts the oldest remembered scope whenever a put pushes the size above the
                    // cap.
                    return size() > MAX_RECENT_ENDED_SCOPES;
                }
            };
    /**
     * Finalize jobs that have not reached a terminal result, keyed by scope id. The retry sweep
     * resubmits each one, and runFinalize removes it on READY, FAILED or dead-letter.
     */
    private final Map<String, ScopeFinalizeJob> pendingFinalizes = new ConcurrentHashMap<String, ScopeFinalizeJob>();
    /**
     * Scope ids whose finalize job is queued or running, so the same job is not submitted twice.
     * Cleared in runFinalize's finally block, or when the queue refuses the job.
     */
    private final Set<String> finalizeInFlight = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Latest undelivered coverage snapshot by scope.
     */
    private final Map<String, CoverageAttempt> pendingCoverage = new ConcurrentHashMap<>();

    /**
     * A coverage manifest and its delivery-attempt count.
     */
    private static final class CoverageAttempt {
        /** Latest coverage snapshot for the scope. */
        final ReplayManifest manifest;
        /** Number of delivery attempts already made. */
        final int attempt;

        CoverageAttempt(ReplayManifest manifest, int attempt) {
            this.manifest = manifest;
            this.attempt = attempt;
        }
    }

    /**
     * Scopes with a coverage delivery in-flight, so the retry sweep never runs two
     * attempts for the same scope concurrently.
     */
    private final Set<String> coverageInFlight = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Diagnostic counters; they are only incremented, and are read by the getters below.
     */
    private final AtomicLong scopeLimitRejections = new AtomicLong();
    private final AtomicLong scopeBeginFailures = new AtomicLong();
    private final AtomicLong participantsDropped = new AtomicLong();
    private final AtomicLong teamsDropped = new AtomicLong();
    private final AtomicLong metadataDropped = new AtomicLong();
    /**
     * Counts refusals by the finalize queue. The refused job stays in pendingFinalizes, so the
     * next sweep submits it again.
     */
    private final AtomicLong finalizeRejected = new AtomicLong();
    private final AtomicLong finalizeRetries = new AtomicLong();
    /**
     * Incremented both by refused events and by a finalize that finds an unannounced archive;
     * archiveMismatchEvents counts only the event side.
     */
    private final AtomicLong archiveMismatches = new AtomicLong();

    /**
     * Coverage registrations rejected because the registration backlog was shedding
     * load.
     */
    private final AtomicLong coverageRejected = new AtomicLong();
    /**
     * Coverage delivery attempts that failed with a retryable cloud error and stayed
     * spooled for the next sweep.
     */
    private final AtomicLong coverageRetries = new AtomicLong();
    /**
     * Coverage snapshots that exhausted {@code maxDeliveryAttempts} or were refused
     * permanently and were given up on.
     */
    private final AtomicLong coverageDeadLettered = new AtomicLong();
    /**
     * Finalize calls that exhausted {@code maxDeliveryAttempts} and were given up
     * on.
     */
    private final AtomicLong finalizeDeadLettered = new AtomicLong();

    /**
     * Event delivery counters. deliveryRetries counts every requeue, so one event that fails three
     * times before succeeding adds three.
     */
    private final AtomicLong eventsAccepted = new AtomicLong();
    private final AtomicLong eventsRejectedFull = new AtomicLong();
    private final AtomicLong eventsRejectedScope = new AtomicLong();
    private final AtomicLong eventsDelivered = new AtomicLong();
    private final AtomicLong eventsDeadLettered = new AtomicLong();
    private final AtomicLong deliveryRetries = new AtomicLong();
    private final AtomicLong eventsExpired = new AtomicLong();
    private final AtomicLong eventsDroppedStale = new AtomicLong();
    private final AtomicLong eventsRejectedExecutor = new AtomicLong();
    private final AtomicLong archiveMismatchEvents = new AtomicLong();

    /**
     * Regex for the literal pipe. Payloads are split with limit -1, so trailing empty fields are
     * kept and the exact field counts checked by the decoders stay reliable.
     */
    private static final String DELIMITER_PATTERN = "\\|";
    /**
     * Version of the local spool format.
     */
    private static final int SCOPE_FORMAT_VERSION = 1;
    /**
     * Maximum spooled finalize-command string length; prevents a corrupt length from
     * causing a huge allocation.
     */
    private static final int MAX_SPOOLED_STRING_BYTES = 1_048_576;
    /**
     * Maximum spooled finalize-command collection entry count.
     */
    private static final int MAX_SPOOLED_COUNT = 16_384;

    /**
     * Builds the pools from the builder values and then restores PENDING finalize jobs from the
     * outbox. The restore must come after finalizeQueue exists, because the synchronous sweep at
     * the end submits into it.
     */
    private EntityStore(Builder builder) {
        this.tickSource = builder.tickSource;
        this.coverageRegistrar = builder.coverageRegistrar;
        this.outbox = builder.outbox;
        this.onFinalized = builder.onFinalized;
        this.onFinalizeFailed = builder.onFinalizeFailed;
        this.errorSink = builder.errorSink;
        this.rotationRequester = builder.rotationRequester;
        this.maxOpenScopes = builder.maxOpenScopes;
        this.maxParticipants = builder.maxParticipants;
        this.maxTeams = builder.maxTeams;
        this.maxMetadataEntries = builder.maxMetadataEntries;
        this.maxDeliveryAttempts = builder.maxDeliveryAttempts;
        this.scopeEventTransport = builder.eventTransport;
        this.maxPendingEventsPerScope = builder.maxPendingEventsPerScope;
        this.scopeEventBatchSize = builder.scopeEventBatchSize;
        // The finalize workers call back into runFinalize, so every cloud finalize call and the
        // outbox updates that follow it run on the queue's threads.
        this.finalizeQueue = new ScopeFinalizeQueue(
                builder.finalizeWorkers,
                builder.finalizeQueueCapacity,
                new ScopeFinalizeProcessor() {
                    @Override
                    public void process(ScopeFinalizeJob job) {
                        runFinalize(job);
                    }
                },
                builder.errorSink);
        final AtomicInteger registrationThreadIds = new AtomicInteger();
        // Fixed-size pool: core and maximum are both scopeStartWorkers and the backlog is an
        // ArrayBlockingQueue. With the defaults, 2 registrations run and 128 wait, so a 131st
        // submission made while none has finished is rejected.
        this.registrationExecutor = new ThreadPoolExecutor(
                builder.scopeStartWorkers,
                builder.scopeStartWorkers,
                60,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(builder.scopeStartQueueCapacity),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable runnable) {
                        // Daemon threads, so these pools never keep the JVM alive on their own;
                        // the same holds for every thread factory below.
                        Thread thread = new Thread(runnable,
                                "replaycore-scope-coverage-registration-" + registrationThreadIds.incrementAndGet());
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        // Lets idle workers exit after 60 seconds even though core equals maximum, so a quiet
        // store holds no registration threads.
        this.registrationExecutor.allowCoreThreadTimeOut(true);
        // A positive interval starts one sweeper thread whose first run comes one interval after
        // construction; each run resubmits finalizes before coverage.
        if (builder.retrySweepMillis > 0L) {
            this.retrySweepScheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "replaycore-scope-finalize-retry");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            // scheduleAtFixedRate never overlaps runs of one task, so a slow sweep delays the next
            // run rather than running beside it. Both sweep methods catch RuntimeException, which
            // keeps the schedule from being cancelled by a thrown exception.
            this.retrySweepScheduler.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    retryFinalizeSweep();
                    retryCoverageSweep();
                }
            }, builder.retrySweepMillis, builder.retrySweepMillis, TimeUnit.MILLISECONDS);
        } else {
            this.retrySweepScheduler = null;
        }
        // Without an event transport no event threads are created; dispatchBatch and flushOnClose
        // both check for the null executor.
        if (builder.eventTransport == null) {
            this.eventFlushScheduler = null;
            this.eventExecutor = null;
        } else {
            final AtomicInteger eventThreadIds = new AtomicInteger();
            this.eventExecutor = new ThreadPoolExecutor(
                    builder.scopeEventWorkers,
                    builder.scopeEventWorkers,
                    60,
                    TimeUnit.SECONDS,
                    new ArrayBlockingQueue<Runnable>(builder.scopeEventQueueCapacity),
                    new ThreadFactory() {
                        @Override
                        public Thread newThread(Runnable runnable) {
                            Thread thread = new Thread(runnable,
                                    "replaycore-scope-events-" + eventThreadIds.incrementAndGet());
                            thread.setDaemon(true);
                            return thread;
                        }
                    });
            this.eventExecutor.allowCoreThreadTimeOut(true);
            this.eventFlushScheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "replaycore-scope-events-flush");
                    thread.setDaemon(true);
                    return thread;
                }
            });
            // Fixed delay rather than fixed rate: the next flush starts eventFlushMillis after the
            // previous one ends.
            this.eventFlushScheduler.scheduleWithFixedDelay(new Runnable() {
                @Override
                public void run() {
                    flushScopeEvents();
                }
            }, builder.eventFlushMillis, builder.eventFlushMillis, TimeUnit.MILLISECONDS);
        }
        // Reloads durable PENDING finalize commands into pendingFinalizes. When a sweep scheduler
        // exists, they are first submitted on its first run.
        restorePendingFinalizes();
        // When the sweep scheduler is disabled, run the one-shot recovery sweep
        // synchronously.
        if (this.retrySweepScheduler == null) {
            // This is the only finalize resubmission when the sweep is disabled. A job that fails
            // after this stays in pendingFinalizes and is not submitted again by this instance.
            retryFinalizeSweep();
        }
    }

    /**
     * Begins a fluent builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public CompletionStage<ReplayScope> beginScope(BeginScopeRequest request) {
        // Idempotent open: a key already recorded as SUCCEEDED returns the stored scope without
        // touching openScopes. The lock-free lookup spares repeat calls the lock, and the re-check
        // under the lock stops two concurrent first calls with the same key from both opening a
        // scope.
        Objects.requireNonNull(request, "request must not be null");
        final String idempotencyKey = request.idempotencyKey();

        Optional<ReplayScope> existing = findScope(idempotencyKey);
        if (existing.isPresent()) {
            return CompletableFuture.completedFuture(existing.get());
        }
        synchronized (lock) {
            existing = findScope(idempotencyKey);
            if (existing.isPresent()) {
                return CompletableFuture.completedFuture(existing.get());
            }
            // The limit counts only scopes still open, since endScope removes them. With the
            // default of 256 open scopes, the next begin fails until one ends.
            if (openScopes.size() >= maxOpenScopes) {
                scopeLimitRejections.incrementAndGet();
                return failedStage(new BoundedLimitException(
                        "ReplayCore is at its bounded limit of " + maxOpenScopes + " concurrently open scopes"));
            }
            // UUID-based ids make the scope and collection ids distinct per open. The collection
            // id here is the local one; the cloud may later bind its own id through
            // bindCollectionId.
            final String scopeId = "scope-" + UUID.randomUUID();
            final String collectionId = "collection-" + UUID.randomUUID();
            // segmentStartTick comes from getCurrentTick and startTick from getStartTick. Both are
            // fixed into the record, and the first segment is only sealed at a rotation or at end.
            final String archiveId = this.tickSource.getArchiveId();
            final long segmentStartTick = this.tickSource.getCurrentTick();
            final long startTick = this.tickSource.getStartTick();
            final Long segmentFirstTick = this.tickSource.getSegmentFirstTick();
            final ScopeRecord scope = new ScopeRecord(scopeId, collectionId, request, archiveId, segmentStartTick,
                    startTick, segmentFirstTick);
            final ReplayManifest scopeCreation;
            try {
                // Building the manifest first works as a probe: a RuntimeException here aborts
                // before the scope is stored, so nothing needs undoing. The error message treats
                // this case as no archive recording.
                scopeCreation = toManifest(scope);
            } catch (RuntimeException e) {
                scopeBeginFailures.incrementAndGet();
                errorSink.accept("ReplayCore could not begin a match scope: no archive is currently being "
                        + "recorded (" + e.getMessage() + "). The scope was NOT opened, and this match "
                        + "will be recorded (once an archive resumes) with NO collection and NO embargo "
                        + "protection - any footage covering it becomes servable per its default "
                        + "visibility as soon as it uploads. If this repeats, check whether recording "
                        + "is disabled, licensed or still starting up.");
                return failedStage(new NoArchiveException(
                        "ReplayCore has no archive currently being recorded, so a match scope cannot begin right now"));
            }
            // The scope is stored and its event buffer created before the outbox record is
            // written. A retry that finds the SUCCEEDED entry can therefore tag events against a
            // buffer that already exists.
            openScopes.put(scopeId, scope);
            // Materialize this scope's event buffer before any event can be recorded
            // against it.
            ensureScopeBuffer(scope, new ScopeEventBuffer.ScopeSnapshot(
                    collectionId, archiveId, 0, segmentStartTick, false, Collections.emptyMap()));
            // The returned scope is also encoded into the outbox under the idempotency key, and
            // findScope decodes that payload on a repeat call.
            ReplayScope result = toReplayScope(scope);
            outbox.recordSucceeded(idempotencyKey, scopeId, encodeScope(result));
            // Coverage delivery is queued asynchronously, so a slow or failing cloud never fails
            // beginScope; the snapshot stays parked for the sweep.
            registerCoverage(scopeCreation);
            return CompletableFuture.completedFuture(result);
        }
    }

    @Override
    public CompletionStage<Void> updateScope(String scopeId, ScopeUpdate update) {
        // Applies joins, leaves, teams and metadata to an open scope under the lock. Joins run
        // before leaves, so a participant listed in both ends up removed. No coverage is
        // registered here, so these changes reach the cloud only with the next rotation manifest
        // or the finalize command.
        Objects.requireNonNull(scopeId, "scopeId must not be null");
        Objects.requireNonNull(update, "update must not be null");
        synchronized (lock) {
            ScopeRecord scope = openScopes.get(scopeId);
            if (scope == null) {
                // recentlyEnded separates a late update to an ended scope from an id that was
                // never opened or has been evicted from the 4,096-entry memory.
                if (recentlyEnded.containsKey(scopeId)) {
                    return failedStage(new IllegalStateException("scope already ended: " + scopeId));
                }
                return failedStage(new NoSuchElementException("unknown scope: " + scopeId));
            }
            addParticipants(scope.participants, update.participantsJoined());
            removeParticipants(scope.participants, update.participantsLeft());
            addTeams(scope.teams, update.teams());
            addMetadata(scope.metadata, update.metadata());
            return CompletableFuture.<Void>completedFuture(null);
        }
    }

    @Override
    public CompletionStage<FinalizeResult> endScope(String scopeId, EndScopeRequest request) {
        // Idempotent close: a key with any stored result payload returns that result. Otherwise
        // the scope leaves openScopes, is remembered with its key, and finishScope records a
        // PENDING outbox entry before QUEUED is returned.
        Objects.requireNonNull(scopeId, "scopeId must not be null");
        Objects.requireNonNull(request, "request must not be null");
        final String idempotencyKey = request.idempotencyKey();

        Optional<FinalizeResult> existing = findFinalizeResult(idempotencyKey);
        if (existing.isPresent()) {
            return CompletableFuture.completedFuture(existing.get());
        }
        final ScopeRecord scope;
        final CompletionStage<FinalizeResult> result;
        synchronized (lock) {
            existing = findFinalizeResult(idempotencyKey);
            if (existing.isPresent()) {
                return CompletableFuture.completedFuture(existing.get());
            }
            // Removing the scope first means any updateScope or second endScope that takes the
            // lock after this point sees the scope as ended.
            scope = openScopes.remove(scopeId);
            if (scope == null) {
                String rememberedKey = recentlyEnded.get(scopeId);
                if (rememberedKey == null) {
                    return failedStage(new NoSuchElementException("unknown scope: " + scopeId));
                }
                // A different key for an already-ended scope is a conflicting request rather than
                // a retry, so it is refused instead of being given the other key's result.
                if (!rememberedKey.equals(idempotencyKey)) {
                    return failedStage(new IllegalStateException(
                            "scope already ended with a different idempotency key: " + scopeId));
                }
                // Same key, but no result in the outbox: finishScope records it under this lock,
                // so it was lost; this is reported as unknown.
                return failedStage(new NoSuchElementException("unknown scope: " + scopeId));
            }
            // Remembering the key lets a later endScope with the same key count as a retry rather
            // than a conflict.
            recentlyEnded.put(scopeId, idempotencyKey);
            // The scope has ended, so any coverage snapshot still parked for retry is
            // superseded by the finalize command.
            pendingCoverage.remove(scopeId);
            // The outbox record is written while the lock is held, so a retry with the same key
            // that waits on the lock finds it on its re-check.
            result = finishScope(scope, request, idempotencyKey);
        }
        try {
            // Runs outside the lock, so a slow rotation request does not hold up other scope
            // operations. A failure here is only reported, because the scope has already ended and
            // its finalize is queued.
            rotationRequester.run();
        } catch (RuntimeException e) {
            errorSink.accept("ReplayCore could not request end-scope archive rotation: " + e.getMessage());
        }
        return result;
    }

    /**
     * Seals the current archive segment for every open scope and installs the new
     * archive.
     *
     * @param previousArchiveId      archive that was current when rotation happened
     * @param previousArchiveEndTick local tick where the previous archive stopped
     *                               advancing
     * @param newArchiveId           newly opened archive
     */
    public void archiveRotated(String previousArchiveId, long previousArchiveEndTick, String newArchiveId) {
        // Only scopes still tracking previousArchiveId are changed. Each one seals a segment from
        // its segmentStartTick to previousArchiveEndTick, restarts at tick 0 of the new archive,
        // tells its buffer the new archive and the old end tick, and registers coverage again.
        // Example: a scope that started at tick 300 of A, with A ending at 1,200, gets segment
        // A[300,1200] and continues in B from 0.
        if (previousArchiveId == null) {
            throw new IllegalArgumentException("previousArchiveId must not be null");
        }
        if (newArchiveId == null) {
            throw new IllegalArgumentException("newArchiveId must not be null");
        }
        if (previousArchiveEndTick < 0L) {
            throw new IllegalArgumentException("previousArchiveEndLocalTick must not be negative");
        }
        synchronized (lock) {
            // Read once before the loop, so every rotated scope records the same first tick for
            // the new archive.
            final Long nowFirstTick = tickSource.getSegmentFirstTick();
            for (ScopeRecord scope : openScopes.values()) {
                if (previousArchiveId.equals(scope.archiveId)) {
                    Long previousFirstTick = scope.segmentFirstTick;
                    scope.segments.add(new ScopeSegment(previousArchiveId,
                            scope.segmentStartTick, previousArchiveEndTick, previousFirstTick));
                    scope.archiveId = newArchiveId;
                    // New segments start at tick 0 of the new archive, the same zero start that
                    // recordFinalizeArchive uses for an unannounced archive.
                    scope.segmentStartTick = 0L;
                    scope.segmentFirstTick = nowFirstTick;
                    // Events buffered against the closed archive now have a known window
                    // ceiling.
                    final ScopeEventBuffer buffer = scopeBuffers.get(scope.scopeId);
                    if (buffer != null) {
                        // The segment count is the index of the now-open segment. After a first
                        // rotation, sealed segment 0 covers the old archive, and events tagged
                        // afterwards carry index 1.
                        buffer.archiveRotated(newArchiveId, scope.segments.size(), previousArchiveEndTick);
                    }
                    // Re-register the scope so the manifest includes the sealed segment.
                    registerCoverage(toManifest(scope));
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * <p>
     * Reports whether a scope-event transport was wired.
     */
    @Override
    public boolean supportsScopeEvents() {
        return scopeEventTransport != null;
    }

    /**
     * Records a bookmark event for a scope at the current tick.
     *
     * <p>
     * Markers and clips share one per-scope buffer bounded by
     * {@code maxPendingEventsPerScope}.
     */
    @Override
    public CompletionStage<Void> tagScopeEvent(String scopeId, IntegrationBookmark bookmark) {
        // Checks run without the lock, in order: transport present, buffer present, scope not
        // ended, archive unchanged. Only then is the marker stamped with the snapshot's
        // collection, archive and segment index and offered to the bounded buffer.
        Objects.requireNonNull(scopeId, "scopeId must not be null");
        Objects.requireNonNull(bookmark, "bookmark must not be null");
        if (scopeEventTransport == null) {
            return failedStage(new UnsupportedOperationException(
                    "this ReplayCore build has no scope-event transport wired; "
                            + "check ReplayCoreMatchApi#supportsScopeEvents() once at startup"));
        }
        // Buffers are removed once an ended scope has drained, so an old scope id can land here as
        // unknown rather than ended.
        ScopeEventBuffer buffer = scopeBuffers.get(scopeId);
        if (buffer == null) {
            eventsRejectedScope.incrementAndGet();
            return failedStage(new NoSuchElementException("unknown scope: " + scopeId));
        }
        ScopeEventBuffer.ScopeSnapshot snapshot = buffer.snapshot();
        if (snapshot.isEnded()) {
            eventsRejectedScope.incrementAndGet();
            return failedStage(new IllegalStateException("scope already ended: " + scopeId));
        }
        // Refused without stamping, because the snapshot still names the old archive, and the
        // marker's archive and segment index would point at the wrong recording.
        if (hasArchiveMismatch(snapshot)) {
            return failedStage(new IllegalStateException(
                    "ReplayCore observed a rotation this scope was never notified of; "
                            + "the event was refused rather than stamped against the wrong archive"));
        }
        // A marker carries only the current tick, and its id gets a fresh UUID suffix, so two tags
        // in the same tick still get different ids.
        long now = tickSource.getCurrentTick();
        return enqueueScopeEvent(buffer, ScopeEventEntry.newMarker(
                snapshot.getCollectionId(), snapshot.getArchiveId(), snapshot.getSegmentIndex(),
                withUuidSuffix(scopeId), bookmark, now));
    }

    /**
     * Records a clip for a scope over a tick window around the current tick.
     */
    @Override
    public CompletionStage<Void> recordScopeClip(String scopeId, ScopeClipRequest request) {
        // Uses the same gate checks as tagScopeEvent; the clip window is then derived from the
        // current tick and the request's pre-roll and post-roll.
        Objects.requireNonNull(scopeId, "scopeId must not be null");
        Objects.requireNonNull(request, "request must not be null");
        if (scopeEventTransport == null) {
            return failedStage(new UnsupportedOperationException(
                    "this ReplayCore build has no scope-event transport wired; "
                            + "check ReplayCoreMatchApi#supportsScopeEvents() once at startup"));
        }
        ScopeEventBuffer buffer = scopeBuffers.get(scopeId);
        if (buffer == null) {
            eventsRejectedScope.incrementAndGet();
            return failedStage(new NoSuchElementException("unknown scope: " + scopeId));
        }
        ScopeEventBuffer.ScopeSnapshot snapshot = buffer.snapshot();
        if (snapshot.isEnded()) {
            eventsRejectedScope.incrementAndGet();
            return failedStage(new IllegalStateException("scope already ended: " + scopeId));
        }
        if (hasArchiveMismatch(snapshot)) {
            return failedStage(new IllegalStateException(
                    "ReplayCore observed a rotation this scope was never notified of; "
                            + "the clip was refused rather than stamped against the wrong archive"));
        }
        long now = tickSource.getCurrentTick();
        // The window starts no earlier than the scope's segment start.
        long from = Math.max(snapshot.getStartTick(), now - request.preRollTicks());
        // Example: at tick 1,000 with pre-roll 200, post-roll 100 and a snapshot start of 900, the
        // window is max(900, 800) = 900 to 1,100. The end may lie in the future; flushOnClose
        // applies a known archive end tick as a ceiling.
        long to = now + request.postRollTicks();
        // A caller-supplied id is passed through unchanged; only a null id is replaced with a
        // generated scope-prefixed one.
        String clientEventId = request.clientEventId() == null
                ? withUuidSuffix(scopeId)
                : request.clientEventId();
        return enqueueScopeEvent(buffer, ScopeEventEntry.newClip(
                snapshot.getCollectionId(), snapshot.getArchiveId(), snapshot.getSegmentIndex(),
                clientEventId, request.eventKind(), from, to, request.relationships()));
    }

    /**
     * Returns open scopes. Used by tests and diagnostics.
     */
    public int openScopeCount() {
        // Taken under the lock because openScopes is a plain HashMap.
        synchronized (lock) {
            return openScopes.size();
        }
    }

    /**
     * Returns scope opens rejected by the concurrent-scope limit. Diagnostics only.
     */
    public long scopeLimitRejections() {
        return scopeLimitRejections.get();
    }

    /**
     * Returns opens refused because no archive was recording. Diagnostics only.
     */
    public long scopeBeginFailures() {
        return scopeBeginFailures.get();
    }

    /**
     * Returns participants discarded by the participant cap. Diagnostics only.
     */
    public long participantsDropped() {
        return participantsDropped.get();
    }

    /**
     * Returns teams discarded by the team cap. Diagnostics only.
     */
    public long teamsDropped() {
        return teamsDropped.get();
    }

    /**
     * Returns metadata entries discarded by the metadata cap. Diagnostics only.
     */
    public long metadataDropped() {
        return metadataDropped.get();
    }

    /**
     * Returns finalize submissions rejected by the bounded queue. Diagnostics only.
     */
    public long finalizeRejected() {
        return finalizeRejected.get();
    }

    /**
     * Returns finalize attempts that failed and were scheduled for automatic retry.
     */
    public long finalizeRetries() {
        return finalizeRetries.get();
    }

    /**
     * Returns archive-association mismatches.
     */
    public long archiveMismatches() {
        return archiveMismatches.get();
    }

    /**
     * Returns coverage registrations rejected by a saturated registration backlog.
     */
    public long coverageRejected() {
        return coverageRejected.get();
    }

    /**
     * Returns coverage delivery attempts retried after a retryable cloud failure.
     */
    public long coverageRetries() {
        return coverageRetries.get();
    }

    /**
     * Returns coverage snapshots that were dead-lettered.
     */
    public long coverageDeadLettered() {
        return coverageDeadLettered.get();
    }

    /**
     * Returns finalize commands dead-lettered after the retry budget was exhausted.
     */
    public long finalizeDeadLettered() {
        return finalizeDeadLettered.get();
    }

    /**
     * Returns how many scope snapshots are parked because the cloud has not yet
     * confirmed them. Zero means coverage has caught up.
     */
    public int pendingCoverageCount() {
        // Counts scopes, not attempts: a scope rotated twice while the cloud is unreachable still
        // counts once, since each rotation replaces its parked snapshot.
        return pendingCoverage.size();
    }

    /**
     * Returns events accepted onto a scope buffer.
     */
    public long eventsAccepted() {
        return eventsAccepted.get();
    }

    /**
     * Returns events refused by a scope at its undelivered-event bound.
     */
    public long eventsRejectedFull() {
        return eventsRejectedFull.get();
    }

    /**
     * Returns events refused because their scope was unknown or already ended.
     */
    public long eventsRejectedScope() {
        return eventsRejectedScope.get();
    }

    /**
     * Returns events the cloud accepted.
     */
    public long eventsDelivered() {
        return eventsDelivered.get();
    }

    /**
     * Returns events dead-lettered after the retry budget, a definitive cloud
     * refusal, or because their scope never received a collection id.
     */
    public long eventsDeadLettered() {
        return eventsDeadLettered.get();
    }

    /**
     * Returns events requeued for another delivery attempt.
     */
    public long deliveryRetries() {
        return deliveryRetries.get();
    }

    /**
     * Returns events expired by the flush sweep.
     */
    public long eventsExpired() {
        return eventsExpired.get();
    }

    /**
     * Returns events dropped because their archive's end tick was no longer known.
     */
    public long eventsDroppedStale() {
        return eventsDroppedStale.get();
    }

    /**
     * Returns batches the delivery backlog refused. Their events are requeued rather
     * than lost.
     */
    public long eventsRejectedExecutor() {
        return eventsRejectedExecutor.get();
    }

    /**
     * Returns how many per-scope buffers are currently held.
     *
     * <p>
     * Buffers are released once their scope has ended and drained.
     */
    public int scopeBufferCount() {
        // Unlike openScopeCount, this includes ended scopes whose events are still waiting or in
        // flight.
        return scopeBuffers.size();
    }

    /**
     * Returns event and clip submissions refused because the host rotated archives
     * without notifying the scope.
     */
    public long archiveMismatchEvents() {
        return archiveMismatchEvents.get();
    }

    /**
     * Stops the retry and flush schedulers, drains buffered scope events through the
     * delivery workers with a bounded wait, and shuts down the coverage and finalize
     * workers.
     */
    @Override
    public void close() {
        // Both timers stop first, so no sweep or flush races the final drain. The drain is handed
        // to the event workers, which get up to 5,000 ms before being interrupted. Only then are
        // the coverage and finalize workers stopped; shutdownNow discards registrations still
        // waiting in that backlog.
        if (retrySweepScheduler != null) {
            retrySweepScheduler.shutdownNow();
        }
        if (eventFlushScheduler != null) {
            // Stop the periodic trigger only; buffered events are drained below.
            eventFlushScheduler.shutdownNow();
        }
        if (eventExecutor != null) {
            try {
                // flushOnClose only dispatches; shutdown() then lets the queued batches run to
                // completion while refusing new ones.
                flushOnClose();
                eventExecutor.shutdown();
                if (!eventExecutor.awaitTermination(SHUTDOWN_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
                    eventExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller after forcing the workers down.
                Thread.currentThread().interrupt();
                eventExecutor.shutdownNow();
            } catch (RuntimeException e) {
                errorSink.accept("ReplayCore could not drain pending scope events at shutdown: " + e.getMessage());
                eventExecutor.shutdownNow();
            }
        }
        registrationExecutor.shutdownNow();
        finalizeQueue.close();
    }

    private Optional<ReplayScope> findScope(String idempotencyKey) {
        // Only a SUCCEEDED entry with a payload counts. A payload that fails to decode yields
        // empty, and beginScope then opens a fresh scope under the same key.
        Optional<OutboxEntry> entry = outbox.find(idempotencyKey);
        if (entry.isPresent()
                && entry.get().getStatus() == OutboxStatus.SUCCEEDED
                && entry.get().getResultPayload() != null) {
            return Optional.ofNullable(decodeScope(entry.get().getResultPayload()));
        }
        return Optional.empty();
    }

    private Optional<FinalizeResult> findFinalizeResult(String idempotencyKey) {
        // Any status counts, PENDING included, so a repeat endScope gets whatever the outbox last
        // recorded: QUEUED from finishScope, a retry snapshot, or the final READY or FAILED
        // result. decodeResult unwraps the 3| pending form. A beginScope payload has 6 fields and
        // decodes to null here.
        Optional<OutboxEntry> entry = outbox.find(idempotencyKey);
        if (entry.isPresent() && entry.get().getResultPayload() != null) {
            return Optional.ofNullable(decodeResult(entry.get().getOperationId(), entry.get().getResultPayload()));
        }
        return Optional.empty();
    }

    private CompletionStage<FinalizeResult> finishScope(final ScopeRecord scope, EndScopeRequest request,
            String idempotencyKey) {
        // Called by endScope with lock already held; the nested synchronized block is reentrant.
        // It seals the last segment and merges end-time participants, teams and metadata, then
        // builds an immutable command, writes it durably as PENDING and schedules it.
        long scopeEndTick;
        synchronized (lock) {
            String archiveId = tickSource.getArchiveId();
            long segmentEndTick = tickSource.getEndTick();
            scopeEndTick = tickSource.getStartTick();
            // Give the buffer the window ceiling of the still-open segment before the
            // segment is sealed below.
            final ScopeEventBuffer buffer = scopeBuffers.get(scope.scopeId);
            if (buffer != null) {
                // If the scope still tracks the current archive, its events are capped at that
                // archive's end tick. After a rotation the scope was not told about, only its
                // segment start is known, so that value is used as the ceiling.
                buffer.endTickFor(scope.archiveId.equals(archiveId)
                        ? segmentEndTick : scope.segmentStartTick);
            }
            // Sealing comes before the end-time merges, but all of it happens under the lock, so
            // the command built next sees the final state.
            recordFinalizeArchive(scope, archiveId, segmentEndTick);
            // The same caps apply as in updateScope, so end-time participants beyond
            // maxParticipants are dropped and counted.
            addParticipants(scope.participants, request.participants());
            addTeams(scope.teams, request.teams());
            addMetadata(scope.metadata, request.metadata());
        }

        // A new operation id for each end call. The outbox ties it to the idempotency key, and
        // every later record for this job reuses it.
        String operationId = "op-" + UUID.randomUUID();
        // Built after the block above. Nothing else can modify the record once it has left openScopes.
        // Participants, teams, metadata and segments are copied into new collections.
        ScopeFinalizeCommand command = new ScopeFinalizeCommand(
                idempotencyKey,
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
                new ArrayList<ScopeSegment>(scope.segments),
                scope.startTick,
                scopeEndTick,
                scope.integrationKey,
                scope.externalRecordingId);
        // QUEUED and retryable is what the caller sees until a finalize worker records an outcome.
        final FinalizeResult queued = FinalizeResult.builder(operationId, scope.collectionId)
                .processingState(ProcessingState.QUEUED)
                .retryable(true)
                .localCollectionId(scope.collectionId)
                .integrationKey(scope.integrationKey)
                .externalRecordingId(scope.externalRecordingId)
                .build();
        // The pending payload embeds both this QUEUED result and the encoded command with its
        // attempt count, so a restart can rebuild the job without the ScopeRecord.
        ScopeFinalizeJob job = new ScopeFinalizeJob(scope.scopeId, idempotencyKey, operationId, command);
        // Durably record the command before exposing QUEUED.
        outbox.record(idempotencyKey, operationId, OutboxStatus.PENDING, encodePending(queued, job), null);
        // Registered before scheduling, so that if the queue refuses the job, the retry sweep
        // still finds it.
        pendingFinalizes.put(scope.scopeId, job);
        scheduleFinalize(job);
        return CompletableFuture.completedFuture(queued);
    }

    /**
     * Copies the scope's current state for coverage registration, including the still-open
     * segment's archive and ticks. The manifest id is derived from the collection id, so every
     * registration for one scope carries the same id: collection-abc gives
     * scope-create-collection-abc.
     */
    private static ReplayManifest toManifest(ScopeRecord scope) {
        return new ReplayManifest(
                "scope-create-" + scope.collectionId,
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
                scope.integrationKey,
                scope.externalRecordingId);
    }

    private void registerCoverage(ReplayManifest manifest) {
        // Each new snapshot starts at attempt 0 and replaces whatever was parked for the scope, so
        // a rotation gives the scope a fresh retry budget. If a delivery for the scope is already
        // in flight, submitCoverage returns at once and the new snapshot waits for the next sweep.
        CoverageAttempt attempt = new CoverageAttempt(manifest, 0);
        pendingCoverage.put(manifest.getScopeId(), attempt);
        submitCoverage(attempt);
    }

    /**
     * Moves an attempt's delivery onto the bounded registration executor.
     *
     * <p>
     * A rejected submission is counted, but not lost: the attempt is already
     * parked, so the retry sweep delivers it.
     */
    private void submitCoverage(final CoverageAttempt attempt) {
        final String scopeId = attempt.manifest.getScopeId();
        // At most one coverage delivery runs per scope at a time.
        if (!coverageInFlight.add(scopeId)) {
            return;
        }
        try {
            registrationExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        runCoverageRegistration(attempt);
                    } finally {
                        // Cleared in finally, so an exception from the error sink still frees the
                        // scope for the next sweep.
                        coverageInFlight.remove(scopeId);
                    }
                }
            });
        } catch (RejectedExecutionException rejected) {
            // The in-flight mark is undone on rejection; otherwise every later sweep would skip
            // the scope.
            coverageInFlight.remove(scopeId);
            coverageRejected.incrementAndGet();
        }
    }

    private void runCoverageRegistration(CoverageAttempt attempt) {
        // On success the returned cloud collection id is bound and the snapshot unparked. A
        // CoverageRegistrationException dead-letters at once, and any other Throwable counts an
        // attempt and leaves the snapshot for the sweep. Example with the default budget of 576: a
        // failure when attempt is 575 gives next = 576, which dead-letters.
        ReplayManifest manifest = attempt.manifest;
        try {
            bindCollectionId(manifest.getScopeId(), coverageRegistrar.registerCoverage(manifest));
            // Drop the snapshot only if it is still the one this attempt delivered.
            pendingCoverage.remove(manifest.getScopeId(), attempt);
        } catch (CoverageRegistrationException permanent) {
            // Permanent cloud refusals are not retried.
            deadLetterCoverage(manifest, attempt, permanent);
        } catch (Throwable retryable) {
            int next = attempt.attempt + 1;
            if (next >= maxDeliveryAttempts) {
                deadLetterCoverage(manifest, attempt, retryable);
                return;
            }
            coverageRetries.incrementAndGet();
            // If the scope was rotated or ended meanwhile, the replace fails and the newer
            // snapshot, or nothing, stays parked; this attempt's count is then dropped with it.
            CoverageAttempt retry = new CoverageAttempt(manifest, next);
            // Replace only if the scope is still parked with this exact snapshot.
            pendingCoverage.replace(manifest.getScopeId(), attempt, retry);
            errorSink.accept("ReplayCore could not register coverage for scope "
                    + manifest.getScopeId() + " with the cloud (" + describe(retryable)
                    + "); attempt " + next + "/" + maxDeliveryAttempts
                    + ", stays spooled and is retried on the next periodic sweep, so the match"
                    + " is never left silently uncovered.");
        }
    }

    private void deadLetterCoverage(ReplayManifest manifest, CoverageAttempt attempt, Throwable cause) {
        // attempt.attempt + 1 is the number of tries made, so a permanent refusal on the first try
        // reports 1. The conditional remove leaves any newer snapshot parked.
        coverageDeadLettered.incrementAndGet();
        pendingCoverage.remove(manifest.getScopeId(), attempt);
        errorSink.accept("ReplayCore has given up registering coverage for scope "
                + manifest.getScopeId() + " with the cloud after " + (attempt.attempt + 1)
                + " attempt(s) (" + describe(cause) + "); this snapshot is now"
                + " DEAD-LETTERED and will not be retried again. A later rotation or endScope"
                + " for this same scope still gets its own fresh attempt.");
    }

    /**
     * Re-delivers parked coverage snapshots.
     */
    private void retryCoverageSweep() {
        try {
            // Iterates the concurrent map's weakly consistent view, so snapshots added or removed
            // during the sweep may or may not be seen; submitCoverage skips scopes already in
            // flight.
            for (CoverageAttempt attempt : pendingCoverage.values()) {
                submitCoverage(attempt);
            }
        } catch (RuntimeException e) {
            errorSink.accept("ReplayCore scope coverage retry sweep failed: " + e.getMessage());
        }
    }

    /**
     * Binds the cloud's collection id to a scope's event buffer.
     *
     * <p>
     * A blank id is ignored; a second, different id is reported and not bound.
     */
    private void bindCollectionId(String scopeId, String cloudCollectionId) {
        // Called from both coverage and finalize workers, so either path can supply the id and the
        // first non-blank one is bound. A later identical id returns silently, while a different
        // one is reported.
        if (cloudCollectionId == null || cloudCollectionId.trim().isEmpty()) {
            return;
        }
        final ScopeEventBuffer buffer = scopeBuffers.get(scopeId);
        // No buffer means no transport was wired or the scope's buffer was already released, so
        // there is nothing to bind.
        if (buffer == null) {
            return;
        }
        if (buffer.bindCollectionId(cloudCollectionId)) {
            return;
        }
        String existing = buffer.snapshot().getCloudCollectionId();
        if (existing != null && !existing.equals(cloudCollectionId)) {
            errorSink.accept("ReplayCore was given a second, different cloud collection id for scope "
                    + scopeId + " (kept " + existing + ", ignored " + cloudCollectionId
                    + "). One scope must map to exactly one collection; this suggests the cloud"
                    + " minted a duplicate rather than converging on the scope's idempotency key.");
        }
    }

    /**
     * Drops events that can no longer reach any collection because the scope's
     * collection id never arrived.
     */
    private void discardUnassignedEvents(String scopeId, String reason) {
        // Does nothing once a cloud id is bound, because those events can still be delivered.
        // Otherwise it calls releaseDelivery once for each taken event, as deliverBatch and
        // requeueBatch do for each entry they held.
        ScopeEventBuffer buffer = scopeBuffers.get(scopeId);
        if (buffer == null || buffer.snapshot().getCloudCollectionId() != null) {
            return;
        }
        List<ScopeEventEntry> drained = buffer.pendingEvents();
        for (int discarded = 0; discarded < drained.size(); discarded++) {
            buffer.releaseDelivery();
        }
        // The two-argument remove drops the mapping only if this exact buffer instance is still
        // registered for the scope.
        if (buffer.isIdle()) {
            scopeBuffers.remove(scopeId, buffer);
        }
        if (drained.isEmpty()) {
            return;
        }
        eventsDeadLettered.addAndGet(drained.size());
        errorSink.accept("ReplayCore is discarding " + drained.size() + " scope event(s) for scope "
                + scopeId + ": the cloud never assigned this scope's collection an id (" + reason
                + "), so those events have no collection to be written to. They are DEAD-LETTERED"
                + " rather than held forever.");
    }

    /**
     * Creates a scope's event buffer, or refreshes the snapshot of an existing one
     * without discarding its queued events.
     */
    private void ensureScopeBuffer(ScopeRecord scope,
            ScopeEventBuffer.ScopeSnapshot snapshot) {
        // Without a transport no buffers exist, which is why the event methods check the transport
        // first. The get-then-put is not atomic by itself; its only caller, beginScope, holds
        // lock.
        if (scopeEventTransport == null) {
            return;
        }
        ScopeEventBuffer existing = scopeBuffers.get(scope.scopeId);
        if (existing == null) {
            scopeBuffers.put(scope.scopeId,
                    new ScopeEventBuffer(scope.scopeId, snapshot, maxPendingEventsPerScope));
        } else {
            existing.updateSnapshot(snapshot);
        }
    }

    /**
     * Returns whether the host rotated archives without this scope recording it.
     */
    private boolean hasArchiveMismatch(ScopeEventBuffer.ScopeSnapshot snapshot) {
        // A null or blank current archive does not count as a mismatch, so events are still
        // accepted while no archive id is reported. Each refusal increments both mismatch
        // counters.
        String current = tickSource.getArchiveId();
        if (current == null || current.trim().isEmpty() || current.equals(snapshot.getArchiveId())) {
            return false;
        }
        archiveMismatches.incrementAndGet();
        archiveMismatchEvents.incrementAndGet();
        return true;
    }

    /**
     * Generates a unique {@code clientEventId} for an event that did not supply one.
     */
    private static String withUuidSuffix(String scopeId) {
        // Example: scope-1 gives scope-1: followed by a random UUID.
        return scopeId + ":" + UUID.randomUUID();
    }

    /**
     * Offers an already-built entry to its scope's buffer, enforcing the shared
     * capacity and keeping the backpressure accounting in one place.
     */
    private CompletionStage<Void> enqueueScopeEvent(ScopeEventBuffer buffer,
            ScopeEventEntry entry) {
        // false means the buffer already holds maxPendingEventsPerScope entries, markers and clips
        // together. The caller's stage then fails with BoundedLimitException rather than blocking.
        if (!buffer.offer(entry)) {
            eventsRejectedFull.incrementAndGet();
            return failedStage(new BoundedLimitException(
                    "ReplayCore is holding its bounded limit of " + maxPendingEventsPerScope
                            + " undelivered events for scope " + buffer.getScopeId()
                            + "; this event was not accepted"));
        }
        eventsAccepted.incrementAndGet();
        return CompletableFuture.<Void>completedFuture(null);
    }

    /**
     * One periodic pass: drain each scope that is due, count expired and stale
     * events, and hand everything off to the bounded delivery executor in batches.
     */
    private void flushScopeEvents() {
        // Each buffer gives back its due events while expired and stale ones are counted. Due
        // events from all scopes are packed into shared batches, so one batch can mix scopes, and
        // stagedBuffers stays index-aligned with stagedEntries for per-entry reconciliation.
        // Example: 150 due events with batch size 64 go out as 64, 64 and a trailing 22.
        try {
            long now = tickSource.getCurrentTick();
            List<ScopeEventEntry> stagedEntries = new ArrayList<ScopeEventEntry>();
            List<ScopeEventBuffer> stagedBuffers = new ArrayList<ScopeEventBuffer>();
            for (final ScopeEventBuffer buffer : scopeBuffers.values()) {
                List<ScopeEventEntry> dropped = new ArrayList<ScopeEventEntry>();
                AtomicInteger expired = new AtomicInteger();
                // drainExpired fills dropped and expired as side outputs and returns the events
                // ready to send.
                List<ScopeEventEntry> due = buffer.drainExpired(now, dropped, expired);
                eventsExpired.addAndGet(expired.get());
                if (!dropped.isEmpty()) {
                    eventsDroppedStale.addAndGet(dropped.size());
                    errorSink.accept("ReplayCore dropped " + dropped.size()
                            + " scope event(s) for scope " + buffer.getScopeId()
                            + ": they belong to an archive this scope no longer holds an end tick"
                            + " for, so their window could only have been guessed. A guessed window"
                            + " plays back as confident, wrong footage, so they are discarded instead.");
                }
                for (ScopeEventEntry entry : due) {
                    stagedEntries.add(entry);
                    stagedBuffers.add(buffer);
                    if (stagedEntries.size() >= scopeEventBatchSize) {
                        dispatchBatch(stagedEntries, stagedBuffers);
                        // Fresh lists after each dispatch, because the dispatched lists now belong
                        // to the delivery task.
                        stagedEntries = new ArrayList<ScopeEventEntry>();
                        stagedBuffers = new ArrayList<ScopeEventBuffer>();
                    }
                }
                // Release a buffer whose scope has ended and which has fully drained.
                if (buffer.snapshot().isEnded() && buffer.isIdle()) {
                    scopeBuffers.remove(buffer.getScopeId(), buffer);
                }
            }
            // Dispatches the final partial batch, if any.
            if (!stagedEntries.isEmpty()) {
                dispatchBatch(stagedEntries, stagedBuffers);
            }
        } catch (RuntimeException e) {
            errorSink.accept("ReplayCore scope event flush sweep failed: " + e.getMessage());
        }
    }

    /**
     * Hands one batch to the delivery executor without ever blocking the timer.
     *
     * <p>
     * A rejected batch is requeued on its buffers.
     */
    private void dispatchBatch(final List<ScopeEventEntry> entries,
            final List<ScopeEventBuffer> buffers) {
        // A null executor means no transport was wired, and the batch is left undispatched.
        final ThreadPoolExecutor executor = eventExecutor;
        if (executor == null) {
            return;
        }
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    deliverBatch(entries, buffers);
                }
            });
        } catch (RejectedExecutionException rejected) {
            // The executor refused the batch because its queue was full or it was shut down.
            // requeueBatch bumps each revision, so repeated refusals also use up the attempt
            // budget.
            eventsRejectedExecutor.incrementAndGet();
            requeueBatch(entries, buffers);
        }
    }

    /**
     * Submits one batch to the transport and reconciles the outcome item by item.
     *
     * <p>
     * A batch whose outcome list does not line up with the entries is requeued
     * rather than guessed at.
     */
    private void deliverBatch(List<ScopeEventEntry> entries, List<ScopeEventBuffer> buffers) {
        // Runs on an event worker. A thrown failure, or an outcome list of the wrong length,
        // requeues the whole batch; otherwise outcome i applies to entry i and buffer i.
        EventBatchProcessor.BatchResult result;
        try {
            result = scopeEventTransport.process(Collections.unmodifiableList(entries));
        } catch (Throwable thrown) {
            errorSink.accept("ReplayCore could not deliver a batch of " + entries.size()
                    + " scope event(s) (" + describe(thrown)
                    + "); the batch stays queued and is retried on the next sweep.");
            requeueBatch(entries, buffers);
            return;
        }
        // Example: 64 entries with 63 outcomes cannot be matched one to one, so all 64 are retried
        // instead.
        if (result == null || result.getOutcomeCount() != entries.size()) {
            Object got = result == null ? "none" : Integer.valueOf(result.getOutcomeCount());
            errorSink.accept("ReplayCore received an unusable scope event delivery result"
                    + " (expected " + entries.size() + " outcome(s), got " + got
                    + "); the batch stays queued and is retried on the next sweep.");
            requeueBatch(entries, buffers);
            return;
        }
        List<EventBatchProcessor.ProcessingOutcome> outcomes = result.getOutcomes();
        for (int i = 0; i < entries.size(); i++) {
            ScopeEventEntry entry = entries.get(i);
            ScopeEventBuffer buffer = buffers.get(i);
            EventBatchProcessor.ProcessingOutcome outcome = outcomes.get(i);
            try {
                if (outcome == EventBatchProcessor.ProcessingOutcome.ACCEPTED) {
                    eventsDelivered.incrementAndGet();
                } else if (outcome == EventBatchProcessor.ProcessingOutcome.REJECTED_PERMANENT) {
                    // A definitive refusal is not retried.
                    eventsDeadLettered.incrementAndGet();
                    errorSink.accept("ReplayCore's cloud refused scope event "
                            + entry.getClientEventId()
                            + " definitively; it is dead-lettered rather than retried, so it"
                            + " cannot block the events queued behind it.");
                } else {
                    // Retryable: bump the revision so the attempt budget is enforced.
                    ScopeEventEntry bumped = entry.withNextRevision();
                    // The revision serves as the attempt count: with a budget of 576, an entry
                    // whose bumped revision reaches 576 is dead-lettered instead of requeued.
                    if (bumped.getRevision() >= maxDeliveryAttempts) {
                        eventsDeadLettered.incrementAndGet();
                        errorSink.accept("ReplayCore has given up delivering scope event "
                                + entry.getClientEventId() + " after " + bumped.getRevision()
                                + " attempt(s); it is now DEAD-LETTERED rather than retried forever.");
                    } else {
                        deliveryRetries.incrementAndGet();
                        buffer.requeue(bumped);
                    }
                }
            } finally {
                // This in-flight entry now has a recorded fate.
                buffer.releaseDelivery();
            }
        }
    }

    /**
     * Returns a batch to its buffers after a failed hand-off or transport failure,
     * bumping each entry's revision; entries past the attempt budget are
     * dead-lettered.
     */
    private void requeueBatch(List<ScopeEventEntry> entries, List<ScopeEventBuffer> buffers) {
        // Dead-lettered entries here are counted but not reported one by one. releaseDelivery runs
        // in finally for every entry, requeued or not, so in-flight accounting stays balanced even
        // if requeue throws.
        for (int i = 0; i < entries.size(); i++) {
            ScopeEventBuffer buffer = buffers.get(i);
            try {
                ScopeEventEntry requeued = entries.get(i).withNextRevision();
                if (requeued.getRevision() >= maxDeliveryAttempts) {
                    eventsDeadLettered.incrementAndGet();
                    continue;
                }
                deliveryRetries.incrementAndGet();
                buffer.requeue(requeued);
            } finally {
                buffer.releaseDelivery();
            }
        }
    }

    /**
     * Drains every scope buffer as a final best-effort delivery at shutdown,
     * through the same batch size and bounded executor the periodic sweep uses.
     */
    private void flushOnClose() {
        // Unlike the periodic pass, this takes buffer.pendingEvents() rather than only due events.
        // It stamps the bound cloud collection id and any known archive end tick, and dispatches
        // in batch-size slices; the executor shutdown in close then waits for them.
        if (scopeEventTransport == null || eventExecutor == null) {
            return;
        }
        List<ScopeEventEntry> entries = new ArrayList<ScopeEventEntry>();
        List<ScopeEventBuffer> buffers = new ArrayList<ScopeEventBuffer>();
        for (ScopeEventBuffer buffer : scopeBuffers.values()) {
            ScopeEventBuffer.ScopeSnapshot snapshot = buffer.snapshot();
            String collectionId = snapshot.getCloudCollectionId();
            if (collectionId == null) {
                // Events without a collection id cannot be delivered.
                discardUnassignedEvents(buffer.getScopeId(), "ReplayCore is shutting down "
                        + "and the id had still not arrived");
                continue;
            }
            for (ScopeEventEntry queued : buffer.pendingEvents()) {
                // Apply an already-known archive end tick as the window ceiling.
                Long ceiling = snapshot.endTickFor(queued.getArchiveId());
                // Events whose archive end tick is unknown keep their window unchanged.
                ScopeEventEntry resolved = ceiling == null ? queued : queued.withWindowEnd(ceiling);
                entries.add(resolved.withCollectionId(collectionId));
                buffers.add(buffer);
            }
        }
        if (entries.isEmpty()) {
            return;
        }
        // Example: 130 entries with batch size 64 go out as [0,64), [64,128) and [128,130). Each
        // slice is copied, so the tasks do not share the backing lists.
        for (int i = 0; i < entries.size(); i += scopeEventBatchSize) {
            int end = Math.min(i + scopeEventBatchSize, entries.size());
            dispatchBatch(new ArrayList<ScopeEventEntry>(entries.subList(i, end)),
                    new ArrayList<ScopeEventBuffer>(buffers.subList(i, end)));
        }
    }

    private void scheduleFinalize(ScopeFinalizeJob job) {
        // finalizeInFlight keeps a job that is already queued or running from being submitted
        // again. A refused submission clears the guard and leaves the job in pendingFinalizes for
        // the next sweep.
        if (!finalizeInFlight.add(job.getScopeId())) {
            return;
        }
        if (finalizeQueue.submit(job) != ScopeFinalizeQueue.SubmitResult.ACCEPTED) {
            finalizeInFlight.remove(job.getScopeId());
            finalizeRejected.incrementAndGet();
        }
    }

    private void restorePendingFinalizes() {
        // Only PENDING entries in the 3| wrapper with a matching command are rebuilt, and they
        // keep their stored attempt count. Pending entries without a command are reported and left
        // in the outbox. The first job seen for a scope wins; a second one with the same key is
        // ignored silently, and one with a different key is reported.
        for (OutboxEntry entry : outbox.listPending()) {
            ScopeFinalizeRecovery recovery = recoverPending(entry);
            if (recovery == null) {
                if (entry.getResultPayload() != null
                        && decodeResult(entry.getOperationId(), entry.getResultPayload()) != null) {
                    errorSink.accept("ReplayCore found a legacy pending scope finalize record for operation "
                            + entry.getOperationId() + "; its result remains readable, but this older record does not"
                            + " contain the immutable command needed for automatic restart retry.");
                }
                continue;
            }
            ScopeFinalizeJob prior = pendingFinalizes.putIfAbsent(recovery.job.getScopeId(), recovery.job);
            if (prior != null && !prior.getIdempotencyKey().equals(recovery.job.getIdempotencyKey())) {
                errorSink.accept("ReplayCore skipped a duplicate pending finalize command for scope "
                        + recovery.job.getScopeId() + " because another idempotency key already owns it.");
            }
        }
    }

    private FinalizeResult pendingFinalizeResult(ScopeFinalizeJob job) {
        // Reuses the last result recorded for this key, so a retry keeps the state the outbox
        // already holds. Only if nothing decodes is a fresh QUEUED result built from the command.
        Optional<OutboxEntry> entry = outbox.find(job.getIdempotencyKey());
        if (entry.isPresent() && entry.get().getResultPayload() != null) {
            FinalizeResult result = decodeResult(job.getOperationId(), entry.get().getResultPayload());
            if (result != null) {
                return result;
            }
        }
        return FinalizeResult.builder(job.getOperationId(), job.getCommand().getCollectionId())
                .processingState(ProcessingState.QUEUED)
                .retryable(true)
                .localCollectionId(job.getCommand().getCollectionId())
                .integrationKey(job.getCommand().getExternalArchiveId())
                .externalRecordingId(job.getCommand().getExternalSegmentId())
                .build();
    }

    private void runFinalize(ScopeFinalizeJob job) {
        // Runs on a finalize worker. A failed call counts an attempt and either rewrites the
        // PENDING record with the new count or, at the budget, records FAILED with
        // RETRY_LIMIT_EXCEEDED. A returned outcome is mapped: FAILED and READY are terminal and
        // leave pendingFinalizes, while any other state stays PENDING and the next sweep calls the
        // cloud again.
        try {
            // Wait for the outbox to flush the durable command first.
            if (!outbox.awaitIdle(5_000L)) {
                // Returning here counts no attempt. The job stays in pendingFinalizes, and the
                // finally block frees it for the next sweep.
                errorSink.accept("ReplayCore deferred finalizing scope " + job.getScopeId()
                        + " because its durable command did not flush within "
                        + 5_000L
                        + "ms; it remains spooled for retry.");
                return;
            }
            CloudRegistrar.FinalizeOutcome outcome;
            try {
                outcome = coverageRegistrar.createScope(job.getCommand());
            } catch (Throwable retryable) {
                int attempts = job.recordAttempt();
                // Example: with a budget of 3, a recordAttempt result of 3 dead-letters the job
                // instead of leaving it for another sweep.
                if (attempts >= maxDeliveryAttempts) {
                    finalizeDeadLettered.incrementAndGet();
                    pendingFinalizes.remove(job.getScopeId());
                    FinalizeResult failed = FinalizeResult.builder(
                            job.getOperationId(), job.getCommand().getCollectionId())
                            .processingState(ProcessingState.FAILED)
                            .failureCode("RETRY_LIMIT_EXCEEDED")
                            .retryable(false)
                            .localCollectionId(job.getCommand().getCollectionId())
                            .integrationKey(job.getCommand().getExternalArchiveId())
                            .externalRecordingId(job.getCommand().getExternalSegmentId())
                            .build();
                    outbox.record(job.getIdempotencyKey(), job.getOperationId(), OutboxStatus.FAILED,
                            encodeResult(failed), "RETRY_LIMIT_EXCEEDED");
                    errorSink.accept("ReplayCore has given up finalizing scope " + job.getScopeId()
                            + " with the cloud after " + attempts + " attempts (" + describe(retryable)
                            + "); this scope is now DEAD-LETTERED as FAILED rather than left silently "
                            + "pending forever.");
                    // Its id will never arrive either, so its queued events are stranded too.
                    discardUnassignedEvents(job.getScopeId(), "the finalize call was dead-lettered");
                    onFinalizeFailed.accept(toOperationResult(failed));
                    return;
                }
                finalizeRetries.incrementAndGet();
                FinalizeResult pending = pendingFinalizeResult(job);
                // The attempt count is rewritten into the outbox on every failure, so a restart
                // resumes the budget instead of starting over.
                outbox.record(job.getIdempotencyKey(), job.getOperationId(), OutboxStatus.PENDING,
                        encodePending(pending, job), null);
                errorSink.accept("ReplayCore could not finalize scope " + job.getScopeId()
                        + " with the cloud (" + describe(retryable) + "); attempt " + attempts
                        + "/" + maxDeliveryAttempts + ", remains spooled and will be retried.");
                return;
            }
            // Bound before anything else, whatever state the outcome reports; bindCollectionId
            // ignores a blank id.
            bindCollectionId(job.getScopeId(), outcome.cloudCollectionId());
            FinalizeResult result = FinalizeResult.builder(
                            job.getOperationId(), job.getCommand().getCollectionId())
                    .assetId(outcome.assetId())
                    .processingState(outcome.state())
                    .failureCode(outcome.failureCode())
                    .retryable(outcome.retryable())
                    .playableAt(outcome.playableAt())
                    .resourceUrl(outcome.resourceUrl())
                    .watchUrl(outcome.watchUrl())
                    .watchTicketEligible(outcome.watchTicketEligible())
                    .localCollectionId(job.getCommand().getCollectionId())
                    .cloudCollectionId(outcome.cloudCollectionId())
                    .integrationKey(job.getCommand().getExternalArchiveId())
                    .externalRecordingId(job.getCommand().getExternalSegmentId())
                    .build();
            // Any state other than FAILED or READY maps to PENDING and is stored in the 3| wrapper
            // with the command, so a restart can run it again.
            OutboxStatus terminalStatus = outcome.state() == ProcessingState.FAILED
                    ? OutboxStatus.FAILED
                    : (outcome.state() == ProcessingState.READY
                            ? OutboxStatus.SUCCEEDED
                            : OutboxStatus.PENDING);
            String storedPayload = terminalStatus == OutboxStatus.PENDING
                    ? encodePending(result, job) : encodeResult(result);
            outbox.record(job.getIdempotencyKey(), job.getOperationId(), terminalStatus,
                    storedPayload, outcome.failureCode());
            if (terminalStatus != OutboxStatus.PENDING) {
                // A terminal outcome ends the retry of this command.
                pendingFinalizes.remove(job.getScopeId());
            }
            if (outcome.state() == ProcessingState.READY) {
                onFinalized.accept(toOperationResult(result));
            } else if (outcome.state() == ProcessingState.FAILED) {
                onFinalizeFailed.accept(toOperationResult(result));
                // Events that never learned a collection id will never have one either.
                discardUnassignedEvents(job.getScopeId(), "the scope finalized as FAILED: "
                        + outcome.failureCode());
            }
        } finally {
            // Cleared on every exit path, including a throwing callback, so the sweep can resubmit
            // the job.
            finalizeInFlight.remove(job.getScopeId());
        }
    }

    private void retryFinalizeSweep() {
        try {
            // scheduleFinalize's finalizeInFlight guard keeps a job from being
            // submitted twice while it is still running or queued.
            for (ScopeFinalizeJob job : pendingFinalizes.values()) {
                scheduleFinalize(job);
            }
        } catch (RuntimeException e) {
            errorSink.accept("ReplayCore scope finalize retry sweep failed: " + e.getMessage());
        }
    }

    /**
     * Closes the scope's last segment in one of three ways. On the same archive it spans
     * [segmentStartTick, max(start, endTick)], so start 500 and end 300 give [500,500] rather than
     * a negative span. A null or blank current archive gives a zero-length segment. A different
     * archive means an unannounced rotation: the old archive gets a zero-length segment and the
     * new one spans 0 to endTick.
     */
    private void recordFinalizeArchive(ScopeRecord scope, String endArchiveId, long endTick) {
        if (scope.archiveId.equals(endArchiveId)) {
            long end = Math.max(scope.segmentStartTick, endTick);
            scope.segments.add(new ScopeSegment(
                    endArchiveId, scope.segmentStartTick, end, scope.segmentFirstTick));
            return;
        }
        if (endArchiveId == null || endArchiveId.trim().isEmpty()) {
            scope.segments.add(new ScopeSegment(
                    scope.archiveId, scope.segmentStartTick, scope.segmentStartTick, scope.segmentFirstTick));
            return;
        }
        archiveMismatches.incrementAndGet();
        errorSink.accept("ReplayCore scope " + scope.scopeId + " observed archive " + endArchiveId
                + " at finalize time but was still tracking " + scope.archiveId
                + " with no onArchiveRotated notification in between; the earliest segment for"
                + " this scope may be incomplete.");
        scope.segments.add(new ScopeSegment(
                scope.archiveId, scope.segmentStartTick, scope.segmentStartTick, scope.segmentFirstTick));
        scope.segments.add(new ScopeSegment(endArchiveId, 0L, endTick));
    }

    /**
     * Existing ids are replaced even at the cap, so updates to known participants never count as
     * drops; new ids are admitted only while the map is below maxParticipants. Example: with a cap
     * of 2 and {A,B} held, A is updated and a new C is dropped.
     */
    private void addParticipants(Map<UUID, ReplayParticipant> target, List<ReplayParticipant> joined) {
        for (ReplayParticipant participant : joined) {
            if (target.containsKey(participant.uuid())
                    || target.size() < maxParticipants) {
                target.put(participant.uuid(), participant);
            } else {
                participantsDropped.incrementAndGet();
            }
        }
    }

    /**
     * Removing frees room, so a later join can take the slot.
     */
    private void removeParticipants(Map<UUID, ReplayParticipant> target, Set<UUID> left) {
        for (UUID uuid : left) {
            target.remove(uuid);
        }
    }

    private void addTeams(Map<String, ReplayTeam> target, List<ReplayTeam> teams) {
        for (ReplayTeam team : teams) {
            if (target.containsKey(team.teamId()) || target.size() < maxTeams) {
                target.put(team.teamId(), team);
            } else {
                teamsDropped.incrementAndGet();
            }
        }
    }

    /**
     * Same admission rule as addParticipants, keyed by metadata key; the LinkedHashMap target
     * keeps insertion order.
     */
    private void addMetadata(Map<String, String> target, Map<String, String> metadata) {
        for (Map.Entry<String, String> entry : metadata.entrySet()) {
            if (target.containsKey(entry.getKey())
                    || target.size() < maxMetadataEntries) {
                target.put(entry.getKey(), entry.getValue());
            } else {
                metadataDropped.incrementAndGet();
            }
        }
    }

    /**
     * Always reports RECORDING, so the payload stored at begin, and decoded on a repeat
     * beginScope, says RECORDING even after the scope has ended.
     */
    private static ReplayScope toReplayScope(ScopeRecord scope) {
        return new ReplayScope(
                scope.scopeId,
                scope.collectionId,
                scope.externalMatchId,
                scope.startTick,
                ProcessingState.RECORDING);
    }

    /**
     * Optional fields become null for the callback; the local and cloud collection ids,
     * integration key and external recording id are not carried over.
     */
    private static ReplayOperationResult toOperationResult(FinalizeResult result) {
        return ReplayOperationResult.builder(result.operationId(), result.collectionId())
                .assetId(result.assetId().orElse(null))
                .processingState(result.processingState())
                .failureCode(result.failureCode().orElse(null))
                .retryable(result.retryable())
                .playableAt(result.playableAt().orElse(null))
                .resourceUrl(result.resourceUrl().orElse(null))
                .watchUrl(result.watchUrl().orElse(null))
                .watchTicketEligible(result.watchTicketEligible())
                .build();
    }

    /**
     * Used instead of throwing, so every API failure reaches the caller through the returned
     * stage.
     */
    private static <T> CompletionStage<T> failedStage(Throwable throwable) {
        CompletableFuture<T> future = new CompletableFuture<T>();
        future.completeExceptionally(throwable);
        return future;
    }

    /**
     * Names a throwable for a diagnostic, keeping the message when there is one.
     */
    private static String describe(Throwable thrown) {
        // Example: an IOException with message timeout gives IOException: timeout; with no
        // message, only the simple class name.
        String message = thrown.getMessage();
        return thrown.getClass().getSimpleName() + (message == null ? "" : ": " + message);
    }

    /**
     * URL-encoding escapes the pipe, so encoded fields never contain the delimiter. null is
     * written as nothing, and decodeComponent maps an empty field back to null.
     */
    private static String encodeComponent(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 must be supported", e);
        }
    }

    private static String decodeComponent(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        try {
            return URLDecoder.decode(encoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 must be supported", e);
        }
    }

    /**
     * Six fields: version, three encoded ids, the start tick and the state name, for example
     * 1|scope-x|collection-y|m1|42|RECORDING. decodeScope requires exactly six fields and version
     * 1.
     */
    private static String encodeScope(ReplayScope scope) {
        StringBuilder sb = new StringBuilder();
        sb.append(SCOPE_FORMAT_VERSION).append('|')
                .append(encodeComponent(scope.scopeId())).append('|')
                .append(encodeComponent(scope.collectionId())).append('|')
                .append(encodeComponent(scope.externalMatchId())).append('|')
                .append(scope.startTick()).append('|')
                .append(scope.state().name());
        return sb.toString();
    }

    /**
     * A wrong field count, parse failure or missing id yields null rather than an exception, and
     * findScope treats null as no stored scope.
     */
    private static ReplayScope decodeScope(String payload) {
        try {
            String[] parts = payload.split(DELIMITER_PATTERN, -1);
            if (parts.length != 6 || !"1".equals(parts[0])) {
                return null;
            }
            String scopeId = decodeComponent(parts[1]);
            String collectionId = decodeComponent(parts[2]);
            String externalMatchId = decodeComponent(parts[3]);
            long startTick = Long.parseLong(parts[4]);
            ProcessingState state = ProcessingState.valueOf(parts[5]);
            if (scopeId == null || collectionId == null || externalMatchId == null) {
                return null;
            }
            return new ReplayScope(scopeId, collectionId, externalMatchId, startTick, state);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A 15-field line tagged 2. decodeResult also accepts a 10-field form tagged 1 that ends after
     * watchTicketEligible.
     */
    private static String encodeResult(FinalizeResult result) {
        StringBuilder sb = new StringBuilder();
        sb.append(SCOPE_FORMAT_VERSION + 1).append('|')
                .append(encodeComponent(result.collectionId())).append('|')
                .append(encodeComponent(result.assetId().orElse(null))).append('|')
                .append(result.processingState().name()).append('|')
                .append(encodeComponent(result.failureCode().orElse(null))).append('|')
                .append(result.retryable() ? "1" : "0").append('|')
                .append(result.playableAt().isPresent()
                        ? String.valueOf(result.playableAt().get().toEpochMilli()) : "").append('|')
                .append(encodeComponent(result.resourceUrl().orElse(null))).append('|')
                .append(encodeComponent(result.watchUrl().orElse(null))).append('|')
                .append(result.watchTicketEligible() ? "1" : "0").append('|')
                .append(encodeComponent(result.localCollectionId())).append('|')
                .append(encodeComponent(result.cloudCollectionId())).append('|')
                .append(encodeComponent(result.integrationKey())).append('|')
                .append(encodeComponent(result.externalRecordingId())).append('|')
                .append(result.state().name());
        return sb.toString();
    }

    /**
     * Wraps the result and the Base64 command in a 4-field line tagged 3. The result's own pipes
     * are escaped, so they cannot split the outer line, and the last field is the attempt count.
     */
    private static String encodePending(FinalizeResult result, ScopeFinalizeJob job) {
        return "3|"
                + encodeComponent(encodeResult(result)) + "|"
                + encodeComponent(encodeCommand(job.getCommand())) + "|"
                + job.getAttempts();
    }

    /**
     * A 3| wrapper is unwrapped and its inner result decoded recursively; otherwise a 15-field
     * line tagged 2 or a 10-field line tagged 1 is parsed. The operation id comes from the caller
     * and is not stored in the payload. Any bad field yields null.
     */
    private static FinalizeResult decodeResult(String operationId, String payload) {
        try {
            String[] parts = payload.split(DELIMITER_PATTERN, -1);
            if (parts.length == 4 && "3".equals(parts[0])) {
                String inner = decodeComponent(parts[1]);
                return inner == null ? null : decodeResult(operationId, inner);
            }
            boolean legacy = parts.length == 10 && "1".equals(parts[0]);
            if (!legacy && (parts.length != 15 || !"2".equals(parts[0]))) {
                return null;
            }
            String collectionId = decodeComponent(parts[1]);
            String assetId = decodeComponent(parts[2]);
            ProcessingState processingState = ProcessingState.valueOf(parts[3]);
            String failureCode = decodeComponent(parts[4]);
            boolean retryable = "1".equals(parts[5]);
            // An empty field means no playable time; otherwise it holds epoch milliseconds as
            // written by encodeResult.
            Instant playableAt = parts[6].isEmpty() ? null : Instant.ofEpochMilli(Long.parseLong(parts[6]));
            String resourceUrl = decodeComponent(parts[7]);
            String watchUrl = decodeComponent(parts[8]);
            boolean watchEligible = "1".equals(parts[9]);
            if (collectionId == null) {
                return null;
            }
            FinalizeResult.Builder builder = FinalizeResult.builder(operationId, collectionId)
                    .assetId(assetId)
                    .processingState(processingState)
                    .failureCode(failureCode)
                    .retryable(retryable)
                    .playableAt(playableAt)
                    .resourceUrl(resourceUrl)
                    .watchUrl(watchUrl)
                    .watchTicketEligible(watchEligible);
            if (!legacy) {
                builder.localCollectionId(decodeComponent(parts[10]))
                        .cloudCollectionId(decodeComponent(parts[11]))
                        .integrationKey(decodeComponent(parts[12]))
                        .externalRecordingId(decodeComponent(parts[13]))
                        .state(ReplayState.valueOf(parts[14]));
            }
            return builder.build();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Rebuilds a job only when the result decodes, the command decodes, the attempt count is
     * non-negative, and both the idempotency key and the collection id agree across entry, command
     * and result. Any failed check or exception returns null, and restorePendingFinalizes then
     * skips the entry.
     */
    private static ScopeFinalizeRecovery recoverPending(OutboxEntry entry) {
        try {
            if (entry.getStatus() != OutboxStatus.PENDING
                    || entry.getOperationId() == null
                    || entry.getResultPayload() == null) {
                return null;
            }
            String[] parts = entry.getResultPayload().split(DELIMITER_PATTERN, -1);
            if (parts.length != 4 || !"3".equals(parts[0])) {
                return null;
            }
            FinalizeResult result = decodeResult(entry.getOperationId(), entry.getResultPayload());
            ScopeFinalizeCommand command = decodeCommand(decodeComponent(parts[2]));
            int attempts = Integer.parseInt(parts[3]);
            if (result == null || command == null || attempts < 0
                    || !entry.getIdempotencyKey().equals(command.getIdempotencyKey())
                    || !result.collectionId().equals(command.getCollectionId())) {
                return null;
            }
            return new ScopeFinalizeRecovery(result, new ScopeFinalizeJob(
                    command.getScopeId(), entry.getIdempotencyKey(), entry.getOperationId(), command, attempts));
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * DataOutputStream layout: a version int, length-prefixed UTF-8 strings with -1 for null,
     * count-prefixed lists, and a presence boolean before each nullable int or long. The bytes are
     * then encoded as URL-safe Base64 without padding. decodeCommand reads the same positions in
     * the same order, so any change must be made in both.
     */
    private static String encodeCommand(ScopeFinalizeCommand command) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(SCOPE_FORMAT_VERSION);
            writeString(out, command.getIdempotencyKey());
            writeString(out, command.getCollectionId());
            writeString(out, command.getScopeId());
            writeString(out, command.getExternalMatchId());
            writeString(out, command.getCategory());
            writeString(out, command.getMode());
            writeString(out, command.getPolicyId());
            // Each list is preceded by its size so the reader knows how many entries follow; on
            // reading, counts above 16,384 are refused.
            out.writeInt(command.getWorlds().size());
            for (String world : command.getWorlds()) {
                writeString(out, world);
            }
            out.writeInt(command.getParticipants().size());
            for (ReplayParticipant participant : command.getParticipants()) {
                writeString(out, participant.uuid().toString());
                writeString(out, participant.username());
                writeString(out, participant.teamId());
                writeString(out, participant.role().name());
                writeInstant(out, participant.joinedAt());
                writeInstant(out, participant.leftAt());
                writeString(out, participant.result());
            }
            out.writeInt(command.getTeams().size());
            for (ReplayTeam team : command.getTeams()) {
                writeString(out, team.teamId());
                writeString(out, team.name());
                writeString(out, team.result());
                writeNullableInt(out, team.placement());
            }
            out.writeInt(command.getSpectators().size());
            for (UUID spectator : command.getSpectators()) {
                writeString(out, spectator.toString());
            }
            writeString(out, command.getReplayTitle());
            writeString(out, command.getMapName());
            writeString(out, command.getGameVersion());
            writeString(out, command.getServerName());
            writeNullableInt(out, command.getMaxPlayers());
            writeNullableInt(out, command.getDurationTicks());
            writeString(out, command.getSourceLabel());
            out.writeInt(command.getMetadata().size());
            for (Map.Entry<String, String> metadata : command.getMetadata().entrySet()) {
                writeString(out, metadata.getKey());
                writeString(out, metadata.getValue());
            }
            out.writeInt(command.getSegments().size());
            for (ScopeSegment segment : command.getSegments()) {
                writeString(out, segment.getArchiveId());
                out.writeLong(segment.getStartTick());
                out.writeLong(segment.getEndTick());
                writeNullableLong(out, segment.getSegmentFirstTick());
            }
            out.writeLong(command.getStartTick());
            out.writeLong(command.getEndTick());
            writeString(out, command.getExternalArchiveId());
            writeString(out, command.getExternalSegmentId());
            out.flush();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream does not fail in practice, so a checked
            // IOException here is rethrown unchecked.
            throw new IllegalStateException("in-memory finalize command encoding failed", e);
        }
    }

    /**
     * Reads the fields in write order. Any exception, a wrong version or a leftover byte returns
     * null; for example, one extra trailing byte makes available() return 1, so the whole command
     * is rejected rather than partly accepted.
     */
    private static ScopeFinalizeCommand decodeCommand(String encoded) {
        if (encoded == null) {
            return null;
        }
        try {
            byte[] raw = Base64.getUrlDecoder().decode(encoded);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
            if (in.readInt() != SCOPE_FORMAT_VERSION) {
                return null;
            }
            String idempotencyKey = readString(in);
            String collectionId = readString(in);
            String scopeId = readString(in);
            String externalMatchId = readString(in);
            String category = readString(in);
            String mode = readString(in);
            String policyId = readString(in);
            List<String> worlds = new ArrayList<String>();
            int count = readCount(in);
            while (count-- > 0) {
                worlds.add(readString(in));
            }
            List<ReplayParticipant> participants = new ArrayList<ReplayParticipant>();
            count = readCount(in);
            while (count-- > 0) {
                participants.add(new ReplayParticipant(
                        UUID.fromString(readString(in)),
                        readString(in), readString(in),
                        ParticipantRole.valueOf(readString(in)),
                        readInstant(in), readInstant(in), readString(in)));
            }
            List<ReplayTeam> teams = new ArrayList<ReplayTeam>();
            count = readCount(in);
            while (count-- > 0) {
                teams.add(new ReplayTeam(
                        readString(in), readString(in), readString(in), readNullableInt(in)));
            }
            Set<UUID> spectators = new HashSet<UUID>();
            count = readCount(in);
            while (count-- > 0) {
                spectators.add(UUID.fromString(readString(in)));
            }
            String competitionId = readString(in);
            String seriesId = readString(in);
            String roundId = readString(in);
            String bracketMatchId = readString(in);
            Integer gameNumber = readNullableInt(in);
            Integer bestOf = readNullableInt(in);
            String partyEventId = readString(in);
            Map<String, String> metadata = new LinkedHashMap<String, String>();
            count = readCount(in);
            while (count-- > 0) {
                metadata.put(readString(in), readString(in));
            }
            List<ScopeSegment> segments = new ArrayList<ScopeSegment>();
            count = readCount(in);
            while (count-- > 0) {
                segments.add(new ScopeSegment(readString(in),
                        in.readLong(), in.readLong(), readNullableLong(in)));
            }
            long startTick = in.readLong();
            long endTick = in.readLong();
            String integrationKey = readString(in);
            String externalRecordingId = readString(in);
            if (in.available() != 0) {
                return null;
            }
            return new ScopeFinalizeCommand(idempotencyKey, collectionId, scopeId, externalMatchId, category, mode,
                    policyId, worlds, participants, teams, spectators, competitionId, seriesId, roundId, bracketMatchId,
                    gameNumber, bestOf, partyEventId, metadata, segments, startTick, endTick,
                    integrationKey, externalRecordingId);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The length is the UTF-8 byte count, not the char count: the string é is written as length 2
     * followed by two bytes.
     */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        if (value == null) {
            out.writeInt(-1);
            return;
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /**
     * -1 marks null. Any other negative length, one over 1,048,576, or one beyond the remaining
     * bytes throws, which makes decodeCommand return null.
     */
    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length == -1) {
            return null;
        }
        if (length < 0 || length > MAX_SPOOLED_STRING_BYTES || length > in.available()) {
            throw new IOException("invalid spooled string length");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int readCount(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > MAX_SPOOLED_COUNT) {
            throw new IOException("invalid spooled collection size");
        }
        return count;
    }

    /**
     * Stored as epoch milliseconds, so any sub-millisecond precision is lost.
     */
    private static void writeInstant(DataOutputStream out, Instant value) throws IOException {
        writeNullableLong(out, value == null ? null : value.toEpochMilli());
    }

    private static Instant readInstant(DataInputStream in) throws IOException {
        Long value = readNullableLong(in);
        return value == null ? null : Instant.ofEpochMilli(value);
    }

    /**
     * A presence flag comes first: null writes one byte, and a value writes 1 + 8 = 9 bytes.
     */
    private static void writeNullableLong(DataOutputStream out, Long value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeLong(value);
        }
    }

    private static Long readNullableLong(DataInputStream in) throws IOException {
        return in.readBoolean() ? Long.valueOf(in.readLong()) : null;
    }

    private static void writeNullableInt(DataOutputStream out, Integer value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeInt(value);
        }
    }

    private static Integer readNullableInt(DataInputStream in) throws IOException {
        return in.readBoolean() ? Integer.valueOf(in.readInt()) : null;
    }

    /**
     * Pairs a decoded result with its rebuilt job; restorePendingFinalizes uses only the job.
     */
    private static final class ScopeFinalizeRecovery {
        private final FinalizeResult result;
        private final ScopeFinalizeJob job;

        private ScopeFinalizeRecovery(FinalizeResult result, ScopeFinalizeJob job) {
            this.result = result;
            this.job = job;
        }
    }

    /**
     * Mutable scope state, changed only under lock while the scope is open; after endScope removes
     * it, finishScope is its last writer. archiveId, segmentStartTick and segmentFirstTick
     * describe the open segment that archiveRotated or recordFinalizeArchive seals into segments.
     */
    private static final class ScopeRecord {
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
        final String integrationKey;
        final String externalRecordingId;
        final long startTick;
        final LinkedHashMap<UUID, ReplayParticipant> participants = new LinkedHashMap<UUID, ReplayParticipant>();
        final LinkedHashMap<String, ReplayTeam> teams = new LinkedHashMap<String, ReplayTeam>();
        final LinkedHashMap<String, String> metadata = new LinkedHashMap<String, String>();
        final List<ScopeSegment> segments = new ArrayList<ScopeSegment>();
        String archiveId;
        long segmentStartTick;
        Long segmentFirstTick;

        ScopeRecord(
                String scopeId,
                String collectionId,
                BeginScopeRequest request,
                String archiveId,
                long segmentStartTick,
                long startTick,
                Long segmentFirstTick) {
            this.scopeId = scopeId;
            this.collectionId = collectionId;
            this.externalMatchId = request.externalMatchId();
            this.category = request.category();
            this.mode = request.mode();
            this.policyId = request.policyId();
            // worlds and spectators are kept as the request returned them and are passed straight
            // into manifests and commands.
            this.worlds = request.worlds();
            this.spectators = request.spectators();
            this.competitionId = request.competitionId();
            this.seriesId = request.seriesId();
            this.roundId = request.roundId();
            this.bracketMatchId = request.bracketMatchId();
            this.gameNumber = request.gameNumber();
            this.bestOf = request.bestOf();
            this.partyEventId = request.partyEventId();
            this.integrationKey = request.externalRecordingIntegrationKey();
            this.externalRecordingId = request.externalRecordingId();
            this.startTick = startTick;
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

    /**
     * Fluent builder for {@link EntityStore}.
     */
    public static final class Builder {
        /**
         * Every option starts at the class defaults. Callbacks default to no-ops, and null
         * callback arguments fall back to them, while the event transport stays null unless it is
         * set.
         */
        private ScopeSpan tickSource;
        private CloudRegistrar coverageRegistrar;
        private OperationOutbox outbox;
        private java.util.function.Consumer<ReplayOperationResult> onFinalized = NOOP_RESULT_CONSUMER;
        private java.util.function.Consumer<ReplayOperationResult> onFinalizeFailed = NOOP_RESULT_CONSUMER;
        private java.util.function.Consumer<String> errorSink = NOOP_ERROR_CONSUMER;
        private Runnable rotationRequester = NOOP_RUNNABLE;
        private int maxOpenScopes = DEFAULT_MAX_OPEN_SCOPES;
        private int maxParticipants = DEFAULT_MAX_PARTICIPANTS_PER_SCOPE;
        private int maxTeams = DEFAULT_MAX_TEAMS_PER_SCOPE;
        private int maxMetadataEntries = DEFAULT_MAX_METADATA_ENTRIES_PER_SCOPE;
        private int finalizeWorkers = DEFAULT_FINALIZE_WORKERS;
        private int finalizeQueueCapacity = DEFAULT_FINALIZE_QUEUE_CAPACITY;
        private long retrySweepMillis = DEFAULT_RETRY_SWEEP_MILLIS;
        private int scopeStartWorkers = DEFAULT_SCOPE_START_WORKERS;
        private int scopeStartQueueCapacity = DEFAULT_SCOPE_START_QUEUE_CAPACITY;
        private int maxDeliveryAttempts = DEFAULT_MAX_DELIVERY_ATTEMPTS;
        private EventBatchProcessor eventTransport;
        private int maxPendingEventsPerScope = DEFAULT_MAX_PENDING_EVENTS_PER_SCOPE;
        private int scopeEventBatchSize = DEFAULT_SCOPE_EVENT_BATCH_SIZE;
        private long eventFlushMillis = DEFAULT_EVENT_FLUSH_MILLIS;
        private int scopeEventWorkers = DEFAULT_SCOPE_EVENT_WORKERS;
        private int scopeEventQueueCapacity = DEFAULT_SCOPE_EVENT_QUEUE_CAPACITY;

        private Builder() {
        }

        /**
         * Supplies the tick source.
         */
        public Builder tickSource(ScopeSpan value) {
            this.tickSource = value;
            return this;
        }

        /**
         * Supplies the coverage and finalize registrar.
         */
        public Builder coverageRegistrar(CloudRegistrar value) {
            this.coverageRegistrar = value;
            return this;
        }

        /**
         * Supplies the idempotent operation outbox.
         */
        public Builder outbox(OperationOutbox value) {
            this.outbox = value;
            return this;
        }

        /**
         * Supplies the consumer invoked when a scope finalizes to READY.
         */
        public Builder onFinalized(java.util.function.Consumer<ReplayOperationResult> value) {
            this.onFinalized = value == null ? NOOP_RESULT_CONSUMER : value;
            return this;
        }

        /**
         * Supplies the consumer invoked when a finalize call fails finally.
         */
        public Builder onFinalizeFailed(java.util.function.Consumer<ReplayOperationResult> value) {
            this.onFinalizeFailed = value == null ? NOOP_RESULT_CONSUMER : value;
            return this;
        }

        /**
         * Supplies a sink for diagnostics. The default ignores errors.
         */
        public Builder errorSink(java.util.function.Consumer<String> value) {
            this.errorSink = value == null ? NOOP_ERROR_CONSUMER : value;
            return this;
        }

        /**
         * Supplies the archive rotation request run after a scope ends.
         */
        public Builder rotationRequester(Runnable value) {
            this.rotationRequester = value == null ? NOOP_RUNNABLE : value;
            return this;
        }

        /**
         * Bounds concurrently open scopes.
         */
        public Builder maxOpenScopes(int value) {
            this.maxOpenScopes = value;
            return this;
        }

        /**
         * Bounds retained participants per scope.
         */
        public Builder maxParticipants(int value) {
            this.maxParticipants = value;
            return this;
        }

        /**
         * Bounds retained teams per scope.
         */
        public Builder maxTeams(int value) {
            this.maxTeams = value;
            return this;
        }

        /**
         * Bounds retained metadata entries per scope.
         */
        public Builder maxMetadataEntries(int value) {
            this.maxMetadataEntries = value;
            return this;
        }

        /**
         * Sets finalize worker count.
         */
        public Builder finalizeWorkers(int value) {
            this.finalizeWorkers = value;
            return this;
        }

        /**
         * Sets finalize queue capacity.
         */
        public Builder finalizeQueueCapacity(int value) {
            this.finalizeQueueCapacity = value;
            return this;
        }

        /**
         * Sets coverage-registration worker count.
         */
        public Builder scopeStartWorkers(int value) {
            this.scopeStartWorkers = value;
            return this;
        }

        /**
         * Sets the coverage-registration backlog bound.
         */
        public Builder scopeStartQueueCapacity(int value) {
            this.scopeStartQueueCapacity = value;
            return this;
        }

        /**
         * Sets how often the retry sweep runs; {@code 0} disables it.
         */
        public Builder retrySweepMillis(long value) {
            // Zero or any negative value disables the sweep, leaving only the single recovery pass
            // in the constructor.
            this.retrySweepMillis = value;
            return this;
        }

        /**
         * Sets the delivery attempt budget shared by coverage, finalize and events.
         */
        public Builder maxDeliveryAttempts(int value) {
            this.maxDeliveryAttempts = value;
            return this;
        }

        /**
         * Supplies the scope-event delivery transport.
         */
        public Builder eventTransport(EventBatchProcessor value) {
            this.eventTransport = value;
            return this;
        }

        /**
         * Bounds undelivered events buffered per scope, shared between markers and
         * clips.
         */
        public Builder maxPendingEventsPerScope(int value) {
            this.maxPendingEventsPerScope = value;
            return this;
        }

        /**
         * Sets how many events one transport call carries.
         */
        public Builder scopeEventBatchSize(int value) {
            this.scopeEventBatchSize = value;
            return this;
        }

        /**
         * Sets the flush interval; it must be positive.
         */
        public Builder eventFlushMillis(long value) {
            this.eventFlushMillis = value;
            return this;
        }

        /**
         * Bounds the concurrent delivery calls.
         */
        public Builder scopeEventWorkers(int value) {
            this.scopeEventWorkers = value;
            return this;
        }

        /**
         * Bounds the batches waiting behind those workers.
         */
        public Builder scopeEventQueueCapacity(int value) {
            this.scopeEventQueueCapacity = value;
            return this;
        }

        /**
         * Builds the store.
         */
        public EntityStore build() {
            // Every check runs before construction, because the constructor starts threads and
            // restores pending finalizes. retrySweepMillis is not checked, since zero or below
            // only disables the sweep.
            if (tickSource == null) {
                throw new IllegalArgumentException("tickSource must not be null");
            }
            if (coverageRegistrar == null) {
                throw new IllegalArgumentException("transport must not be null");
            }
            if (outbox == null) {
                throw new IllegalArgumentException("outbox must not be null");
            }
            if (maxOpenScopes <= 0) {
                throw new IllegalArgumentException("maxOpenScopes must be > 0");
            }
            if (maxParticipants <= 0) {
                throw new IllegalArgumentException("maxParticipantsPerScope must be > 0");
            }
            if (maxTeams <= 0) {
                throw new IllegalArgumentException("maxTeamsPerScope must be > 0");
            }
            if (maxMetadataEntries <= 0) {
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
            if (eventFlushMillis <= 0L) {
                throw new IllegalArgumentException("scopeEventFlushIntervalMillis must be > 0");
            }
            if (scopeEventWorkers <= 0) {
                throw new IllegalArgumentException("scopeEventWorkers must be > 0");
            }
            if (scopeEventQueueCapacity <= 0) {
                throw new IllegalArgumentException("scopeEventQueueCapacity must be > 0");
            }
            return new EntityStore(this);
        }
    }
}
