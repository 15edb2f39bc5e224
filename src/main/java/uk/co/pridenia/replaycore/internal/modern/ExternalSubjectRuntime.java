package uk.co.pridenia.replaycore.internal.modern;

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
    private static final int MAX_RESULTS = 4096;
    private static final int MAX_BINDINGS = 1024;
    private static final int MAX_ACTIVE_WAITS = 66;
    private static final Duration DEFAULT_AWAIT = Duration.ofMinutes(5);
    private static final Duration MAX_AWAIT = Duration.ofMinutes(10);
    private static final int MAX_AWAIT_SLICE_MS = 5_000;
    private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();
    private static final ThreadPoolExecutor AWAIT_EXECUTOR = new ThreadPoolExecutor(
            2,
            2,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(64),
            runnable -> {
                Thread thread = new Thread(runnable, "replaycore-external-await-" + THREAD_COUNTER.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());

    private final ReplayCoreMatchApi matchApi;
    private final ExternalSubjectRegistry registry;
    private final LongSupplier tickSource;
    private final DurableLookup durableLookup;
    private final ConcurrentHashMap<String, ReplayResult> resultsByKey = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<String> resultKeys = new ConcurrentLinkedQueue<>();
    private final ConcurrentHashMap<String, ScopeBinding> bindingsByScope = new ConcurrentHashMap<>();
    private final ConcurrentLinkedQueue<String> scopeKeys = new ConcurrentLinkedQueue<>();
    private final ConcurrentHashMap<String, AwaitFuture> awaiters = new ConcurrentHashMap<>();
    private final AtomicInteger activeWaits = new AtomicInteger();
    private volatile PendingResync pendingUpdate;

    public ExternalSubjectRuntime(
            ReplayCoreMatchApi matches,
            ExternalSubjectSink sink,
            LongSupplier currentTick) {
        this(matches, sink, currentTick, (DurableLookup) null, UUID::randomUUID, 0);
    }

    public ExternalSubjectRuntime(
            ReplayCoreMatchApi matches,
            ExternalSubjectSink sink,
            LongSupplier currentTick,
            RecorderCloudClient recorderCloud) {
        this(matches, sink, currentTick, durableLookupOf(recorderCloud), UUID::randomUUID, 0);
    }

    ExternalSubjectRuntime(
            ReplayCoreMatchApi matches,
            ExternalSubjectSink sink,
            LongSupplier currentTick,
            Supplier<UUID> idSource) {
        this(matches, sink, currentTick, (DurableLookup) null, idSource, 0);
    }

    ExternalSubjectRuntime(
            ReplayCoreMatchApi matches,
            ExternalSubjectSink sink,
            LongSupplier currentTick,
            RecorderCloudClient recorderCloud,
            Supplier<UUID> idSource) {
        this(matches, sink, currentTick, durableLookupOf(recorderCloud), idSource, 0);
    }

    ExternalSubjectRuntime(
            ReplayCoreMatchApi matches,
            ExternalSubjectSink sink,
            LongSupplier currentTick,
            DurableLookup durableLookup,
            Supplier<UUID> idSource,
            boolean forDurableStateTests) {
        this(matches, sink, currentTick, durableLookup, idSource, 0);
    }

    private ExternalSubjectRuntime(
            ReplayCoreMatchApi matches,
            ExternalSubjectSink sink,
            LongSupplier currentTick,
            DurableLookup durableLookup,
            Supplier<UUID> idSource,
            int ignored) {
        this.matchApi = Objects.requireNonNull(matches, "matches must not be null");
        this.tickSource = Objects.requireNonNull(currentTick, "currentTick must not be null");
        this.durableLookup = durableLookup;
        this.registry = new ExternalSubjectRegistry(
                sink,
                tickSource,
                ExternalSubjectRegistry.DEFAULT_MAX_SCOPES,
                ExternalSubjectRegistry.DEFAULT_MAX_SUBJECTS_PER_SCOPE,
                ExternalSubjectRegistry.DEFAULT_MAX_KEYFRAME_BYTES,
                ExternalSubjectLimits.DEFAULT,
                idSource);
    }

    private static DurableLookup durableLookupOf(RecorderCloudClient recorderCloud) {
        if (recorderCloud == null) {
            return null;
        }
        return new DurableLookup() {
            @Override
            public ReplayResult find(String integrationKey, String externalRecordingId) throws InterruptedException {
                return recorderCloud.lookupExternalRecording(integrationKey, externalRecordingId);
            }

            @Override
            public ReplayResult await(
                    String integrationKey,
                    String externalRecordingId,
                    int timeoutMs) throws InterruptedException {
                return recorderCloud.awaitExternalRecording(integrationKey, externalRecordingId, timeoutMs);
            }
        };
    }

    @Override
    public ReplayScope openScope(String integrationKey, String externalRecordingId, ReplayScopeOptions options) {
        if (options == null) {
            throw new IllegalArgumentException("options must not be null");
        }
        String mappingKey = cacheKey(integrationKey, externalRecordingId);
        String scopeId = "external-subject-"
                + UUID.nameUUIDFromBytes(mappingKey.getBytes(StandardCharsets.UTF_8));
        ReplayScope scope = matchApi.beginScope(
                BeginScopeRequest.builder(scopeId, externalRecordingId,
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
        putBounded(resultsByKey, resultKeys, mappingKey, new ReplayResult(
                scope.collectionId(), null, integrationKey, externalRecordingId,
                ReplayState.fromProcessingState(scope.state()), null, null, false), MAX_RESULTS);
        putBounded(bindingsByScope, scopeKeys, scope.scopeId(),
                new ScopeBinding(integrationKey, externalRecordingId), MAX_BINDINGS);
        return scope;
    }

    @Override
    public Optional<ReplayResult> findByExternalRecordingId(String integrationKey, String externalRecordingId) {
        String key = cacheKey(integrationKey, externalRecordingId);
        ReplayResult cached = resultsByKey.get(key);
        if (durableLookup == null || cached != null && cached.terminal()) {
            return Optional.ofNullable(cached);
        }
        try {
            ReplayResult result = durableLookup.find(integrationKey, externalRecordingId);
            if (result != null) {
                recordResult(result);
            }
            return Optional.ofNullable(result);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("external recording lookup was interrupted", exception);
        } catch (RuntimeException exception) {
            throw new IllegalStateException("external recording durable state is unavailable", exception);
        }
    }

    @Override
    public CompletionStage<ReplayResult> awaitTerminalState(String integrationKey, String externalRecordingId) {
        return awaitTerminalState(integrationKey, externalRecordingId, DEFAULT_AWAIT);
    }

    @Override
    public CompletionStage<ReplayResult> awaitTerminalState(
            String integrationKey,
            String externalRecordingId,
            Duration timeout) {
        String key = cacheKey(integrationKey, externalRecordingId);
        if (timeout == null || timeout.isZero() || timeout.isNegative()
                || timeout.compareTo(MAX_AWAIT) > 0) {
            return failedFuture(new IllegalArgumentException(
                    "timeout must be between zero and " + MAX_AWAIT));
        }
        ReplayResult cached = resultsByKey.get(key);
        if (cached != null && cached.terminal()) {
            return CompletableFuture.completedFuture(cached);
        }
        AwaitFuture future = awaiters.get(key);
        if (future != null) {
            return future;
        }
        if (!reserveWait()) {
            return failedFuture(new RejectedExecutionException("too many active external recording waits"));
        }
        AwaitFuture created = new AwaitFuture();
        created.deadline = System.nanoTime() + timeout.toNanos();
        AwaitFuture previous = awaiters.putIfAbsent(key, created);
        if (previous != null) {
            activeWaits.decrementAndGet();
            return previous;
        }
        created.whenComplete((result, error) -> {
            if (awaiters.remove(key, created)) {
                activeWaits.decrementAndGet();
            }
        });
        try {
            Future<?> task = AWAIT_EXECUTOR.submit(() ->
                    awaitLoop(created, key, integrationKey, externalRecordingId, timeout));
            created.attach(task);
        } catch (RejectedExecutionException exception) {
            created.completeExceptionally(exception);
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
        ScopeBinding binding = bindingsByScope.get(scope.scopeId());
        if (binding == null) {
            return failedFuture(new IllegalArgumentException(
                    "scope was not opened by this external-subject runtime: " + scope.scopeId()));
        }
        long gameTick = tickSource.getAsLong();
        ExternalSubjectPublishResult closeResult = registry.closeScope(
                scope.scopeId(), RemovalReason.SCOPE_ENDED, gameTick);
        if (closeResult != ExternalSubjectPublishResult.ACCEPTED
                && closeResult != ExternalSubjectPublishResult.DUPLICATE
                && closeResult != ExternalSubjectPublishResult.CLOSED) {
            return failedFuture(new IllegalStateException(
                    "external-subject scope close was not accepted: " + closeResult));
        }
        return matchApi.endScope(scope.scopeId(), request).thenApply(result -> {
            ReplayResult mapped = toReplayResult(result, binding);
            recordResult(mapped);
            synchronized (bindingsByScope) {
                if (bindingsByScope.remove(scope.scopeId(), binding)) {
                    scopeKeys.remove(scope.scopeId());
                }
            }
            return mapped;
        });
    }

    public void recordResult(ReplayResult result) {
        if (result == null) {
            return;
        }
        String key = cacheKey(result.integrationKey(), result.externalRecordingId());
        putBounded(resultsByKey, resultKeys, key, result, MAX_RESULTS);
        if (result.terminal()) {
            AwaitFuture future = awaiters.get(key);
            if (future != null) {
                future.complete(result);
            }
        }
    }

    private void awaitLoop(
            AwaitFuture future,
            String key,
            String integrationKey,
            String externalRecordingId,
            Duration timeout) {
        long deadline = future.deadline;
        try {
            while (!future.isDone()) {
                ReplayResult cached = resultsByKey.get(key);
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
                if (durableLookup == null) {
                    TimeUnit.NANOSECONDS.sleep(Math.min(TimeUnit.MILLISECONDS.toNanos(100L), remaining));
                    continue;
                }
                int sliceMs = (int) Math.max(1L, Math.min(
                        MAX_AWAIT_SLICE_MS, TimeUnit.NANOSECONDS.toMillis(remaining)));
                ReplayResult durable = durableLookup.await(integrationKey, externalRecordingId, sliceMs);
                if (durable == null) {
                    throw new IllegalStateException("external recording await returned no durable result");
                }
                putBounded(resultsByKey, resultKeys, key, durable, MAX_RESULTS);
                if (durable.terminal()) {
                    future.complete(durable);
                    return;
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            if (!future.isCancelled()) {
                future.completeExceptionally(exception);
            }
        } catch (RuntimeException exception) {
            future.completeExceptionally(
                    new IllegalStateException("external recording durable state is unavailable", exception));
        }
    }

    public ExternalSubjectPublishResult resyncSink(ExternalSubjectSink sink, long gameTick) {
        ExternalSubjectPublishResult result = registry.resync(sink, gameTick);
        pendingUpdate = result == ExternalSubjectPublishResult.ACCEPTED
                ? null : new PendingResync(sink, gameTick);
        return result;
    }

    public ExternalSubjectPublishResult flushPendingResync() {
        PendingResync pending = pendingUpdate;
        if (pending == null) {
            return ExternalSubjectPublishResult.ACCEPTED;
        }
        ExternalSubjectPublishResult result = registry.resync(pending.sink, pending.tick);
        if (result == ExternalSubjectPublishResult.ACCEPTED) {
            pendingUpdate = null;
        }
        return result;
    }

    public ExternalSubjectPublishResult closeRecording(long gameTick) {
        ExternalSubjectPublishResult pending = flushPendingResync();
        if (pending != ExternalSubjectPublishResult.ACCEPTED) {
            return pending;
        }
        return registry.closeRegistry(RemovalReason.RECORDING_STOPPED, gameTick);
    }

    int resultCount() {
        return resultsByKey.size();
    }

    int bindingCount() {
        return bindingsByScope.size();
    }

    int awaiterCount() {
        return awaiters.size();
    }

    @Override
    public ExternalSubjectHandle registerExternalSubject(ReplayScope scope, ExternalSubjectDescriptor descriptor) {
        return registry.register(scope, descriptor);
    }

    @Override
    public ExternalSubjectPublishResult publishExternalSubjectFrame(ExternalSubjectHandle handle, ExternalSubjectFrame frame) {
        return registry.publishFrame(handle, frame);
    }

    @Override
    public ExternalSubjectPublishResult publishExternalSubjectEvent(ExternalSubjectHandle handle, ExternalSubjectEvent event) {
        return registry.publishEvent(handle, event);
    }

    @Override
    public ExternalSubjectPublishResult updateExternalSubjectPresentation(ExternalSubjectHandle handle, ExternalSubjectPresentation presentation) {
        return registry.updatePresentation(handle, presentation);
    }

    @Override
    public ExternalSubjectPublishResult despawnExternalSubject(ExternalSubjectHandle handle, long gameTick) {
        return registry.despawn(handle, gameTick);
    }

    @Override
    public ExternalSubjectPublishResult respawnExternalSubject(ExternalSubjectHandle handle, ExternalSubjectFrame frame) {
        return registry.respawn(handle, frame);
    }

    @Override
    public ExternalSubjectPublishResult unregisterExternalSubject(
            ExternalSubjectHandle handle,
            RemovalReason reason,
            long gameTick) {
        return registry.unregister(handle, reason, gameTick);
    }

    private static String cacheKey(String integrationKey, String externalRecordingId) {
        return requireText(integrationKey, "integrationKey", 64)
                + '\u0000'
                + requireText(externalRecordingId, "externalRecordingId", 128);
    }

    private static ReplayResult toReplayResult(FinalizeResult result, ScopeBinding binding) {
        String integrationKey = result.integrationKey() == null
                ? binding.integrationKey : result.integrationKey();
        String externalRecordingId = result.externalRecordingId() == null
                ? binding.externalRecordingId : result.externalRecordingId();
        return new ReplayResult(
                result.localCollectionId() == null ? result.collectionId() : result.localCollectionId(),
                result.cloudCollectionId(),
                integrationKey,
                externalRecordingId,
                result.state(),
                result.watchUrl().isPresent() ? URI.create(result.watchUrl().get()) : null,
                result.failureCode().orElse(null),
                result.retryable(),
                result.operationId(),
                result.assetId().orElse(null),
                result.processingState(),
                result.playableAt().orElse(null),
                result.resourceUrl().isPresent() ? URI.create(result.resourceUrl().get()) : null,
                result.watchTicketEligible());
    }

    private static <T> CompletionStage<T> failedFuture(Throwable throwable) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(throwable);
        return future;
    }

    interface DurableLookup {
        ReplayResult find(String integrationKey, String externalRecordingId) throws InterruptedException;

        ReplayResult await(String integrationKey, String externalRecordingId, int timeoutMs)
                throws InterruptedException;
    }

    private static final class AwaitFuture extends CompletableFuture<ReplayResult> {
        private volatile Future<?> task;
        volatile long deadline;

        void attach(Future<?> future) {
            this.task = future;
            if (isDone()) {
                future.cancel(true);
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            boolean cancelled = super.cancel(mayInterruptIfRunning);
            Future<?> future = task;
            if (cancelled && future != null) {
                future.cancel(mayInterruptIfRunning);
            }
            return cancelled;
        }
    }

    private static final class ScopeBinding {
        final String integrationKey;
        final String externalRecordingId;

        ScopeBinding(String integrationKey, String externalRecordingId) {
            this.integrationKey = integrationKey;
            this.externalRecordingId = externalRecordingId;
        }
    }

    private static final class PendingResync {
        final ExternalSubjectSink sink;
        final long tick;

        PendingResync(ExternalSubjectSink sink, long tick) {
            this.sink = sink;
            this.tick = tick;
        }
    }

    private static String requireText(String value, String name, int maxLength) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        String trimmed = value.trim();
        if (trimmed.length() > maxLength) {
            throw new IllegalArgumentException(name + " is too long");
        }
        for (int i = 0; i < trimmed.length(); i++) {
            char c = trimmed.charAt(i);
            if (c < 0x20 || c == 0x7F) {
                throw new IllegalArgumentException(name + " contains a control character");
            }
        }
        return trimmed;
    }

    private static <K, V> void putBounded(
            ConcurrentHashMap<K, V> map,
            ConcurrentLinkedQueue<K> keys,
            K key,
            V value,
            int maximum) {
        synchronized (map) {
            if (map.put(key, value) == null) {
                keys.add(key);
            }
            while (map.size() > maximum) {
                K oldest = keys.poll();
                if (oldest == null) {
                    return;
                }
                map.remove(oldest);
            }
        }
    }

    private boolean reserveWait() {
        while (true) {
            int current = activeWaits.get();
            if (current >= MAX_ACTIVE_WAITS) {
                return false;
            }
            if (activeWaits.compareAndSet(current, current + 1)) {
                return true;
            }
        }
    }
}
