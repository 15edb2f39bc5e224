/*
 * Re-reads the blocks around each player death during an active recording, feeding every changed
 * cell to blocks.captureBlockAt. onPlayerDeath groups the captured cells by chunk and schedules
 * five delayed passes; each pass hands every chunk to the chunk-bound scheduler, and a shared
 * countdown fires once all chunk reads of all passes have reported. The countdown then starts a
 * persistent watch over cells whose last read matched a block-entity type, re-reading them every
 * PERSISTENT_WATCH_TICKS until none remain. Watches live in an insertion-ordered map under its own
 * lock, with oldest-first eviction to stay within the watch and cell limits.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.Plugin;

import uk.co.pridenia.replaycore.internal.modern.mcb.ia;

/**
 * Re-captures the blocks around a player's death several times shortly
 * afterwards, then keeps watching cells that may hold a block entity until
 * they stop changing type. Only cells inside the captured area are read.
 */
final class AutomaticDeathSceneCapture implements Listener {

    /**
     * Columns span centre ± 2 on X and Z, so a death covers 5 × 5 columns.
     */
    static final int HORIZONTAL_RADIUS = 2;
    /**
     * With ABOVE, heights run from one below to three above the death block: 5 levels, so at most
     * 5 × 5 × 5 = 125 cells.
     */
    static final int BELOW = 1;
    static final int ABOVE = 3;
    /**
     * Delays passed to scheduler.a for the five re-read passes, each counted relative to the death
     * event rather than to the previous pass.
     */
    static final long[] REREAD_TICKS = new long[] { 1L, 4L, 10L, 20L, 40L };
    static final long PERSISTENT_WATCH_TICKS = 20L;
    static final int MAX_PERSISTENT_WATCHES = 128;
    /**
     * Since one death yields at most 125 cells, a newly added watch is never itself over this cap.
     */
    static final int MAX_PERSISTENT_CELLS = 512;

    private final ad target;
    private final ModernBlockChangeListener blocks;
    private final uk.co.pridenia.replaycore.internal.modern.mcb.c arena;
    private final Plugin plugin;
    private final ia scheduler;
    private final e interest;
    private final ar rotation;
    /**
     * Insertion order makes the first key the oldest watch, which eviction relies on; this map,
     * nextWatchId and watchedCellCount are only touched while synchronised on this map.
     */
    private final LinkedHashMap<Long, Watch> watches = new LinkedHashMap<>();
    private long nextWatchId;
    /**
     * Sum of cellCount over the watches currently in the map.
     */
    private int watchedCellCount;

    AutomaticDeathSceneCapture(ad target,
            ModernBlockChangeListener blocks,
            uk.co.pridenia.replaycore.internal.modern.mcb.c arena,
            Plugin plugin,
            ia scheduler,
            e interest,
            ar rotation) {
        this.target = target;
        this.blocks = blocks;
        this.arena = arena;
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.interest = interest;
        this.rotation = rotation;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        try {
            if (!target.isRecordingActive()) {
                return;
            }
            Location location = event.getEntity().getLocation();
            World world = location.getWorld();
            if (world == null
                    || !isCaptured(world, location.getBlockX(), location.getBlockY(), location.getBlockZ())) {
                return;
            }
            interest.a(world.getName(), location.getX(), location.getY(), location.getZ(), System.currentTimeMillis());
            // Cell objects in this map are shared by every pass and the persistent watch, so
            // fingerprints from one pass suppress duplicate captures in the next.
            Map<Long, List<Cell>> cells = cellsByChunk(
                    world, location.getBlockX(), location.getBlockY(), location.getBlockZ());
            if (cells.isEmpty()) {
                return;
            }

            Object holdToken = new Object();
            // The same holdToken is passed to rotation.a once the countdown reaches zero, with a
            // deadline 120,000 ms ahead as the other bound.
            rotation.b(holdToken, System.currentTimeMillis() + 120_000L);
            // One count per chunk per pass: cells spanning 2 chunks give 2 × 5 = 10, and each
            // scheduleReread pass decrements once per chunk.
            AtomicInteger pendingRereads = new AtomicInteger(cells.size() * REREAD_TICKS.length);
            Runnable onRereadDone = () -> {
                if (pendingRereads.decrementAndGet() == 0) {
                    startPersistentWatch(world, cells);
                    rotation.a(holdToken);
                }
            };

            for (long delay : REREAD_TICKS) {
                try {
                    scheduler.a(plugin, () -> scheduleReread(world, cells, onRereadDone), delay);
                } catch (Throwable scheduleFailure) {
                    // A pass that could not be scheduled will never run, so its per-chunk counts
                    // are released here to keep the countdown able to reach zero.
                    for (int i = 0; i < cells.size(); i++) {
                        onRereadDone.run();
                    }
                    ac.a(
                            "AutomaticDeathSceneCapture#scheduleDelay",
                            scheduleFailure);
                }
            }
        } catch (Throwable throwable) {
            ac.a(
                    "AutomaticDeathSceneCapture#onPlayerDeath",
                    throwable);
        }
    }

    private Map<Long, List<Cell>> cellsByChunk(World world, int centreX, int centreY, int centreZ) {
        Map<Long, List<Cell>> byChunk = new LinkedHashMap<>();
        for (int x = centreX - HORIZONTAL_RADIUS; x <= centreX + HORIZONTAL_RADIUS; x++) {
            for (int z = centreZ - HORIZONTAL_RADIUS; z <= centreZ + HORIZONTAL_RADIUS; z++) {
                for (int y = centreY - BELOW; y <= centreY + ABOVE; y++) {
                    if (!isCaptured(world, x, y, z)) {
                        continue;
                    }
                    Cell cell = new Cell(x, y, z);
                    // x >> 4 is a floor division, so block -3 lands in chunk -1 and block 17 in
                    // chunk 1.
                    byChunk.computeIfAbsent(chunkKey(x >> 4, z >> 4), key -> new ArrayList<>()).add(cell);
                }
            }
        }
        return byChunk;
    }

    private boolean isCaptured(World world, int x, int y, int z) {
        String worldName = world.getName();
        // Inside the world named by arena.a() the test uses all three coordinates; elsewhere
        // target.a sees only the column, so y is ignored there.
        if (worldName.equals(arena.a())) {
            return arena.a(x, y, z);
        }
        return target.a(worldName, x, z);
    }

    private void scheduleReread(World world, Map<Long, List<Cell>> cells, Runnable onRereadDone) {
        for (Map.Entry<Long, List<Cell>> entry : cells.entrySet()) {
            long key = entry.getKey();
            List<Cell> chunkCells = entry.getValue();
            // Checked per chunk so a recording that stopped mid-pass still releases this chunk's
            // count.
            if (!target.isRecordingActive()) {
                onRereadDone.run();
                continue;
            }
            try {
                // Each chunk's cells are read through the scheduler bound to that chunk.
                scheduler.a(
                        plugin,
                        world,
                        chunkX(key),
                        chunkZ(key),
                        () -> {
                    try {
                        rereadChunk(world, chunkCells);
                    } finally {
                        // In finally so an exception during the read still counts this chunk as
                        // done.
                        onRereadDone.run();
                    }
                });
            } catch (Throwable scheduleFailure) {
                // The chunk task was never queued, so its count is released here instead.
                onRereadDone.run();
                ac.a(
                        "AutomaticDeathSceneCapture#scheduleReread",
                        scheduleFailure);
            }
        }
    }

    private void rereadChunk(World world, List<Cell> cells) {
        if (!target.isRecordingActive()) {
            return;
        }
        for (Cell cell : cells) {
            try {
                Block block = world.getBlockAt(cell.x, cell.y, cell.z);
                String signature = fingerprint(block);
                // Refreshed on every read, so watch selection uses the value from the most
                // recently completed pass.
                cell.hasBlockEntity = mayHaveBlockEntity(block.getType());
                // A null fingerprint means this cell has never been read, so the first pass always
                // captures it.
                if (cell.fingerprint != null && signature.equals(cell.fingerprint)) {
                    continue;
                }
                blocks.captureBlockAt(world, cell.x, cell.y, cell.z);
                // Stored only after a capture attempt that did not throw, so a failed capture is
                // retried on the next pass.
                cell.fingerprint = signature;
            } catch (Throwable throwable) {
                ac.a(
                        "AutomaticDeathSceneCapture#rereadCell", throwable);
            }
        }
    }

    private void startPersistentWatch(World world, Map<Long, List<Cell>> cells) {
        Map<Long, List<Cell>> watchedChunks = new LinkedHashMap<>();
        for (Map.Entry<Long, List<Cell>> entry : cells.entrySet()) {
            List<Cell> chunkCells = new ArrayList<>();
            for (Cell cell : entry.getValue()) {
                if (cell.hasBlockEntity) {
                    chunkCells.add(cell);
                }
            }
            if (!chunkCells.isEmpty()) {
                watchedChunks.put(entry.getKey(), chunkCells);
            }
        }
        if (watchedChunks.isEmpty()) {
            return;
        }
        Watch watch;
        synchronized (watches) {
            int added = 0;
            for (List<Cell> chunkCells : watchedChunks.values()) {
                added += chunkCells.size();
            }
            // remaining counts chunks: each chunk chain calls finishWatchGroup exactly once when
            // it ends.
            watch = new Watch(++nextWatchId, watchedChunks.size(), added);
            watches.put(watch.id, watch);
            watchedCellCount += added;
            // Evict the oldest watches until both limits hold again.
            while (watches.size() > MAX_PERSISTENT_WATCHES
                    || watchedCellCount > MAX_PERSISTENT_CELLS) {
                // Evicted watches are marked inactive so their chains stop at their next step;
                // their count is subtracted here, and finishWatchGroup later finds them absent and
                // does not subtract again.
                Watch removed = watches.remove(watches.keySet().iterator().next());
                if (removed != null) {
                    watchedCellCount -= removed.cellCount;
                    removed.active.set(false);
                }
            }
        }
        for (Map.Entry<Long, List<Cell>> entry : watchedChunks.entrySet()) {
            schedulePersistentWatch(world, entry.getKey(), entry.getValue(), watch);
        }
    }

    private void schedulePersistentWatch(
            World world, long chunkKey, List<Cell> cells, Watch watch) {
        // An evicted watch still has to release its chunk slot so remaining can reach zero.
        if (!watch.active.get()) {
            finishWatchGroup(watch);
            return;
        }
        try {
            // Two hops: a delay of PERSISTENT_WATCH_TICKS first, then the read runs through the
            // scheduler bound to the chunk.
            scheduler.a(plugin, () -> {
                if (!watch.active.get() || !target.isRecordingActive()) {
                    finishWatchGroup(watch);
                    return;
                }
                try {
                    scheduler.a(
                            plugin,
                            world,
                            chunkX(chunkKey),
                            chunkZ(chunkKey),
                            () -> {
                        boolean more = false;
                        try {
                            more = rereadPersistentCells(world, cells);
                        } finally {
                            // Reschedules itself while cells remain and the watch has not been
                            // evicted; otherwise this chunk's slot in the watch is released.
                            if (more && watch.active.get()) {
                                schedulePersistentWatch(world, chunkKey, cells, watch);
                            } else {
                                finishWatchGroup(watch);
                            }
                        }
                    });
                } catch (Throwable dispatchFailure) {
                    ac.a(
                            "AutomaticDeathSceneCapture#persistentDispatch", dispatchFailure);
                    finishWatchGroup(watch);
                }
            }, PERSISTENT_WATCH_TICKS);
        } catch (Throwable scheduleFailure) {
            ac.a(
                    "AutomaticDeathSceneCapture#persistentSchedule", scheduleFailure);
            finishWatchGroup(watch);
        }
    }

    private boolean rereadPersistentCells(World world, List<Cell> cells) {
        Iterator<Cell> remaining = cells.iterator();
        while (remaining.hasNext()) {
            Cell cell = remaining.next();
            try {
                // Cells that leave the captured area are dropped instead of read.
                if (!isCaptured(world, cell.x, cell.y, cell.z)) {
                    remaining.remove();
                    continue;
                }
                Block block = world.getBlockAt(cell.x, cell.y, cell.z);
                String current = fingerprint(block);
                if (!current.equals(cell.fingerprint)) {
                    blocks.captureBlockAt(world, cell.x, cell.y, cell.z);
                    cell.fingerprint = current;
                }
                // Once a cell no longer holds a block-entity type it stops being watched after
                // this last capture; a cell whose read throws stays in the list and is retried.
                if (!mayHaveBlockEntity(block.getType())) {
                    remaining.remove();
                }
            } catch (Throwable throwable) {
                ac.a(
                        "AutomaticDeathSceneCapture#persistentCell", throwable);
            }
        }
        // Returns true while any cell is left, which keeps this chunk's chain alive.
        return !cells.isEmpty();
    }

    private void finishWatchGroup(Watch watch) {
        // Only the last chunk chain of the group to end clears the watch.
        if (watch.remaining.decrementAndGet() != 0) {
            return;
        }
        watch.active.set(false);
        synchronized (watches) {
            // The identity check skips watches already evicted, whose cells were subtracted at
            // eviction.
            if (watches.get(watch.id) == watch) {
                watches.remove(watch.id);
                watchedCellCount -= watch.cellCount;
            }
        }
    }

    private static String fingerprint(Block block) {
        String data;
        try {
            data = block.getBlockData().getAsString(true);
        } catch (Throwable throwable) {
            // Fall back to the plain block data string.
            data = block.getBlockData().getAsString();
        }
        // Block-entity bytes from y.a are read only for block-entity types; otherwise tileData is
        // null and Arrays.hashCode gives 0, so the suffix is "#0".
        byte[] tileData = mayHaveBlockEntity(block.getType())
                ? y.a(block, "AutomaticDeathSceneCapture#fingerprint")
                : null;
        // A change in block data or block-entity bytes changes the result, apart from hash
        // collisions in the byte suffix.
        return data + '#' + Arrays.hashCode(tileData);
    }

    /**
     * Matches on the material name, so "CHEST" also covers TRAPPED_CHEST and "HEAD" covers
     * PLAYER_HEAD.
     */
    private static boolean mayHaveBlockEntity(Material material) {
        String name = material.name();
        return name.contains("CHEST")
                || name.contains("SIGN")
                || name.contains("BANNER")
                || name.contains("SHULKER_BOX")
                || name.contains("FURNACE")
                || name.equals("BARREL")
                || name.equals("HOPPER")
                || name.equals("DISPENSER")
                || name.equals("DROPPER")
                || name.equals("BREWING_STAND")
                || name.equals("BEACON")
                || name.equals("LECTERN")
                || name.equals("JUKEBOX")
                || name.contains("SPAWNER")
                || name.equals("ENCHANTING_TABLE")
                || name.endsWith("COMMAND_BLOCK")
                || name.equals("STRUCTURE_BLOCK")
                || name.equals("JIGSAW")
                || name.equals("DECORATED_POT")
                || name.equals("CHISELED_BOOKSHELF")
                || name.contains("SCULK_SENSOR")
                || name.equals("END_GATEWAY")
                || name.equals("END_PORTAL")
                || name.contains("SKULL")
                || name.contains("HEAD");
    }

    /**
     * X fills the high 32 bits and Z the low 32, masked so a negative Z does not overwrite X: x =
     * -1, z = 2 gives 0xFFFFFFFF00000002.
     */
    private static long chunkKey(int x, int z) {
        return (((long) x) << 32) | (z & 0xffff_ffffL);
    }

    private static int chunkX(long key) {
        // The arithmetic shift restores the sign, so the key above gives -1.
        return (int) (key >> 32);
    }

    private static int chunkZ(long key) {
        // The narrowing cast keeps the low 32 bits, giving 2 for the key above.
        return (int) key;
    }

    private static final class Cell {
        final int x;
        final int y;
        final int z;
        /**
         * Volatile because passes and watches may read and write a cell on different scheduler
         * threads.
         */
        volatile String fingerprint;
        volatile boolean hasBlockEntity;

        Cell(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private static final class Watch {
        final long id;
        final AtomicInteger remaining;
        final AtomicBoolean active = new AtomicBoolean(true);
        final int cellCount;

        Watch(long id, int remaining, int cellCount) {
            this.id = id;
            this.remaining = new AtomicInteger(remaining);
            this.cellCount = cellCount;
        }
    }
}
