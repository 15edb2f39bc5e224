package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.World;

import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.internal.legacy.ParticleRecord;
import uk.co.pridenia.replaycore.internal.legacy.ReplayHeaderSource.ChunkPayload;
import uk.co.pridenia.replaycore.internal.legacy.ReplayHeaderSource.ExtraWorld;
import uk.co.pridenia.replaycore.internal.modern.TerrainCaptureBudget;

/**
 * Captures chunks around players in worlds other than the arena world.
 *
 * <p>Chunk snapshots are taken on the calling thread (Bukkit chunk access is not
 * thread-safe), encoding happens on a private background thread, and encoded payloads are
 * handed to per-world pending queues that are collected by {@link #finish()}.</p>
 */
final class ExtraWorldCapture {
    // Hysteresis: check a player's surroundings every ~2 seconds.
    static final int TICK_INTERVAL = 40;
    // Default radius of chunks to capture around each player (radius 6 = up to 169 chunks per pass).
    static final int DEFAULT_CAPTURE_RADIUS = 6;
    // Hard per-world cap on distinct chunks captured (safety valve).
    static final int DEFAULT_MAX_CHUNKS_PER_WORLD = 16384;
    // Max background encode tasks in flight before new snapshot submission is paused.
    static final int DEFAULT_MAX_IN_FLIGHT = 128;
    // Default byte budget per extra world, in megabytes.
    static final int DEFAULT_VIEW_DISTANCE = 96;

    // Maximum time to wait for background encode tasks to finish at stop().
    private static final long SHUTDOWN_TIMEOUT_SECONDS = 5L;

    private final Arena arena;
    private final Logger logger;
    private final int captureRadius;
    private final int maxChunksPerWorld;
    private final int maxInFlight;
    private final int viewDistance;
    private final ExecutorService executor;

    private final Map<String, WorldState> worlds = new HashMap<String, WorldState>();

    /**
     * Counts encode tasks submitted and not yet finished, across all worlds. It is checked against
     * maxInFlight before new snapshots are taken.
     */
    private final AtomicInteger inFlight = new AtomicInteger(0);

    // Tick counter for hysteresis (only use on the Bukkit main thread via scanPlayers).
    private int tickCounter = 0;

    // Set once the recording session ends; stops further submission.
    private volatile boolean stopped = false;

    ExtraWorldCapture(Arena arena, Logger logger) {
        this(arena, logger, DEFAULT_CAPTURE_RADIUS, DEFAULT_MAX_CHUNKS_PER_WORLD,
                DEFAULT_MAX_IN_FLIGHT, DEFAULT_VIEW_DISTANCE);
    }

    /** Constructor with explicit viewDistanceChunks parameter. */
    ExtraWorldCapture(Arena arena, Logger logger, int viewDistanceChunks) {
        this(arena, logger, DEFAULT_CAPTURE_RADIUS, DEFAULT_MAX_CHUNKS_PER_WORLD,
                DEFAULT_MAX_IN_FLIGHT, viewDistanceChunks);
    }

    ExtraWorldCapture(Arena arena, Logger logger,
                      int captureRadiusChunks, int maxChunksPerWorld, int maxInFlight) {
        this(arena, logger, captureRadiusChunks, maxChunksPerWorld, maxInFlight, DEFAULT_VIEW_DISTANCE);
    }

    /** Full constructor. */
    ExtraWorldCapture(Arena arena, Logger logger,
                      int captureRadiusChunks, int maxChunksPerWorld, int maxInFlight,
                      int viewDistanceChunks) {
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        if (logger == null) {
            throw new IllegalArgumentException("logger must not be null");
        }
        if (captureRadiusChunks < 0) {
            throw new IllegalArgumentException("captureRadiusChunks must be >= 0");
        }
        if (maxChunksPerWorld < 0) {
            throw new IllegalArgumentException("maxChunksPerWorld must be >= 0");
        }
        if (maxInFlight < 1) {
            throw new IllegalArgumentException("maxInFlight must be >= 1");
        }

        this.arena = arena;
        this.logger = logger;
        this.captureRadius = captureRadiusChunks;
        this.maxChunksPerWorld = maxChunksPerWorld;
        this.maxInFlight = maxInFlight;
        this.viewDistance = viewDistanceChunks;
        // Single background thread so encodes don't overlap and encoder failures are isolated.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "replaycore-legacy-extraworld");
                // Daemon, so the encode thread does not keep the JVM from exiting; it also runs
                // just below normal priority.
                t.setDaemon(true);
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        });
    }

    /** Per-world capture state. All mutations to chunkKeys/bounds happen on the main thread only. */
    private static final class WorldState {
        /**
         * Keys of chunks captured or being attempted. A key is removed again when its attempt
         * fails, so a later pass retries that chunk.
         */
        final Set<Long> chunkKeys = new HashSet<Long>();
        final ConcurrentLinkedQueue<ChunkPayload> pending =
                new ConcurrentLinkedQueue<ChunkPayload>();
        // Keys whose background encode failed; released from chunkKeys on the main thread.
        final ConcurrentLinkedQueue<Long> failedKeys = new ConcurrentLinkedQueue<Long>();
        /**
         * Counts chunks submitted for this world minus those that failed or were dropped.
         * Successfully queued payloads stay counted, so this acts as the chunk-count cap rather
         * than as a backlog.
         */
        final AtomicInteger inFlight = new AtomicInteger(0);
        // Byte budget; encoded payloads that do not fit are dropped.
        final TerrainCaptureBudget store;

        boolean hasBounds = false;
        int minX, minZ, maxX, maxZ;

        WorldState(int viewDistance) {
            this.store = TerrainCaptureBudget.ofMegabytes(viewDistance);
        }

        /**
         * Bounds are in block coordinates covering whole chunks, e.g. chunk -1 spans blocks -16 to
         * -1 and chunk 2 spans 32 to 47.
         */
        void expandBounds(int chunkX, int chunkZ) {
            int x0 = chunkX << 4;
            int z0 = chunkZ << 4;
            int x1 = x0 + 15;
            int z1 = z0 + 15;
            if (!hasBounds) {
                hasBounds = true;
                minX = x0; minZ = z0; maxX = x1; maxZ = z1;
            } else {
                if (x0 < minX) minX = x0;
                if (z0 < minZ) minZ = z0;
                if (x1 > maxX) maxX = x1;
                if (z1 > maxZ) maxZ = z1;
            }
        }
    }

    /** Pack (chunkX, chunkZ) into one 64-bit key for set dedup. */
    private static long chunkKey(int chunkX, int chunkZ) {
        // X takes the high 32 bits. Z is masked so a negative Z does not sign-extend over X, e.g.
        // (1, -1) gives 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    /**
     * Scan all given players; capture the loaded chunks around each player in an extra world.
     *
     * <p><b>Must be called on the Bukkit main thread</b> (chunk HANDLING must be on the
     * main thread; the actual snapshot is taken here, the encode is dispatched to the
     * background thread inside {@link #submitSnapshot}).</p>
     *
     * <p><b>Hysteresis</b>: this method maintains an internal 40-tick counter and only
     * performs the full scan every 40 ticks (~2 s). Callers can invoke it every tick safely.</p>
     */
    void scanPlayers(java.util.List<ParticleRecord> players) {
        if (stopped) {
            return;
        }
        if (players == null || players.isEmpty()) {
            return;
        }

        // Hysteresis: gate the full scan to once every TICK_INTERVAL.
        tickCounter++;
        // The counter advances only on calls that reach here, with a non-empty list while running.
        // The first scan therefore happens on the 40th such call.
        if (tickCounter < TICK_INTERVAL) {
            return;
        }
        // Reset before the remaining guards, so a scan skipped by them waits another full
        // interval.
        tickCounter = 0;

        // Respect the radius==0 opt-out and stop adding work if backlog is already too large.
        if (captureRadius == 0 || maxChunksPerWorld == 0) {
            return;
        }
        // Backlog check across all worlds; loadChunksAround repeats it for each chunk.
        if (inFlight.get() >= maxInFlight) {
            return;
        }

        for (int i = 0; i < players.size(); i++) {
            ParticleRecord p = players.get(i);
            if (p == null) {
                continue;
            }
            String worldName = p.getWorld();
            if (worldName == null || worldName.isEmpty()) {
                continue;
            }
            if (worldName.equals(arena.getWorldName())) {
                continue; // arena world is skipped here
            }

            // Resolve a center block-column inside the player world at the player's (x, z).
            int centerBX = (int) Math.floor(p.getX());
            int centerBZ = (int) Math.floor(p.getZ());

            // floor keeps negative positions in the right column, e.g. x = -0.5 gives block -1,
            // where a plain cast would give 0.
            loadChunksAround(worldName, centerBX, centerBZ);
        }
    }

    /**
     * For a given world name and center block column, snapshot the surrounding loaded chunks
     * and submit them for encoding. Runs on the main thread.
     */
    private void loadChunksAround(String worldName, int centerBX, int centerBZ) {
        World world;
        try {
            world = Bukkit.getWorld(worldName);
        } catch (Throwable t) {
            return;
        }
        if (world == null) {
            return;
        }

        // State is created on the first visit even if nothing is captured, so the map can hold
        // worlds with no pending payloads.
        WorldState state = worlds.get(worldName);
        if (state == null) {
            state = new WorldState(viewDistance);
            worlds.put(worldName, state);
        }
        // Release keys of chunks whose encode failed so this pass can retry them.
        Long failedKey;
        while ((failedKey = state.failedKeys.poll()) != null) {
            state.chunkKeys.remove(failedKey);
        }

        // Once a world is over its byte budget or chunk count, stop attempting capture.
        if (state.store.isExhausted()) {
            return;
        }
        // Chunk-count guard.
        if (state.inFlight.get() >= maxChunksPerWorld) {
            return;
        }

        // The arithmetic shift rounds toward negative infinity, e.g. block -1 is chunk -1 and
        // block 17 is chunk 1.
        int centerCX = centerBX >> 4;
        int centerCZ = centerBZ >> 4;

        // Scans a (2r+1) by (2r+1) square of chunks around the center chunk.
        for (int cx = centerCX - captureRadius; cx <= centerCX + captureRadius; cx++) {
            for (int cz = centerCZ - captureRadius; cz <= centerCZ + captureRadius; cz++) {
                // Re-check guards each iteration so we stop quickly when exhausted.
                if (state.inFlight.get() >= maxChunksPerWorld) {
                    return;
                }
                if (this.inFlight.get() >= maxInFlight) {
                    return;
                }

                long key = chunkKey(cx, cz);
                // The key is claimed before the checks; each failure path below removes it again.
                if (!state.chunkKeys.add(key)) {
                    continue; // already captured
                }

                // Only chunks that are already loaded are captured.
                boolean isLoadedChunk;
                try {
                    isLoadedChunk = world.isChunkLoaded(cx, cz);
                } catch (Throwable t) {
                    // Lookup failed — skip it so it can be retried next pass.
                    state.chunkKeys.remove(key);
                    continue;
                }
                if (!isLoadedChunk) {
                    // Not currently loaded — remove from capture set and move on.
                    state.chunkKeys.remove(key);
                    continue;
                }
                // Chunk is already loaded: retrieve the snapshot without triggering generation.
                ChunkSnapshot snap;
                try {
                    Chunk c = world.getChunkAt(cx, cz);
                    snap = ChunkCapture.takeSnapshot(c, cx, cz, logger);
                } catch (Throwable t) {
                    // Snapshot failed — remove so we retry next pass.
                    state.chunkKeys.remove(key);
                    continue;
                }
                if (snap == null) {
                    // No snapshot — remove so we retry next pass
                    state.chunkKeys.remove(key);
                    continue;
                }

                // Successfully snapshotting — update bounds and submit background encode.
                state.expandBounds(cx, cz);
                state.inFlight.incrementAndGet();
                submitSnapshot(worldName, state, snap, cx, cz);
            }
        }
    }

    /**
     * Submit a pre-taken {@link ChunkSnapshot} to the background encode thread.
     * The snapshot is captured on the main thread BEFORE this call; {@link ChunkCapture#encodeChunk}
     * reads from it safely on the background thread.
     *
     * @param worldName world name (for budget warnings)
     * @param state per-world capture state
     * @param snap pre-taken chunk snapshot (must not be null)
     * @param chunkX chunk column X
     * @param chunkZ chunk column Z
     */
    private void submitSnapshot(final String worldName,
                                final WorldState state,
                                final ChunkSnapshot snap,
                                final int chunkX,
                                final int chunkZ) {
        // The global count rises before execute and falls in the task's finally block. It also
        // falls below if execution is rejected, e.g. after finish or cancel has shut the executor
        // down.
        inFlight.incrementAndGet();

        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        ChunkPayload payload =
                                ChunkCapture.encodeChunk(snap, chunkX, chunkZ, logger);
                        if (payload == null) {
                            // encodeChunk returned null — nothing to queue
                            state.inFlight.decrementAndGet();
                            return;
                        }

                        // Only payloads that fit the byte budget are queued. A rejected payload
                        // also stops counting toward the per-world chunk cap.
                        if (state.store.tryReserve(payload.getPayloadSize())) {
                            state.pending.add(payload);
                        } else {
                            state.inFlight.decrementAndGet();
                            state.store.logExhaustion(logger, worldName);
                        }
                    } catch (Throwable t) {
                        state.inFlight.decrementAndGet();
                        state.failedKeys.add(chunkKey(chunkX, chunkZ));
                        logger.log(Level.WARNING, "ReplayCore legacy multi-world capture: failed to encode chunk "
                                + chunkX + "," + chunkZ + " in world " + worldName, t);
                    } finally {
                        inFlight.decrementAndGet();
                    }
                }
            });
        } catch (RuntimeException re) {
            // Executor rejected the task — drop silently.
            inFlight.decrementAndGet();
            state.inFlight.decrementAndGet();
        }
    }

    /**
     * Returns true if the given block position in the named world is within the bounds
     * of previously captured chunks.
     *
     * <p>Must only be called on the Bukkit main thread (accesses {@code bounds} which is
     * only mutated on the main thread via {@link #loadChunksAround}).</p>
     */
    boolean isWithinCapture(String worldName, int blockX, int blockZ) {
        // The bounds form one rectangle around all captured chunks, so uncaptured chunks inside it
        // also count as within.
        if (worldName == null || worldName.isEmpty()) {
            return false;
        }
        if (worldName.equals(arena.getWorldName())) {
            return false;
        }
        WorldState state = worlds.get(worldName);
        if (state == null || !state.hasBounds) {
            return false;
        }
        return blockX >= state.minX && blockX <= state.maxX
                && blockZ >= state.minZ && blockZ <= state.maxZ;
    }

    /** Number of distinct extra worlds that have at least one pending chunk payload. */
    int capturedWorldCount() {
        // Reads the main-thread world map, while the encode thread may still be adding to the
        // pending queues.
        int count = 0;
        for (Map.Entry<String, WorldState> e : worlds.entrySet()) {
            if (e.getKey().equals(arena.getWorldName())) {
                continue;
            }
            if (!e.getValue().pending.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Shut down the background encode thread (waiting up to SHUTDOWN_TIMEOUT_SECONDS for
     * in-flight tasks), drain every pending queue, and return the final list of
     * {@link ExtraWorld} transport records.
     *
     * @return list of {@link ExtraWorld} records (never null, may be empty)
     */
    List<ExtraWorld> finish() {
        // Set first so scanPlayers stops submitting before the executor is shut down.
        stopped = true;
        executor.shutdown();
        try {
            // Wait for all queued encode tasks to finish.
            if (!executor.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // Timed out — force cancel remaining tasks.
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }

        List<ExtraWorld> result = new java.util.ArrayList<ExtraWorld>();
        // Result order follows HashMap iteration and is not stable.
        for (Map.Entry<String, WorldState> e : worlds.entrySet()) {
            if (e.getKey().equals(arena.getWorldName())) {
                continue;
            }
            WorldState state = e.getValue();
            if (state.pending.isEmpty()) {
                continue;
            }
            // Copies the queue contents at this moment; payloads added afterwards by a task still
            // running are not included.
            List<ChunkPayload> drained = new java.util.ArrayList<ChunkPayload>(state.pending);
            result.add(new ExtraWorld(e.getKey(), drained));
        }

        if (!result.isEmpty()) {
            logger.info("ReplayCore legacy multi-world capture: " + result.size()
                    + " extra dimension(s) captured.");
        }
        return result;
    }

    /**
     * Forcibly stops all in-flight encode tasks without waiting.
     */
    void cancel() {
        // Payloads already queued stay in the pending queues; running tasks may be interrupted
        // mid-encode.
        stopped = true;
        executor.shutdownNow();
    }
}
