package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.World;

import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.internal.legacy.ParticleRecord;
import uk.co.pridenia.replaycore.internal.legacy.ReplayHeaderSource;
import uk.co.pridenia.replaycore.internal.modern.TerrainCaptureBudget;

/**
 * Passive terrain capture.
 *
 * <p>Only the cheap, main-thread part is done on the caller's thread — taking a
 * {@link org.bukkit.ChunkSnapshot} of a chunk — and the encoding is handed off to a
 * dedicated background thread. Capture sources:
 *
 * <ul>
 *   <li>loaded chunks within the capture radius of each record passed to
 *       {@link #captureNearEntities(List)},</li>
 *   <li>and a background sweep of a world's already-loaded chunks via
 *       {@link #captureLoadedChunks(World)}.</li>
 * </ul>
 *
 * <p>It runs on a single background thread, keeps a hard cap on how many chunks it will
 * capture per session plus a size budget, and de-duplicates so each chunk is only ever
 * snapshotted once.
 *
 * <p>Entirely best-effort: every step swallows exceptions, so a failure can only ever
 * degrade capture quality.
 */
final class ChunkSnapshotCollector {

    /** Default capture radius, in chunks, around each record's position. */
    static final int DEFAULT_CAPTURE_RADIUS = 6;
    /** Default upper bound on chunks captured per session. */
    static final int DEFAULT_MAX_CHUNKS = 16384;
    /** Default capture budget in megabytes. */
    static final int DEFAULT_BUFFER_SIZE = 96;
    /** Default number of snapshots submitted per capture call. */
    static final int DEFAULT_PER_TICK_BUDGET = 1;
    /** Default ceiling on snapshots submitted but not yet encoded. */
    static final int DEFAULT_MAX_IN_FLIGHT = 128;

    /** How long to wait for the worker to drain on stop before giving up. */
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 5L;

    private final Arena arena;
    private final Logger logger;
    private final int captureRadiusChunks;
    private final int maxChunks;
    private final int perTickBudget;
    private final int maxInFlight;
    private final TerrainCaptureBudget limiter;

    /** Encoding runs here, entirely off the main thread. */
    private final ExecutorService executor;

    /**
     * Read and written only by the main-thread capture path — no synchronisation needed.
     * Marks every chunk we have already captured (by encoded {@code chunkKey}) so a chunk
     * is never snapshotted twice.
     */
    private final Set<Long> seenChunkKeys = new HashSet<Long>();

    /**
     * Worker-produced finished payloads, and the count captured. {@code completedCaptures}
     * is read on the main thread after the worker has drained.
     * {@code savedCount} is the number of slots taken; {@code pendingCount} is how many
     * snapshots have been submitted but are not yet done — together they gate the
     * submission budget.
     */
    private final ConcurrentLinkedQueue<ReplayHeaderSource.ChunkPayload> completedCaptures
            = new ConcurrentLinkedQueue<ReplayHeaderSource.ChunkPayload>();
    /**
     * May climb past maxChunks, since every payload that passes the budget increments it; all
     * gates compare with >=.
     */
    private final AtomicInteger savedCount = new AtomicInteger(0);
    private final AtomicInteger pendingCount = new AtomicInteger(0);

    private volatile boolean stopped = false;

    /** Defaults radius, capacity and budget, with a {@value #DEFAULT_BUFFER_SIZE} MB limit. */
    ChunkSnapshotCollector(Arena arena, Logger logger) {
        this(arena, logger, DEFAULT_CAPTURE_RADIUS, DEFAULT_MAX_CHUNKS,
                DEFAULT_PER_TICK_BUDGET, DEFAULT_MAX_IN_FLIGHT, DEFAULT_BUFFER_SIZE);
    }

    /** Defaults the radius and capacity with a configured megabyte limit. */
    ChunkSnapshotCollector(Arena arena, Logger logger, int mbCap) {
        this(arena, logger, DEFAULT_CAPTURE_RADIUS, DEFAULT_MAX_CHUNKS,
                DEFAULT_PER_TICK_BUDGET, DEFAULT_MAX_IN_FLIGHT, mbCap);
    }

    ChunkSnapshotCollector(Arena arena, Logger logger, int captureRadiusChunks, int maxChunks, int perTickBudget, int maxInFlight) {
        this(arena, logger, captureRadiusChunks, maxChunks, perTickBudget, maxInFlight, DEFAULT_BUFFER_SIZE);
    }

    /** @param perTickBudget max snapshots submitted per capture call */
    ChunkSnapshotCollector(Arena arena, Logger logger, int captureRadiusChunks, int maxChunks, int perTickBudget, int maxInFlight, int mbCap) {
        // A radius or maxChunks of 0 is accepted and disables capture. perTickBudget and
        // maxInFlight must be at least 1, or no snapshot could ever be submitted.
        if ((arena == null))
            throw new IllegalArgumentException("arena must not be null");
        if ((logger == null))
            throw new IllegalArgumentException("logger must not be null");
        if ((captureRadiusChunks < 0))
            throw new IllegalArgumentException("captureRadiusChunks must be >= 0");
        if ((maxChunks < 0))
            throw new IllegalArgumentException("maxChunks must be >= 0");
        if ((perTickBudget < 1))
            throw new IllegalArgumentException("perTickBudget must be >= 1");
        if ((maxInFlight < 1))
            throw new IllegalArgumentException("maxInFlight must be >= 1");

        this.arena = arena;
        this.logger = logger;
        this.captureRadiusChunks = captureRadiusChunks;
        this.maxChunks = maxChunks;
        this.perTickBudget = perTickBudget;
        this.maxInFlight = maxInFlight;
        this.limiter = TerrainCaptureBudget.ofMegabytes(mbCap);

        // Single daemon "terrain" thread — encodes snapshots without touching the world.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                // Daemon thread, so a worker still encoding never keeps the JVM alive at shutdown.
                Thread thread = new Thread(runnable, "replaycore-legacy-terrain");
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1); // below normal priority.
                return thread;
            }
        });
    }

    /** Collision-free key for a chunk's coordinates. */
    private static long chunkKey(int chunkX, int chunkZ) {
        // X fills the high 32 bits and Z the low 32. Z is masked so a negative Z does not
        // sign-extend into the X half. Example: (1, -1) gives 0x00000001_FFFFFFFF; without the
        // mask the XOR would give 0xFFFFFFFE_FFFFFFFF.
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    // Main-thread only, no synchronisation needed.

    /**
     * Marks the given chunks as already captured so they are not snapshotted again.
     */
    void markSeen(List<ReplayHeaderSource.ChunkPayload> chunks) {
        // A null list is a no-op.
        if ((chunks == null))
            return;
        for (int i = 0; i < chunks.size(); i++) {
            ReplayHeaderSource.ChunkPayload chunk = chunks.get(i);
            // Chunks already held as payloads count as captured, so the collector will not
            // snapshot them again.
            seenChunkKeys.add(chunkKey(chunk.getChunkX(), chunk.getChunkZ()));
        }
    }

    /**
     * Background sweep: snapshots already-loaded chunks of {@code world} that have not been
     * captured yet, within the per-call budget and the in-flight and session caps. Strictly
     * best-effort: never throws.
     */
    void captureLoadedChunks(World world) {
        // maxChunks 0 turns the sweep off entirely.
        if ((stopped) || (world == null) || (maxChunks == 0))
            return;
        if ((limiter.isExhausted()))
            return;
        Chunk[] loaded;
        try {
            loaded = world.getLoadedChunks();
        } catch (Throwable t) {
            return;
        }
        if ((loaded == null))
            return;

        int budget = perTickBudget;
        for (Chunk chunk : loaded) {
            // Checked before each chunk. savedCount + pendingCount counts both finished and queued
            // chunks, so submissions never outrun the session cap.
            if ((budget <= 0) || (pendingCount.get() >= maxInFlight)
                    || (savedCount.get() + pendingCount.get() >= maxChunks)) {
                break;
            }
            int chunkX = chunk.getX();
            int chunkZ = chunk.getZ();
            // Set.add tests and reserves in one call. A chunk whose snapshot then fails stays
            // marked and is not retried.
            if (!seenChunkKeys.add(chunkKey(chunkX, chunkZ))) { // already seen.
                continue;
            }
            ChunkSnapshot snapshot = ChunkCapture.takeSnapshot(
                    chunk, chunkX, chunkZ, logger);
            // The per-call budget is spent only when a snapshot was actually handed to the worker.
            if ((snapshot != null)) {
                submitSnapshot(snapshot, chunkX, chunkZ);
                budget--;
            }
        }
    }

    /**
     * Snapshots loaded chunks within {@link #captureRadiusChunks} of any record in
     * {@code particles}, in the arena's world. Only chunks already loaded are touched,
     * the per-call budget and caps apply, and a chunk is never snapshotted twice. A no-op
     * when the radius or the cap is {@code 0}. Strictly best-effort: never throws.
     */
    void captureNearEntities(List<ParticleRecord> particles) {
        if ((stopped) || (particles == null) || (particles.isEmpty()))
            return;
        if ((captureRadiusChunks == 0) || (maxChunks == 0))
            return;
        if ((limiter.isExhausted()))
            return;
        if ((savedCount.get() + pendingCount.get() >= maxChunks))
            return;
        if ((pendingCount.get() >= maxInFlight))
            return;

        World world;
        try {
            world = Bukkit.getWorld(arena.worldName());
        } catch (Throwable t) {
            return;
        }
        if ((world == null))
            return;

        int budget = perTickBudget;
        for (int i = 0; i < particles.size() && budget > 0; i++) {
            ParticleRecord particle = particles.get(i);
            if ((particle == null))
                continue;
            // Math.floor runs before the cast so negative coordinates round down, and >> 4 divides
            // by 16 toward negative infinity. Example: x = -0.5 floors to -1, giving chunk -1; a
            // plain (int) cast would give 0 and chunk 0.
            int centreCx = (int) Math.floor(particle.getX()) >> 4;
            int centreCz = (int) Math.floor(particle.getZ()) >> 4;
            // Scans a (2r+1) x (2r+1) square: with the default radius 6 that is 169 chunks per
            // record, cut short once the budget reaches zero.
            for (int cx = centreCx - captureRadiusChunks;
                 (cx <= centreCx + captureRadiusChunks) && (budget > 0); cx++) {
                for (int cz = centreCz - captureRadiusChunks;
                     (cz <= centreCz + captureRadiusChunks) && (budget > 0); cz++) {
                    // Rechecked per chunk because each submission raises pendingCount, and the
                    // worker lowers it concurrently.
                    if ((pendingCount.get() >= maxInFlight) || (savedCount.get() + pendingCount.get() >= maxChunks))
                        return;

                    long key = chunkKey(cx, cz);
                    // contains, not add, so an unloaded chunk stays unmarked and can be captured
                    // once it loads.
                    if (seenChunkKeys.contains(key) || !world.isChunkLoaded(cx, cz))
                        continue;

                    // Marked before snapshotting so a failed snapshot is not retried on later
                    // calls.
                    seenChunkKeys.add(key); // reserve before budget.
                    ChunkSnapshot snapshot = ChunkCapture.takeSnapshot(
                            world.getChunkAt(cx, cz), cx, cz, logger);
                    if ((snapshot != null)) {
                        submitSnapshot(snapshot, cx, cz);
                        budget--;
                    }
                }
            }
        }
    }

    /**
     * Hands one snapshot to the worker. pendingCount goes up here and down exactly once, either in
     * the task's finally or in the rejection catch.
     */
    private void submitSnapshot(final ChunkSnapshot snapshot, final int chunkX, final int chunkZ) {
        pendingCount.incrementAndGet();
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Tasks queued before the cap filled skip encoding once it has.
                        if ((savedCount.get() >= maxChunks))
                            return;
                        ReplayHeaderSource.ChunkPayload payload = ChunkCapture.encodeChunk(snapshot, chunkX, chunkZ, logger);
                        if ((payload == null))
                            return;

                        // A payload that does not fit the size budget is dropped without taking a
                        // slot.
                        if (!limiter.tryReserve(payload.getPayloadSize())) {
                            limiter.logExhaustion(logger, arena.worldName());
                            return;
                        }

                        // only count chunks that passed encoding and the size budget.
                        int slot = savedCount.getAndIncrement();
                        // getAndIncrement gives each payload a unique slot. A slot at or past
                        // maxChunks means the cap filled between the check and here, so the
                        // payload is discarded.
                        if (slot < maxChunks) {
                            completedCaptures.add(payload);
                        }
                    } catch (Throwable t) {
                        // Best-effort — an unexpected error loses this chunk's terrain only.
                    } finally {
                        pendingCount.decrementAndGet();
                    }
                }
            });
        } catch (RuntimeException e) { // best-effort.
            // execute rejects after shutdown; undo the increment so the counts stay balanced.
            pendingCount.decrementAndGet();
        }
    }

    // Lifecycle (main thread).

    /**
     * Stops accepting work, waits briefly for the worker to finish the chunks already
     * submitted, then returns every terrain payload it managed to capture. Call once, at
     * the end of a recording session.
     */
    List<ReplayHeaderSource.ChunkPayload> finish() {
        // Set first, so capture calls arriving after this return early instead of submitting to a
        // shut-down executor.
        stopped = true;
        executor.shutdown();
        try {
            // Waits at most 5 seconds. On timeout shutdownNow interrupts the worker, and payloads
            // already queued are still returned.
            if ((!executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)))
                executor.shutdownNow();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
        // The worker has finished (or been abandoned); copy whatever it produced.
        List<ReplayHeaderSource.ChunkPayload> result = new ArrayList<ReplayHeaderSource.ChunkPayload>(completedCaptures.size());
        // Copied into a new list, so the caller never holds the live queue.
        result.addAll(completedCaptures);
        return result;
    }

    /**
     * Abandons the session's terrain without waiting. The worker is told to stop promptly;
     * its pending and in-progress chunk encodes are dropped. Never throws.
     */
    void abort() {
        // Tasks dropped by shutdownNow never run their finally, leaving pendingCount raised.
        // stopped keeps every capture path from submitting again.
        stopped = true;
        executor.shutdownNow();
    }
}
