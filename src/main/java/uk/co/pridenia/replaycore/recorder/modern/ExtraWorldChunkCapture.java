package uk.co.pridenia.replaycore.recorder.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.ReplayMetadata;
import uk.co.pridenia.replaycore.internal.modern.ReplayWorld.ChunkData;
import uk.co.pridenia.replaycore.internal.modern.ReplayWorld.WorldEntry;
import uk.co.pridenia.replaycore.internal.modern.TerrainCaptureBudget;

/**
 * Multi-world terrain capture. Captures a window of chunks around tracked players in every world they
 * visit, either by scanning loaded chunks directly or through an asynchronous {@link ChunkDispatcher},
 * within a per-world chunk cap and encoder budget.
 *
 * <p>Observation is pull-based: {@link #tick(List)} sweeps every {@link #SWEEP_INTERVAL_TICKS} calls.
 * Chunks of the arena world are tracked too, but are excluded from {@link #collectExtraWorlds()},
 * {@link #countExtraWorlds()} and {@link #isCaptured(String, int, int)}.</p>
 */
final class ExtraWorldChunkCapture {

    /** Sweep cadence in ticks. */
    static final int SWEEP_INTERVAL_TICKS = 40;

    /** Default capture radius around a player, in chunks ({@code 6} -> a 13x13 grid). */
    static final int DEFAULT_CAPTURE_RADIUS = 6;

    /** Default per-world chunk cap. */
    static final int DEFAULT_MAX_CHUNKS = 16384;

    /** Default encoder budget capacity per world. */
    static final int DEFAULT_CACHE_SIZE = 96;

    /** Maximum concurrently in-flight dispatched chunk loads across all worlds. */
    static final int MAX_IN_FLIGHT = 64;

    /** Maximum new chunks queued for capture per sweep. */
    static final int MAX_NEW_CHUNKS_PER_SWEEP = 24;

    /** Arena - its world is excluded from the extra-world results. */
    private final Arena arena;
    private final Logger logger;

    /** Capture radius and per-world cap, fixed at construction. */
    private final int captureRadiusChunks;
    private final int maxChunksPerWorld;

    /** Asynchronous chunk-load dispatcher, or {@code null} to scan loaded chunks synchronously. */
    private final ChunkDispatcher dispatcher;

    /** When set, dispatched loads also count against {@link #MAX_NEW_CHUNKS_PER_SWEEP}. */
    private final boolean throttled;

    /** Encoder budget capacity for each world's window. */
    private final int encoderCapacity;

    /** Per-world window, keyed by world name. */
    private final Map<String, WorldWindow> worlds = new ConcurrentHashMap<String, WorldWindow>();

    /**
     * Chunk loads dispatched to {@link #dispatcher} whose callback has not yet run. {@link #MAX_IN_FLIGHT}
     * caps the concurrency.
     */
    private final AtomicInteger inFlight = new AtomicInteger();

    /**
     * Set when {@link #finalise(long)} gives up waiting. Every continuation of an already-dispatched load
     * checks it before touching window state, so a load that resolves after the capture has been sealed is
     * discarded; its budget was never reserved, so nothing leaks.
     */
    private final AtomicBoolean sealed = new AtomicBoolean(false);

    /**
     * Count of chunk loads still pending when the capture was sealed. A non-zero value means the
     * extra-world terrain of this archive is partial.
     */
    private final AtomicInteger droppedChunks = new AtomicInteger();

    /** Ticks accumulated since the last sweep. */
    private int sweepTicks = 0;

    /** New-chunk queue budget consumed during the current sweep. */
    private int newChunksThisSweep = 0;

    /** Bounded wait for {@link #finalise()} to drain in-flight chunk loads. */
    static final long FINALISE_WAIT_MILLIS = 3000L;

    /**
     * {@link #finalise(long)} stops waiting early once the in-flight count has not dropped for this
     * long, so a stalled drain does not use up the whole bound.
     */
    static final long STALL_WINDOW_MILLIS = 250L;

    /** Dispatcher for a chunk load of {@code worldName} at ({@code chunkX}, {@code chunkZ}). */
    @FunctionalInterface
    interface ChunkDispatcher {
        /**
         * Every dispatch must invoke the callback exactly once. Its finally block is the only
         * place that releases the in-flight slot taken in dispatchChunk.
         */
        void dispatch(String worldName, int chunkX, int chunkZ, ChunkCallback callback);

        @FunctionalInterface
        interface ChunkCallback {
            void accept(String worldName, int chunkX, int chunkZ, ChunkData chunk);
        }
    }

    /** Per-world chunk window: the captured chunks plus their block-bounds extent. */
    private static final class WorldWindow {
        /**
         * Holds reserved keys, including loads still in flight, so it can be larger than chunks.
         * It is a concurrent set because dispatcher callbacks remove keys alongside the sweep.
         */
        final Set<Long> chunkKeys = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
        /**
         * Guarded by the window's monitor. Read it only through the synchronized methods.
         */
        final List<ChunkData> chunks = new ArrayList<ChunkData>();
        final TerrainCaptureBudget encoder;
        boolean hasBounds = false;
        /**
         * Inclusive block-coordinate bounds, valid only once hasBounds is true.
         */
        int minBlockX, minBlockZ, maxBlockX, maxBlockZ;

        WorldWindow(int capacity) {
            this.encoder = TerrainCaptureBudget.ofMegabytes(capacity);
        }

        /**
         * Charges only the encoder budget. The maxChunksPerWorld cap is checked by the callers.
         */
        synchronized boolean tryAdd(int chunkX, int chunkZ, ChunkData chunk) {
            // Budget before retention: charge the encoder budget
            // before the chunk becomes retained heap.
            // A refused charge leaves the snapshot untouched so every
            // already-captured chunk survives.
            if (!encoder.tryReserve(chunk.getPayloadSize())) {
                return false;
            }
            chunks.add(chunk);
            expandBounds(chunkX, chunkZ);
            return true;
        }

        /**
         * @return {@code true} when the encoder budget is exhausted - the caller stops probing.
         */
        boolean isFull() {
            return encoder.isExhausted();
        }

        synchronized List<ChunkData> snapshot() {
            return new ArrayList<ChunkData>(chunks);
        }

        synchronized int size() {
            return chunks.size();
        }

        synchronized boolean isWithinBounds(int x, int z) {
            return hasBounds && x >= minBlockX && x <= maxBlockX && z >= minBlockZ && z <= maxBlockZ;
        }

        private void expandBounds(int chunkX, int chunkZ) {
            // Chunk -1 covers blocks -16..-1, and chunk 2 covers blocks 32..47.
            int minX = chunkX * 16;
            int minZ = chunkZ * 16;
            int maxX = minX + 15;
            int maxZ = minZ + 15;
            if (!hasBounds) {
                hasBounds = true;
                minBlockX = minX;
                minBlockZ = minZ;
                maxBlockX = maxX;
                maxBlockZ = maxZ;
            } else {
                if (minX < minBlockX) {
                    minBlockX = minX;
                }
                if (minZ < minBlockZ) {
                    minBlockZ = minZ;
                }
                if (maxX > maxBlockX) {
                    maxBlockX = maxX;
                }
                if (maxZ > maxBlockZ) {
                    maxBlockZ = maxZ;
                }
            }
        }
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        // x fills the high 32 bits. z is masked so a negative z does not sign-extend over x: (1,
        // -1) gives 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) ^ (chunkZ & 0xFFFFFFFFL);
    }

    ExtraWorldChunkCapture(Arena arena, Logger logger) {
        this(
                arena,
                logger,
                DEFAULT_CAPTURE_RADIUS,
                DEFAULT_MAX_CHUNKS,
                null);
    }

    ExtraWorldChunkCapture(Arena arena, Logger logger, int captureRadiusChunks, int maxChunksPerWorld) {
        this(arena, logger, captureRadiusChunks, maxChunksPerWorld, null);
    }

    ExtraWorldChunkCapture(
            Arena arena, Logger logger,
            int captureRadiusChunks, int maxChunksPerWorld,
            ChunkDispatcher dispatcher) {
        this(
                arena,
                logger,
                captureRadiusChunks,
                maxChunksPerWorld,
                dispatcher,
                false);
    }

    ExtraWorldChunkCapture(
            Arena arena, Logger logger,
            int captureRadiusChunks, int maxChunksPerWorld,
            ChunkDispatcher dispatcher, boolean throttled) {
        this(arena, logger, captureRadiusChunks, maxChunksPerWorld, dispatcher, throttled, DEFAULT_CACHE_SIZE);
    }

    ExtraWorldChunkCapture(
            Arena arena, Logger logger,
            int captureRadiusChunks, int maxChunksPerWorld,
            ChunkDispatcher dispatcher, boolean throttled, int encoderCapacity) {
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        if (logger == null) {
            throw new IllegalArgumentException("logger must not be null");
        }
        // Zero is accepted for the radius and the cap, and tick() then captures nothing.
        if (captureRadiusChunks < 0) {
            throw new IllegalArgumentException("captureRadiusChunks must be >= 0");
        }
        if (maxChunksPerWorld < 0) {
            throw new IllegalArgumentException("maxChunksPerWorld must be >= 0");
        }
        this.arena = arena;
        this.logger = logger;
        this.captureRadiusChunks = captureRadiusChunks;
        this.maxChunksPerWorld = maxChunksPerWorld;
        this.dispatcher = dispatcher;
        this.throttled = throttled;
        this.encoderCapacity = encoderCapacity;
    }

    /**
     * On every {@link #SWEEP_INTERVAL_TICKS}-th call with a non-empty list, resets the per-sweep budget and
     * captures a window around each player's position in that player's world.
     *
     * @param players the tracked players' snapshots; {@code null} or empty lists are ignored
     */
    void tick(List<ReplayMetadata> players) {
        if (players == null || players.isEmpty()) {
            // An empty list does not advance sweepTicks.
            return;
        }
        // Counts only calls with a non-empty list, so a sweep runs on every 40th such call.
        sweepTicks++;
        if (sweepTicks < SWEEP_INTERVAL_TICKS) {
            return;
        }
        sweepTicks = 0;
        // The per-sweep budget is shared by every player and world in the sweep. Once one player's
        // grid uses it up, the remaining players add nothing new this sweep.
        newChunksThisSweep = 0;
        if (captureRadiusChunks == 0 || maxChunksPerWorld == 0) {
            return;
        }
        for (int i = 0; i < players.size(); i++) {
            ReplayMetadata snap = players.get(i);
            String worldName = snap.getWorldName();
            if (worldName == null || worldName.isEmpty()) {
                continue;
            }
            // Floor before the cast so negative positions round downward: x = -0.5 gives block -1,
            // where a plain cast would give 0.
            captureAround(worldName, (int) Math.floor(snap.getPosX()), (int) Math.floor(snap.getPosZ()));
        }
    }

    /**
     * Captures a window of chunks around a single player's block position in {@code worldName},
     * deduplicated against chunks already held for that world.
     */
    private void captureAround(String worldName, int blockX, int blockZ) {
        WorldWindow window = worlds.computeIfAbsent(worldName, k -> new WorldWindow(encoderCapacity));
        if (window.isFull()) {
            window.encoder.logExhaustion(
                    logger, worldName);
            return;
        }
        if (window.size() >= maxChunksPerWorld) {
            return;
        }

        // Only the direct path needs the Bukkit world; it stays null on the dispatcher path.
        World world = null;
        if (dispatcher == null) {
            world = Bukkit.getWorld(worldName);
            if (world == null) {
                return;
            }
        }
        // The arithmetic shift floors the division by 16: block -1 maps to chunk -1, and block 31
        // to chunk 1.
        int centreChunkX = blockX >> 4;
        int centreChunkZ = blockZ >> 4;
        // Scratch buffer and one-element output list, reused across the whole grid on the direct path.
        final int[] chunkBuf = new int[2];
        final List<ChunkData> out = dispatcher == null ? new ArrayList<ChunkData>(1) : null;
        final int radius = captureRadiusChunks;
        // The grid is (2r+1)^2 chunks, 169 at the default radius. The per-sweep and in-flight caps
        // usually stop a single sweep well before that.
        for (int chunkX = centreChunkX - radius; chunkX <= centreChunkX + radius; chunkX++) {
            for (int chunkZ = centreChunkZ - radius; chunkZ <= centreChunkZ + radius; chunkZ++) {
                if (window.isFull()) {
                    window.encoder.logExhaustion(
                            logger, worldName);
                    return;
                }
                if (window.size() >= maxChunksPerWorld) {
                    return;
                }
                long key = chunkKey(chunkX, chunkZ);
                // add() is both the duplicate check and the reservation. Every exit below that
                // does not keep the chunk must remove the key again.
                if (!window.chunkKeys.add(key)) {
                    continue;
                }
                if (dispatcher != null) {
                    // Without throttling, the dispatcher path is limited only by MAX_IN_FLIGHT,
                    // not by the per-sweep count.
                    if (throttled
                            && newChunksThisSweep >= MAX_NEW_CHUNKS_PER_SWEEP) {
                        // Per-sweep new-chunk budget exhausted: defer this
                        // chunk to a future sweep by leaving it unmarked
                        window.chunkKeys.remove(key);
                        // Stops the rest of this player's grid. The unmarked chunks are picked up
                        // by a later sweep.
                        return;
                    }
                    if (throttled) {
                        newChunksThisSweep++;
                    }
                    // Async dispatcher path: the chunk arrives later
                    // through onChunkLoaded.
                    if (!dispatchChunk(worldName, chunkX, chunkZ, key, window)) {
                        // In-flight budget exhausted: un-reserve this
                        // chunk and stop the scan; the next sweep
                        // retries once the budget frees.
                        window.chunkKeys.remove(key);
                        return;
                    }
                    continue;
                }
                // The direct path always honours the per-sweep cap, whatever the throttled
                // setting.
                if (newChunksThisSweep >= MAX_NEW_CHUNKS_PER_SWEEP) {
                    window.chunkKeys.remove(key);
                    return;
                }
                newChunksThisSweep++;
                // Direct (non-dispatcher) path.
                captureLoadedChunk(world, chunkX, chunkZ, key, window, chunkBuf, out);
            }
        }
    }

    /**
     * Synchronously captures one chunk via {@link ModernChunkCapture#captureRange} and stores it in the
     * window, rolling back the key reservation when nothing was captured or the budget refuses it.
     */
    private void captureLoadedChunk(
            World world,
            int chunkX,
            int chunkZ,
            long key,
            WorldWindow window,
            int[] chunkBuf,
            List<ChunkData> out) {
        out.clear();
        ModernChunkCapture.captureRange(
                world, chunkX, chunkX, chunkZ, chunkZ,
                out, chunkBuf, logger);
        if (!out.isEmpty()) {
            if (!window.tryAdd(chunkX, chunkZ, out.get(0))) {
                // Encoder full: roll back the
                // chunkKeys reservation so the
                // chunk becomes re-eligible.
                window.chunkKeys.remove(key);
                window.encoder.logExhaustion(
                        logger, world.getName());
            }
        } else {
            // Nothing captured; roll back so the chunk is eligible on the next sweep.
            window.chunkKeys.remove(key);
        }
    }

    /**
     * Dispatches an async chunk load for ({@code chunkX}, {@code chunkZ}) on {@code worldName} through
     * {@link #dispatcher}. Increments the in-flight count before the dispatch; the callback's
     * {@code finally} decrements it. If the dispatch throws, the count and the key reservation are rolled
     * back and a warning is logged.
     *
     * @return {@code false} when the in-flight budget was exhausted at dispatch time
     *         (the in-flight count was rolled back and no dispatch was issued); the
     *         caller should treat this as a hard cap-hit and stop sweeping.
     */
    private boolean dispatchChunk(
            String worldName, int chunkX, int chunkZ, long key,
            WorldWindow window) {
        // Increment-then-check claims a slot atomically. An overshoot is undone at once, so the
        // count never stays above MAX_IN_FLIGHT.
        if (inFlight.incrementAndGet() > MAX_IN_FLIGHT) {
            inFlight.decrementAndGet();
            return false;
        }
        try {
            dispatcher.dispatch(
                    worldName, chunkX, chunkZ,
                    ExtraWorldChunkCapture.this::onChunkLoaded);
        } catch (Throwable t) {
            inFlight.decrementAndGet();
            // Un-reserve so the next sweep retries the chunk.
            window.chunkKeys.remove(key);
            logger.warning("ReplayCore: extra-world chunk dispatch failed at " + worldName
                    + " (" + chunkX + "," + chunkZ + "): "
                    + t.getClass().getName() + ": " + t.getMessage());
        }
        // A dispatch that threw also returns true, so the scan carries on with the next chunk
        // instead of stopping.
        return true;
    }

    /**
     * Dispatcher-callback continuation: releases the in-flight slot, rolls back the {@code chunkKeys}
     * reservation on a null chunk or capacity miss, and retains the chunk via {@link WorldWindow#tryAdd}
     * otherwise.
     *
     * <p>The {@link #sealed} guard comes first: a load resolving after the capture was sealed must not
     * change {@link WorldWindow#chunks}. Returning early is leak-free - budget is reserved at
     * {@code tryAdd} time, not dispatch time.</p>
     */
    private void onChunkLoaded(String worldName, int chunkX, int chunkZ, ChunkData chunk) {
        try {
            // The seal check sits inside the try, so the finally block still releases the
            // in-flight slot for a discarded load.
            if (sealed.get()) {
                return;
            }
            WorldWindow window = worlds.get(worldName);
            if (window == null) {
                return;
            }
            if (chunk != null) {
                // Re-check the per-world cap: several loads may be in flight when it is reached.
                // On rejection, roll back the chunkKeys reservation and log, matching
                // captureLoadedChunk's direct path.
                if (window.size() >= maxChunksPerWorld
                        || !window.tryAdd(chunkX, chunkZ, chunk)) {
                    window.chunkKeys.remove(chunkKey(chunkX, chunkZ));
                    window.encoder.logExhaustion(
                            logger, worldName);
                }
            } else {
                // Nothing loaded; roll back so the chunk
                // is eligible on the next sweep.
                window.chunkKeys.remove(chunkKey(chunkX, chunkZ));
            }
        } finally {
            inFlight.decrementAndGet();
        }
    }

    /**
     * {@code true} when the block position lies inside the bounding box of the chunks captured for
     * {@code worldName}; always {@code false} for the arena world or a missing name.
     */
    boolean isCaptured(String worldName, int blockX, int blockZ) {
        if (worldName == null || worldName.isEmpty()) {
            return false;
        }
        // The arena world is tracked so its chunks are not re-captured, but it is never reported
        // as captured.
        if (worldName.equals(arena.getWorldName())) {
            return false;
        }
        WorldWindow window = worlds.get(worldName);
        if (window == null) {
            return false;
        }
        return window.isWithinBounds(blockX, blockZ);
    }

    /** Returns the number of non-arena worlds with at least one captured chunk. */
    int countExtraWorlds() {
        int count = 0;
        for (Map.Entry<String, WorldWindow> entry : worlds.entrySet()) {
            // Arena keys seeded by restoreMainWorld add no chunks, so they never count here.
            if (!entry.getKey().equals(arena.getWorldName()) && entry.getValue().size() > 0) {
                count++;
            }
        }
        return count;
    }

    /** Returns the count of chunk loads dispatched but not yet resolved. */
    int inFlightCount() {
        return inFlight.get();
    }

    /**
     * Waits up to {@link #FINALISE_WAIT_MILLIS} for dispatched chunk loads to resolve; see
     * {@link #finalise(long)}.
     */
    void finalise() {
        finalise(FINALISE_WAIT_MILLIS);
    }

    /**
     * Snapshots the captured chunks and returns one {@link WorldEntry} per non-arena world with a
     * non-empty capture, in iteration order over {@link #worlds}. Returns an empty list when no such
     * world was captured.
     */
    List<WorldEntry> collectExtraWorlds() {
        List<WorldEntry> entries = new ArrayList<WorldEntry>();
        for (Map.Entry<String, WorldWindow> entry : worlds.entrySet()) {
            if (entry.getKey().equals(arena.getWorldName())) {
                continue;
            }
            List<ChunkData> snap = entry.getValue().snapshot();
            if (snap.isEmpty()) {
                continue;
            }
            entries.add(new WorldEntry(entry.getKey(), snap));
        }
        if (!entries.isEmpty()) {
            logger.info("ReplayCore multi-world capture: " + entries.size()
                    + " extra dimension(s) captured.");
        }
        return entries;
    }

    /** Marks the arena world's already-captured chunks as known so sweeps do not capture them again. */
    void restoreMainWorld(List<ChunkData> mainWorldChunks) {
        if (mainWorldChunks == null || mainWorldChunks.isEmpty()) {
            return;
        }
        // Only the keys are recorded. No chunks are stored and no encoder budget is charged, so
        // the window's size stays 0 for these.
        WorldWindow window = worlds.computeIfAbsent(arena.getWorldName(),
                k -> new WorldWindow(encoderCapacity));
        for (int i = 0; i < mainWorldChunks.size(); i++) {
            ChunkData c = mainWorldChunks.get(i);
            window.chunkKeys.add(chunkKey(c.getChunkX(), c.getChunkZ()));
        }
    }

    /** Snapshots the chunks captured for the arena world; empty when there are none. */
    List<ChunkData> mainWorldChunks() {
        WorldWindow window = worlds.get(arena.getWorldName());
        return window == null
                ? new ArrayList<ChunkData>()
                : window.snapshot();
    }

    /**
     * Waits until {@link #inFlight} reaches zero. Seals the capture (see {@link #seal(int)}) when the
     * deadline passes or the count has not dropped for {@link #STALL_WINDOW_MILLIS}; returns without
     * sealing when drained or interrupted. Does nothing for a non-positive bound.
     */
    void finalise(long timeoutMillis) {
        if (timeoutMillis <= 0) {
            return;
        }
        // With nothing in flight, the method returns without sealing.
        int lowest = inFlight.get();
        if (lowest <= 0) {
            return;
        }

        // Progress is measured on our own in-flight counter: each new low resets the stall window,
        // while the fixed deadline still applies.
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        // The deadline above converts milliseconds to nanoseconds: 3000 ms gives 3_000_000_000 ns.
        // Both clocks use nanoTime, so wall-clock changes do not affect the wait.
        long lastProgress = System.nanoTime();
        while (true) {
            int current = inFlight.get();
            if (current <= 0) {
                return;
            }
            if (current < lowest) {
                lowest = current;
                lastProgress = System.nanoTime();
            }
            long now = System.nanoTime();
            if (now >= deadline) {
                logger.fine("ReplayCore extra-world capture: " + current
                        + " chunk(s) still serialising at finalise after "
                        + timeoutMillis + "ms; sealing without them (re-captured by "
                        + "the next session's sweep).");
                // The count at this moment is recorded as dropped. Any of those loads that resolve
                // later are discarded by onChunkLoaded.
                seal(current);
                return;
            }
            // lowest starts at the initial count. A count that never drops therefore seals after
            // 250 ms, even though the 3 s deadline is far off.
            if (now - lastProgress >= STALL_WINDOW_MILLIS * 1_000_000L) {
                logger.fine("ReplayCore extra-world capture: " + current
                        + " chunk(s) still serialising but the serialise pool has "
                        + "stopped draining; sealing without them.");
                seal(current);
                return;
            }
            try {
                // Polls the counter every 2 ms.
                Thread.sleep(2L);
            } catch (InterruptedException e) {
                // Restore the interrupt flag and stop waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Performs the seal transition exactly once; {@code compareAndSet} makes sure only the first caller
     * records {@code remaining} as dropped and logs the warning.
     */
    private void seal(int remaining) {
        // Only the first caller records the dropped count and logs. Later calls return without
        // adding to droppedChunks.
        if (!sealed.compareAndSet(false, true)) {
            return;
        }
        if (remaining <= 0) {
            return;
        }
        droppedChunks.addAndGet(remaining);
        logger.warning("ReplayCore extra-world capture sealed this segment with "
                + remaining + " chunk(s) still loading or serialising past the "
                + "finalise bound; they are dropped from this archive's terrain "
                + "(already-captured terrain is unaffected), and, if the match "
                + "continues in that world, are captured again by the next "
                + "session's sweep. Any of these loads that resolve after this "
                + "point are discarded rather than folded in late.");
    }

    /** Cumulative chunks dropped by a {@link #finalise} seal. Zero is the healthy case. */
    int droppedCount() {
        return droppedChunks.get();
    }

}
