/*
 * Loads every chunk in a rectangular range through a ChunkSource, turns each loaded chunk into
 * ChunkData with a ChunkSerialiser, and hands one BaselineResult to the callback given to start.
 * start opens up to batchSize chains. Each chain claims the next flat index from a shared counter,
 * waits for that chunk to load, has it serialised through the scheduler at the chunk's
 * coordinates, and only then claims another index. A chunk is resolved once it is serialised or
 * given up, and the resolution that reaches chunkCount finishes the capture normally. A timer set
 * in start finishes it as degraded with whatever was captured so far, and cancel stops it without
 * a callback.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

import uk.co.pridenia.replaycore.internal.modern.ReplayWorld.ChunkData;
import uk.co.pridenia.replaycore.internal.modern.TaskHandle;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;

final class BaselineCapture {

    /**
     * A null future returned here is treated like a failed load: the chunk counts as resolved and
     * is skipped without a log entry.
     */
    @FunctionalInterface
    interface ChunkSource {

        CompletableFuture<Chunk> getChunkAtAsync(int chunkX, int chunkZ);
    }

    /**
     * Returning null or throwing counts the chunk in failedCount, and a throw is also passed to
     * logFailure.
     */
    @FunctionalInterface
    interface ChunkSerialiser {

        ChunkData serialise(Chunk chunk, int chunkX, int chunkZ);
    }

    /**
     * Summary handed to the completion callback; the chunk list is copied into an unmodifiable
     * list, so later changes to the list passed in don't show through.
     */
    static final class BaselineResult {

        private final List<ChunkData> chunks;
        private final int serialisedCount;
        private final int failedCount;
        private final boolean degraded;
        /**
         * Chunks neither serialised nor given up when a timeout ended the capture; 0 for a normal
         * finish.
         */
        private final long missingChunks;

        BaselineResult(List<ChunkData> chunks, int serialisedCount, int failedCount,
                       boolean degraded, long missingChunks) {
            this.chunks = Collections.unmodifiableList(new ArrayList<>(chunks));
            this.serialisedCount = serialisedCount;
            this.failedCount = failedCount;
            this.degraded = degraded;
            this.missingChunks = missingChunks;
        }

        List<ChunkData> getChunks() {
            return chunks;
        }

        int getSerialisedCount() {
            return serialisedCount;
        }

        int getFailedCount() {
            return failedCount;
        }

        boolean isDegraded() {
            return degraded;
        }

        long getMissingChunks() {
            return missingChunks;
        }
    }

    /**
     * Upper bound on how many chains start opens at once.
     */
    static final int batchSize = 64;
    /**
     * 600 ticks is 30 seconds at the 50 ms per tick that the timeout message assumes.
     */
    static final long defaultTimeoutTicks = 600L;

    private final Plugin plugin;
    private final TaskScheduler scheduler;
    private final World world;
    private final int minChunkX;
    private final int minChunkZ;
    /**
     * Length of the Z range; a flat index i maps to chunk (minChunkX + i / zSpan, minChunkZ + i %
     * zSpan).
     */
    private final long zSpan;
    private final long chunkCount;
    private final long timeoutTicks;
    private final ChunkSource chunkSource;
    private final ChunkSerialiser serialiser;
    private final Logger logger;

    /**
     * Shared by all chains; it can run past chunkCount, which tells a chain there is nothing left
     * to claim.
     */
    private final AtomicLong nextIndex = new AtomicLong();
    /**
     * Chunks handled so far, whether serialised, failed or skipped; reaching chunkCount finishes
     * the capture.
     */
    private final AtomicLong resolvedCount = new AtomicLong();
    /**
     * Load failures raise neither this nor failedCount; such chunks are simply absent from the
     * result.
     */
    private final AtomicInteger serialisedCount = new AtomicInteger();
    private final AtomicInteger failedCount = new AtomicInteger();
    /**
     * Filled concurrently by the chains, in the order serialisations complete rather than
     * coordinate order.
     */
    private final ConcurrentLinkedQueue<ChunkData> capturedChunks = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean started = new AtomicBoolean();
    /**
     * Set once, by finish or cancel; each chain step checks it, so loads and serialisations that
     * come back afterwards are dropped.
     */
    private final AtomicBoolean finished = new AtomicBoolean();
    private final AtomicBoolean failureLogged = new AtomicBoolean();

    /**
     * Suppresses the completion callback even when it is set after finish has begun.
     */
    private volatile boolean cancelled;
    private volatile Consumer<BaselineResult> onComplete;
    private volatile TaskHandle timeoutTask;

    BaselineCapture(Plugin plugin, TaskScheduler scheduler, World world,
                    int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ,
                    long timeoutTicks, ChunkSource chunkSource,
                    ChunkSerialiser serialiser, Logger logger) {
        if (plugin == null) {
            throw new IllegalArgumentException("plugin must not be null");
        }
        if (scheduler == null) {
            throw new IllegalArgumentException("scheduler must not be null");
        }
        if (world == null) {
            throw new IllegalArgumentException("world must not be null");
        }
        if (minChunkX > maxChunkX || minChunkZ > maxChunkZ) {
            throw new IllegalArgumentException("chunk min coordinates must be <= max coordinates");
        }
        if (timeoutTicks <= 0L) {
            throw new IllegalArgumentException("timeoutTicks must be positive");
        }
        if (chunkSource == null) {
            throw new IllegalArgumentException("chunkSource must not be null");
        }
        if (serialiser == null) {
            throw new IllegalArgumentException("serialiser must not be null");
        }
        if (logger == null) {
            throw new IllegalArgumentException("logger must not be null");
        }
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.world = world;
        this.minChunkX = minChunkX;
        this.minChunkZ = minChunkZ;
        // Casting before subtracting keeps the sizes in long, so a range near the int limits can't
        // overflow. Example: X from -2 to 1 and Z from 5 to 7 give zSpan 3 and chunkCount 4 * 3 =
        // 12.
        this.zSpan = (long) maxChunkZ - minChunkZ + 1L;
        this.chunkCount = ((long) maxChunkX - minChunkX + 1L) * zSpan;
        this.timeoutTicks = timeoutTicks;
        this.chunkSource = chunkSource;
        this.serialiser = serialiser;
        this.logger = logger;
    }

    /**
     * Allowed once per instance; a second call throws IllegalStateException.
     */
    void start(Consumer<BaselineResult> onComplete) {
        if (onComplete == null) {
            throw new IllegalArgumentException("onComplete must not be null");
        }
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("baseline capture already started");
        }
        // Both assignments come before the first request: a chain can finish the capture
        // synchronously inside requestNextChunk, and finish needs onComplete and the timeout
        // handle to be set already.
        this.onComplete = onComplete;
        timeoutTask = scheduler.runLater(plugin, this::onTimeout, timeoutTicks);
        // Each chain keeps one chunk request in flight at a time.
        for (long i = 0L, n = Math.min((long) batchSize, chunkCount); i < n; i++) {
            // A smaller range starts fewer chains, e.g. 12 chunks start 12 chains while 1000
            // chunks start 64.
            requestNextChunk();
        }
    }

    /**
     * cancelled is set before finished is claimed, so a finish that already won still sees it
     * inside its delivery task. If cancel wins instead, no result is built and each chain stops at
     * its next finished check.
     */
    void cancel() {
        cancelled = true;
        if (finished.compareAndSet(false, true)) {
            cancelTimeout();
        }
    }

    /**
     * Claims indices until one load is left in flight, the range is used up or the capture has
     * ended. Chunks that fail synchronously are resolved and the loop moves on within the same
     * call rather than calling itself again.
     */
    private void requestNextChunk() {
        while (!finished.get()) {
            long index = nextIndex.getAndIncrement();
            if (index >= chunkCount) {
                return;
            }
            // Example with zSpan 3 and minimums (-2, 5): index 7 becomes chunk (-2 + 7 / 3, 5 + 7
            // % 3) = (0, 6).
            int chunkX = minChunkX + (int) (index / zSpan);
            int chunkZ = minChunkZ + (int) (index % zSpan);

            CompletableFuture<Chunk> future;
            try {
                future = chunkSource.getChunkAtAsync(chunkX, chunkZ);
            } catch (RuntimeException ex) {
                logFailure(chunkX, chunkZ, ex);
                // A true result means this was the last chunk or the capture already ended, so the
                // chain stops.
                if (resolveOne()) {
                    return;
                }
                continue;
            }
            if (future == null) {
                if (resolveOne()) {
                    return;
                }
                continue;
            }
            // An already completed future is read at once instead of through whenComplete; a
            // failed or cancelled future, or a null chunk, counts as resolved.
            if (future.isDone()) {
                Chunk chunk = takeChunk(future, chunkX, chunkZ);
                if (chunk == null) {
                    if (resolveOne()) {
                        return;
                    }
                    continue;
                }
                scheduleSerialise(chunkX, chunkZ, chunk);
                return;
            }
            // The chain resumes in onChunkLoaded once the load completes, on the thread that
            // completes the future.
            future.whenComplete((chunk, ex) -> onChunkLoaded(chunkX, chunkZ, chunk, ex));
            return;
        }
    }

    /**
     * An exception from the future, possibly wrapped in CompletionException, is logged and then
     * handled like a null chunk.
     */
    private void onChunkLoaded(int chunkX, int chunkZ, Chunk chunk, Throwable ex) {
        if (finished.get()) {
            return;
        }
        if (ex != null) {
            logFailure(chunkX, chunkZ, ex);
            chunk = null;
        }
        if (chunk == null) {
            if (!resolveOne()) {
                requestNextChunk();
            }
            return;
        }
        scheduleSerialise(chunkX, chunkZ, chunk);
    }

    /**
     * If the scheduler refuses the task, the chunk is resolved as skipped and the chain goes on
     * with the next index.
     */
    private void scheduleSerialise(int chunkX, int chunkZ, Chunk chunk) {
        try {
            scheduler.runForRegion(plugin, world, chunkX, chunkZ,
                    () -> serialiseChunk(chunkX, chunkZ, chunk));
        } catch (RuntimeException ex) {
            logFailure(chunkX, chunkZ, ex);
            if (!resolveOne()) {
                requestNextChunk();
            }
        }
    }

    private void serialiseChunk(int chunkX, int chunkZ, Chunk chunk) {
        if (finished.get()) {
            return;
        }
        // Counted before serialising, so serialisedCount includes attempts that then fail.
        serialisedCount.incrementAndGet();
        ChunkData data = null;
        try {
            data = serialiser.serialise(chunk, chunkX, chunkZ);
        } catch (RuntimeException ex) {
            logFailure(chunkX, chunkZ, ex);
        }
        if (data != null) {
            capturedChunks.add(data);
        } else {
            failedCount.incrementAndGet();
        }
        if (!resolveOne()) {
            requestNextChunk();
        }
    }

    /**
     * Each call accounts for one chunk. With chunkCount 12 the twelfth call runs finish(false) and
     * returns true; finish's own guard keeps later calls harmless. It also returns true once a
     * timeout or cancel has ended the capture, telling the caller to stop its chain.
     */
    private boolean resolveOne() {
        if (resolvedCount.incrementAndGet() >= chunkCount) {
            finish(false);
            return true;
        }
        return finished.get();
    }

    /**
     * If a normal finish races with this timeout, the compare-and-set in finish decides which one
     * takes effect. The message turns ticks into seconds, e.g. 600 * 50 / 1000 = 30 s.
     */
    private void onTimeout() {
        if (finished.get()) {
            return;
        }
        long unresolved = Math.max(0L, chunkCount - resolvedCount.get());
        logger.warning("ReplayCore: Folia arena baseline capture timed out after "
                + (timeoutTicks * 50L / 1000L) + " s with " + unresolved + " of " + chunkCount
                + " chunk(s) unresolved; starting DEGRADED with the "
                + capturedChunks.size() + " chunk(s) captured so far.");
        finish(true);
    }

    /**
     * Only the first of finish or cancel gets past the compare-and-set, so a result is built and
     * delivered at most once.
     */
    private void finish(boolean degraded) {
        if (!finished.compareAndSet(false, true)) {
            return;
        }
        cancelTimeout();
        if (cancelled) {
            return;
        }
        // Example: a timeout with 12 chunks and 9 resolved reports 3 missing.
        long missing = degraded ? Math.max(0L, chunkCount - resolvedCount.get()) : 0L;
        BaselineResult result = new BaselineResult(new ArrayList<>(capturedChunks),
                serialisedCount.get(), failedCount.get(), degraded, missing);
        Consumer<BaselineResult> callback = onComplete;
        try {
            // cancelled is checked again inside the task because cancel can run after delivery has
            // been scheduled.
            scheduler.runNow(plugin, () -> {
                if (!cancelled) {
                    callback.accept(result);
                }
            });
        } catch (RuntimeException ex) {
            logger.warning("ReplayCore: could not deliver the Folia baseline result ("
                    + ex.getMessage() + "); the recording session will not start.");
        }
    }

    private void cancelTimeout() {
        TaskHandle handle = timeoutTask;
        if (handle != null) {
            handle.cancel();
        }
    }

    /**
     * For a failed future getNow throws CompletionException, and for a cancelled one
     * CancellationException; both are logged and give null.
     */
    private Chunk takeChunk(CompletableFuture<Chunk> future, int chunkX, int chunkZ) {
        try {
            return future.getNow(null);
        } catch (CompletionException | CancellationException ex) {
            logFailure(chunkX, chunkZ, ex);
            return null;
        }
    }

    /**
     * Only the first failure of this capture is written, and it reports the cause inside a
     * CompletionException instead of the wrapper.
     */
    private void logFailure(int chunkX, int chunkZ, Throwable ex) {
        if (!failureLogged.compareAndSet(false, true)) {
            return;
        }
        Throwable cause = (ex instanceof CompletionException && ex.getCause() != null)
                ? ex.getCause() : ex;
        logger.warning("ReplayCore: async chunk load failed at (" + chunkX + "," + chunkZ + "): "
                + cause.getClass().getName() + ": " + cause.getMessage()
                + " (further failures in this assembly are counted silently).");
    }
}
