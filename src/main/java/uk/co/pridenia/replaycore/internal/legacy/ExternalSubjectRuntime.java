/*
 * Tracks external recordings by integration key and external recording id, opening and ending
 * replay scopes through the match API and caching one ReplayResult per recording. Callers can look
 * up a result, optionally refreshed from a durable store, or wait for a terminal state. Waits are
 * shared per recording, capped in number, and run on a small shared thread pool that polls the
 * cache or blocks on the durable store in bounded slices. Results reach waiters from that polling
 * or from recordResult, which endScope and durable lookups call. Subject calls are forwarded to an
 * ExternalSubjectRegistry, and an unaccepted resync is kept and retried from tick().
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import uk.co.pridenia.replaycore.api.plugin.BeginScopeRequest;
import uk.co.pridenia.replaycore.api.plugin.EndScopeRequest;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectDescriptor;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectEvent;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectFrame;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectHandle;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPresentation;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;
import uk.co.pridenia.replaycore.api.plugin.FinalizeResult;
import uk.co.pridenia.replaycore.api.plugin.RemovalReason;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreExternalSubjectApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreMatchApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayResult;
import uk.co.pridenia.replaycore.api.plugin.ReplayScope;
import uk.co.pridenia.replaycore.api.plugin.ReplayScopeOptions;
import uk.co.pridenia.replaycore.api.plugin.ReplayState;

public final class ExternalSubjectRuntime implements ReplayCoreExternalSubjectApi {
    /**
     * Both caches evict by first insertion once their size passes these limits; see putBounded.
     */
    private static final int RESULT_CACHE_LIMIT = 4096;
    private static final int SCOPE_CACHE_LIMIT = 1024;
    /**
     * With two pool threads and a queue of 64, the executor holds at most 66 tasks, the same
     * figure as this cap on concurrent waits.
     */
    private static final int MAX_PENDING_WAITS = 66;
    /**
     * awaitTerminalState without a timeout uses five minutes; any timeout above ten minutes is
     * rejected.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofMinutes(5);
    private static final Duration MAX_TIMEOUT = Duration.ofMinutes(10);
    /**
     * Caps a single awaitDurable call, so the deadline and cache are rechecked at least every five
     * seconds.
     */
    private static final int MAX_DURABLE_WAIT_MILLIS = 5000;
    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();
    /**
     * The pool is static, so it is shared by every runtime instance. Its daemon threads do not
     * keep the JVM alive. AbortPolicy throws RejectedExecutionException once both threads are busy
     * and the queue is full.
     */
    private static final ThreadPoolExecutor AWAIT_EXECUTOR = new ThreadPoolExecutor(
            2, 2, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(64),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "replaycore-external-await-" + THREAD_COUNTER.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            },
            new ThreadPoolExecutor.AbortPolicy());

    private final ReplayCoreMatchApi matchApi;
    private final ExternalSubjectRegistry publisher;
    private final LongSupplier tickSupplier;
    private final DurableStore durableStore;
    /**
     * Results are keyed by recordingKey; resultOrder holds each key once in first-insertion order,
     * and both change together under the results monitor in putBounded.
     */
    private final ConcurrentHashMap<String, ReplayResult> results = new ConcurrentHashMap<String, ReplayResult>();
    private final ConcurrentLinkedQueue<String> resultOrder = new ConcurrentLinkedQueue<String>();
    /**
     * Keyed by scope id; endScope accepts only ids found here.
     */
    private final ConcurrentHashMap<String, OpenScope> openScopes = new ConcurrentHashMap<String, OpenScope>();
    private final ConcurrentLinkedQueue<String> openScopeOrder = new ConcurrentLinkedQueue<String>();
    private final ConcurrentHashMap<String, PendingWait> pendingWaits = new ConcurrentHashMap<String, PendingWait>();
    /**
     * Counts reserved wait slots. It is raised before a wait enters pendingWaits and lowered once
     * on completion or on a lost race, so it can briefly exceed pendingWaits.size().
     */
    private final java.util.concurrent.atomic.AtomicInteger pendingWaitCount = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * Non-null while a resync has not been accepted; volatile so tick() on another thread sees the
     * write from deferPublish.
     */
    private volatile DeferredPublish deferredPublish;

    /**
     * Public constructors draw scope UUIDs at random; without a durable store, waits only poll the
     * in-memory cache.
     */
    public ExternalSubjectRuntime(ReplayCoreMatchApi matchApi, ExternalSubjectPublisher publisher, LongSupplier tickSupplier) {
        this(matchApi, publisher, tickSupplier, (DurableStore) null, UUID::randomUUID, 0);
    }

    public ExternalSubjectRuntime(ReplayCoreMatchApi matchApi, ExternalSubjectPublisher publisher, LongSupplier tickSupplier,
                                  ReplayCloudClient status) {
        // A null client yields no durable store.
        this(matchApi, publisher, tickSupplier, toDurableStore(status), UUID::randomUUID, 0);
    }

    ExternalSubjectRuntime(ReplayCoreMatchApi matchApi, ExternalSubjectPublisher publisher, LongSupplier tickSupplier, Supplier<UUID> uuidSupplier) {
        this(matchApi, publisher, tickSupplier, (DurableStore) null, uuidSupplier, 0);
    }

    ExternalSubjectRuntime(ReplayCoreMatchApi matchApi, ExternalSubjectPublisher publisher, LongSupplier tickSupplier,
                           ReplayCloudClient status, Supplier<UUID> uuidSupplier) {
        this(matchApi, publisher, tickSupplier, toDurableStore(status), uuidSupplier, 0);
    }

    ExternalSubjectRuntime(ReplayCoreMatchApi matchApi, ExternalSubjectPublisher publisher, LongSupplier tickSupplier,
                           DurableStore durableStore, Supplier<UUID> uuidSupplier, boolean unused) {
        this(matchApi, publisher, tickSupplier, durableStore, uuidSupplier, 0);
    }

    private ExternalSubjectRuntime(ReplayCoreMatchApi matchApi, ExternalSubjectPublisher publisher, LongSupplier tickSupplier,
                           DurableStore durableStore, Supplier<UUID> uuidSupplier, int signatureKeepAlivePlaceholder) {
        // matchApi and tickSupplier are required, but durableStore may be null, which selects
        // cache-only behaviour everywhere.
        this.matchApi = Objects.requireNonNull(matchApi, "matches must not be null");
        this.tickSupplier = Objects.requireNonNull(tickSupplier, "currentTick must not be null");
        this.durableStore = durableStore;
        this.publisher = new ExternalSubjectRegistry(publisher, this.tickSupplier, 256 * 4,
                256, 3L * 1024L * 1024L, ExternalSubjectLimits.DEFAULT, uuidSupplier);
    }

    /**
     * Adapts the client's lookup and blocking await calls to DurableStore, passing arguments
     * through unchanged.
     */
    private static DurableStore toDurableStore(final ReplayCloudClient status) {
        if (status == null) {
            return null;
        }
        return new DurableStore() {
            @Override
            public ReplayResult lookupDurable(String integrationKey, String externalRecordingId) throws InterruptedException {
                return status.lookupExternalRecording(integrationKey, externalRecordingId);
            }

            @Override
            public ReplayResult awaitDurable(String integrationKey, String externalRecordingId, int timeoutMillis)
                    throws InterruptedException {
                return status.awaitExternalRecording(integrationKey, externalRecordingId, timeoutMillis);
            }
        };
    }

    @Override
    public ReplayScope openScope(String integrationKey, String externalRecordingId, ReplayScopeOptions options) {
        if (options == null) {
            throw new IllegalArgumentException("options must not be null");
        }
        // recordingKey validates both ids and throws IllegalArgumentException before any scope is
        // begun.
        String key = recordingKey(integrationKey, externalRecordingId);
        // nameUUIDFromBytes is deterministic, so the same integration key and recording id always
        // give the same scope id.
        String scopeId = "external-subject-" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        // getNow(null) accepts only a stage that is already complete. A still-pending stage yields
        // null and fails below, and a stage that failed makes getNow throw.
        ReplayScope scope = matchApi.beginScope(BeginScopeRequest.builder(scopeId, externalRecordingId,
                        options.category(), options.mode(), options.policyId())
                .worlds(options.worlds())
                .metadata(options.metadata())
                .externalRecording(integrationKey, externalRecordingId)
                .build())
                .toCompletableFuture()
                .getNow(null);
        if (scope == null) {
            throw new IllegalStateException("external-subject scope did not complete locally");
        }
        // Seeds the cache with the scope's collection id and a state derived from its processing
        // state, replacing any earlier result for this recording.
        putBounded(results, resultOrder, key, new ReplayResult(scope.collectionId(), null, integrationKey, externalRecordingId,
                ReplayState.fromProcessingState(scope.state()), null, null, false), RESULT_CACHE_LIMIT);
        // Remembers the scope so endScope accepts it and can fill ids missing from the finalize
        // result.
        putBounded(openScopes, openScopeOrder, scope.scopeId(), new OpenScope(integrationKey, externalRecordingId), SCOPE_CACHE_LIMIT);
        return scope;
    }

    @Override
    public java.util.Optional<ReplayResult> findByExternalRecordingId(String integrationKey, String externalRecordingId) {
        String key = recordingKey(integrationKey, externalRecordingId);
        ReplayResult cached = results.get(key);
        // The cache answers alone when there is no store or the cached result is terminal; &&
        // binds tighter than ||, so a non-terminal cached value is refreshed from the store.
        if (durableStore == null || cached != null && cached.terminal()) {
            return java.util.Optional.ofNullable(cached);
        }
        try {
            ReplayResult result = durableStore.lookupDurable(integrationKey, externalRecordingId);
            if (result != null) {
                // recordResult caches the fresh value and, if it is terminal, completes any
                // pending wait.
                recordResult(result);
            }
            return java.util.Optional.ofNullable(result);
        } catch (InterruptedException interruption) {
            // Restores the interrupt flag before wrapping, so callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("external recording lookup was interrupted", interruption);
        } catch (RuntimeException failure) {
            throw new IllegalStateException("external recording durable state is unavailable", failure);
        }
    }

    @Override
    public CompletionStage<ReplayResult> awaitTerminalState(String integrationKey, String externalRecordingId) {
        return awaitTerminalState(integrationKey, externalRecordingId, DEFAULT_TIMEOUT);
    }

    @Override
    public CompletionStage<ReplayResult> awaitTerminalState(String integrationKey, String externalRecordingId, Duration timeout) {
        final String key = recordingKey(integrationKey, externalRecordingId);
        // Accepts only (0, 10 min]: a timeout of exactly ten minutes passes, while ten minutes and
        // one nanosecond, zero or null fail. Invalid ids have already thrown synchronously.
        if (timeout == null || timeout.isZero() || timeout.isNegative() || timeout.compareTo(MAX_TIMEOUT) > 0) {
            return failedStage(new IllegalArgumentException("timeout must be between zero and " + MAX_TIMEOUT));
        }
        ReplayResult cached = results.get(key);
        // A terminal cached result is returned at once without taking a wait slot.
        if (cached != null && cached.terminal()) {
            return CompletableFuture.completedFuture(cached);
        }
        PendingWait existing = pendingWaits.get(key);
        // An existing wait is returned as is, keeping its own timeout; the timeout given here is
        // then unused.
        if (existing != null) {
            return existing;
        }
        // A slot is reserved before the wait is created, so the cap holds even when callers race.
        if (!tryReservePendingWait()) {
            return failedStage(new RejectedExecutionException("too many active external recording waits"));
        }
        final PendingWait created = new PendingWait();
        // putIfAbsent settles races between callers that all passed the earlier get.
        PendingWait raced = pendingWaits.putIfAbsent(key, created);
        if (raced != null) {
            // Another caller registered a wait first; give back the reserved slot.
            pendingWaitCount.decrementAndGet();
            return raced;
        }
        // Releases the slot on any completion, whether result, failure, timeout or cancel.
        // remove(key, created) lowers the count exactly once and never removes a newer wait.
        created.whenComplete(new java.util.function.BiConsumer<ReplayResult, Throwable>() {
            @Override
            public void accept(ReplayResult ignored, Throwable failure) {
                if (pendingWaits.remove(key, created)) {
                    pendingWaitCount.decrementAndGet();
                }
            }
        });
        try {
            // The returned Future is kept so that cancelling the wait can interrupt the polling
            // thread.
            Future<?> task = AWAIT_EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                    pollUntilTerminal(created, key, integrationKey, externalRecordingId, timeout);
                }
            });
            // Attaching after submit: if the wait already completed, for example through
            // recordResult, attachTask cancels the task.
            created.attachTask(task);
        } catch (RejectedExecutionException rejected) {
            // Completing exceptionally runs the whenComplete hook above, which frees the reserved
            // slot.
            created.completeExceptionally(rejected);
        }
        return created;
    }

    @Override
    public CompletionStage<ReplayResult> endScope(ReplayScope scope, EndScopeRequest request) {
        if (scope == null) {
            throw new IllegalArgumentException("scope must not be null");
        }
        if (request == null) {
            throw new IllegalArgumentException("request must not be null");
        }
        // Unknown scope ids fail the stage, while null arguments throw directly.
        final OpenScope open = openScopes.get(scope.scopeId());
        if (open == null) {
            return failedStage(new IllegalArgumentException(
                    "scope was not opened by this external-subject runtime: " + scope.scopeId()));
        }
        long tick = tickSupplier.getAsLong();
        // The registry scope is closed at the current tick before finalizing. ACCEPTED, DUPLICATE
        // and CLOSED all proceed, and any other result fails without calling matchApi.endScope.
        ExternalSubjectPublishResult closed = publisher.closeScope(
                scope.scopeId(), RemovalReason.SCOPE_ENDED, tick);
        if (closed != ExternalSubjectPublishResult.ACCEPTED && closed != ExternalSubjectPublishResult.DUPLICATE
                && closed != ExternalSubjectPublishResult.CLOSED) {
            return failedStage(new IllegalStateException("external-subject scope close was not accepted: " + closed));
        }
        return matchApi.endScope(scope.scopeId(), request).thenApply(new java.util.function.Function<FinalizeResult, ReplayResult>() {
            @Override
            public ReplayResult apply(FinalizeResult finalized) {
                // recordResult caches the translated result and completes any wait once it is
                // terminal.
                ReplayResult translated = toReplayResult(finalized, open);
                recordResult(translated);
                // Locks the same monitor putBounded uses for this map so map and order queue stay
                // in step. remove(id, open) only drops the instance read at the start.
                synchronized (openScopes) {
                    if (openScopes.remove(scope.scopeId(), open)) {
                        openScopeOrder.remove(scope.scopeId());
                    }
                }
                return translated;
            }
        });
    }

    /**
     * Null is ignored, and the result's ids are validated, so bad ids throw
     * IllegalArgumentException. Each result replaces the cached one, and only a terminal result
     * completes a wait.
     */
    public void recordResult(ReplayResult result) {
        if (result == null) {
            return;
        }
        String key = recordingKey(result.integrationKey(), result.externalRecordingId());
        putBounded(results, resultOrder, key, result, RESULT_CACHE_LIMIT);
        if (result.terminal()) {
            PendingWait pending = pendingWaits.get(key);
            if (pending != null) {
                pending.complete(result);
            }
        }
    }

    /**
     * Runs on an executor thread and loops until the future is done, by result, timeout, failure
     * or cancel.
     */
    private void pollUntilTerminal(PendingWait future, String key, String integrationKey,
                                   String externalRecordingId, Duration timeout) {
        // nanoTime is monotonic, so wall-clock changes do not move the deadline.
        long deadline = System.nanoTime() + timeout.toNanos();
        try {
            while (!future.isDone()) {
                // Picks up terminal results cached by paths that do not complete this wait
                // themselves.
                ReplayResult cached = results.get(key);
                if (cached != null && cached.terminal()) {
                    future.complete(cached);
                    return;
                }
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) {
                    future.completeExceptionally(new TimeoutException(
                            "external recording did not reach a terminal state within " + timeout));
                    return;
                }
                if (durableStore == null) {
                    // Without a store it sleeps min(100 ms, remaining): with 30 ms left it sleeps
                    // 30 ms and the next round times out.
                    TimeUnit.NANOSECONDS.sleep(Math.min(TimeUnit.MILLISECONDS.toNanos(100L), remaining));
                    continue;
                }
                // Clamps the slice to [1, 5000] ms: 12.3 s left gives 5000, and 0.4 ms left gives
                // toMillis 0, raised to 1.
                int waitMillis = (int) Math.max(1L, Math.min((long) MAX_DURABLE_WAIT_MILLIS,
                        TimeUnit.NANOSECONDS.toMillis(remaining)));
                ReplayResult result = durableStore.awaitDurable(integrationKey, externalRecordingId, waitMillis);
                if (result == null) {
                    // A null durable result counts as a failure; the exception is caught below and
                    // wrapped.
                    throw new IllegalStateException("external recording await returned no durable result");
                }
                // Caches directly rather than through recordResult because this future is
                // completed right here.
                putBounded(results, resultOrder, key, result, RESULT_CACHE_LIMIT);
                if (result.terminal()) {
                    future.complete(result);
                    return;
                }
            }
        } catch (InterruptedException interruption) {
            Thread.currentThread().interrupt();
            // cancel(true) on the wait interrupts this thread; a cancelled future keeps its
            // cancelled state.
            if (!future.isCancelled()) {
                future.completeExceptionally(interruption);
            }
        } catch (RuntimeException failure) {
            future.completeExceptionally(new IllegalStateException("external recording durable state is unavailable", failure));
        }
    }

    /**
     * Resyncs the registry to the given publisher. Any result other than ACCEPTED remembers the
     * target and tick for the per-tick retry in {@link #tick()}, and ACCEPTED clears an earlier
     * deferral.
     */
    public ExternalSubjectPublishResult deferPublish(ExternalSubjectPublisher publisher, long nowTick) {
        ExternalSubjectPublishResult result = this.publisher.resync(publisher, nowTick);
        deferredPublish = result == ExternalSubjectPublishResult.ACCEPTED
                ? null : new DeferredPublish(publisher, nowTick);
        return result;
    }

    /**
     * Called every server tick: retries a deferred resync with the tick stored at deferral time.
     * When nothing is deferred, it reports ACCEPTED.
     */
    public ExternalSubjectPublishResult tick() {
        DeferredPublish pending = deferredPublish;
        if (pending == null) {
            return ExternalSubjectPublishResult.ACCEPTED;
        }
        ExternalSubjectPublishResult result = publisher.resync(pending.target, pending.tick);
        if (result == ExternalSubjectPublishResult.ACCEPTED) {
            deferredPublish = null;
        }
        return result;
    }

    /**
     * Retries any deferred resync first, and if that is still not accepted it returns that result
     * and leaves the registry open. Otherwise it closes the registry with RECORDING_STOPPED at the
     * given tick, not the deferred one.
     */
    public ExternalSubjectPublishResult publishShutdown(long tick) {
        ExternalSubjectPublishResult resync = tick();
        if (resync != ExternalSubjectPublishResult.ACCEPTED) {
            return resync;
        }
        return publisher.closeRegistry(RemovalReason.RECORDING_STOPPED, tick);
    }

    /**
     * These package-private sizes expose cache and wait counts for inspection.
     */
    int resultCount() {
        return results.size();
    }

    int openScopeCount() {
        return openScopes.size();
    }

    int activePendingWaits() {
        return pendingWaits.size();
    }

    /**
     * This and the following subject methods forward unchanged to the registry and return its
     * results.
     */
    @Override
    public ExternalSubjectHandle registerExternalSubject(ReplayScope scope, ExternalSubjectDescriptor descriptor) {
        return publisher.registerSubject(scope, descriptor);
    }

    @Override
    public ExternalSubjectPublishResult publishExternalSubjectFrame(ExternalSubjectHandle handle, ExternalSubjectFrame frame) {
        return publisher.updateFrame(handle, frame);
    }

    @Override
    public ExternalSubjectPublishResult publishExternalSubjectEvent(ExternalSubjectHandle handle, ExternalSubjectEvent event) {
        return publisher.applyEvent(handle, event);
    }

    @Override
    public ExternalSubjectPublishResult updateExternalSubjectPresentation(ExternalSubjectHandle handle,
                                                                          ExternalSubjectPresentation presentation) {
        return publisher.updatePresentation(handle, presentation);
    }

    @Override
    public ExternalSubjectPublishResult despawnExternalSubject(ExternalSubjectHandle handle, long removalTick) {
        return publisher.despawn(handle, removalTick);
    }

    @Override
    public ExternalSubjectPublishResult respawnExternalSubject(ExternalSubjectHandle handle, ExternalSubjectFrame frame) {
        return publisher.respawn(handle, frame);
    }

    @Override
    public ExternalSubjectPublishResult unregisterExternalSubject(ExternalSubjectHandle handle, RemovalReason reason, long removalTick) {
        return publisher.unregisterSubject(handle, reason, removalTick);
    }

    /**
     * Trims both parts and joins them with a NUL, for example "a" and "b" give "a\0b". requireText
     * rejects control characters, so the separator cannot occur inside either part.
     */
    private static String recordingKey(String integrationKey, String externalRecordingId) {
        return requireText(integrationKey, "integrationKey", 64) + '\0'
                + requireText(externalRecordingId, "externalRecordingId", 128);
    }

    private static ReplayResult toReplayResult(FinalizeResult finalized, OpenScope open) {
        // Values from the finalize result win; the ids remembered at openScope fill any that are
        // null.
        String integrationKey = finalized.integrationKey() == null
                ? open.integrationKey : finalized.integrationKey();
        String externalRecordingId = finalized.externalRecordingId() == null
                ? open.externalRecordingId : finalized.externalRecordingId();
        // The local collection id is preferred over collectionId. URI.create throws
        // IllegalArgumentException on malformed text, which inside thenApply fails the returned
        // stage.
        return new ReplayResult(finalized.localCollectionId() == null ? finalized.collectionId() : finalized.localCollectionId(),
                finalized.cloudCollectionId(), integrationKey, externalRecordingId,
                finalized.state(), finalized.watchUrl().isPresent() ? URI.create(finalized.watchUrl().get()) : null,
                finalized.failureCode().orElse(null), finalized.retryable(), finalized.operationId(),
                finalized.assetId().orElse(null), finalized.processingState(),
                finalized.playableAt().orElse(null),
                finalized.resourceUrl().isPresent() ? URI.create(finalized.resourceUrl().get()) : null,
                finalized.watchTicketEligible());
    }

    /**
     * Lets validation errors reach callers through the returned stage instead of as a throw.
     */
    private static <T> CompletionStage<T> failedStage(Throwable failure) {
        CompletableFuture<T> future = new CompletableFuture<T>();
        future.completeExceptionally(failure);
        return future;
    }

    /** Puts the entry and evicts the oldest inserted keys while the map exceeds the limit. */
    private static <K, V> void putBounded(ConcurrentHashMap<K, V> map, ConcurrentLinkedQueue<K> order,
                                          K key, V value, int limit) {
        synchronized (map) {
            // Only a new key is appended, so replacing a value keeps its old position. With limit
            // 4096, inserting the 4097th distinct key evicts the first key inserted.
            if (map.put(key, value) == null) {
                order.add(key);
            }
            while (map.size() > limit) {
                K eldest = order.poll();
                // Stops if the queue is empty, so the loop cannot spin while the map stays over
                // its limit.
                if (eldest == null) {
                    break;
                }
                map.remove(eldest);
            }
        }
    }

    /**
     * Compare-and-set loop that raises the count only from a value below MAX_PENDING_WAITS, so
     * concurrent callers never push it past the cap.
     */
    private boolean tryReservePendingWait() {
        int current;
        do {
            current = pendingWaitCount.get();
            if (current >= MAX_PENDING_WAITS) {
                return false;
            }
        } while (!pendingWaitCount.compareAndSet(current, current + 1));
        return true;
    }

    /**
     * A wait future that remembers its polling task so cancellation reaches that task.
     */
    private static final class PendingWait extends CompletableFuture<ReplayResult> {
        private volatile Future<?> task;

        void attachTask(Future<?> task) {
            this.task = task;
            // Covers completion that happened between submit and attach, stopping a task with
            // nothing left to do.
            if (isDone()) {
                task.cancel(true);
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // The cancel is forwarded only when this call actually cancelled the future, using the
            // same interrupt flag.
            boolean cancelled = super.cancel(mayInterruptIfRunning);
            Future<?> current = task;
            if (cancelled && current != null) {
                current.cancel(mayInterruptIfRunning);
            }
            return cancelled;
        }
    }

    /**
     * Ids captured when a scope is opened, used to check and fill in endScope.
     */
    private static final class OpenScope {
        final String integrationKey;
        final String externalRecordingId;

        OpenScope(String integrationKey, String externalRecordingId) {
            this.integrationKey = integrationKey;
            this.externalRecordingId = externalRecordingId;
        }
    }

    /**
     * Publisher and tick kept from a failed deferPublish, replayed unchanged by tick().
     */
    private static final class DeferredPublish {
        final ExternalSubjectPublisher target;
        final long tick;

        DeferredPublish(ExternalSubjectPublisher target, long tick) {
            this.target = target;
            this.tick = tick;
        }
    }

    /**
     * Returns the trimmed value, for example " abc " becomes "abc". It rejects null or blank
     * input, a trimmed length above maxLength in UTF-16 units, and characters below 0x20 or equal
     * to 0x7F.
     */
    private static String requireText(String value, String field, int maxLength) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " must not be empty");
        }
        String trimmed = value.trim();
        if (trimmed.length() > maxLength) {
            throw new IllegalArgumentException(field + " is too long");
        }
        for (int index = 0; index < trimmed.length(); index++) {
            char character = trimmed.charAt(index);
            if (character < 0x20 || character == 0x7f) {
                throw new IllegalArgumentException(field + " contains a control character");
            }
        }
        return trimmed;
    }

    /**
     * Durable backing for results: lookupDurable reads the current state, and awaitDurable blocks
     * up to timeoutMillis. Both may return null, and pollUntilTerminal treats a null await as a
     * failure.
     */
    interface DurableStore {
        ReplayResult lookupDurable(String integrationKey, String externalRecordingId) throws InterruptedException;

        ReplayResult awaitDurable(String integrationKey, String externalRecordingId, int timeoutMillis)
                throws InterruptedException;
    }
}
