/*
 * Records block changes around a player's death when the death happens inside the captured area.
 * The death event gathers the captured cells in a 5x5 column from one below to three above the
 * death block, grouped by chunk. It schedules five reread passes per chunk group on the region
 * scheduler, and each pass captures a cell only when its fingerprint has changed. After every pass
 * for every group has counted down, cells whose type may hold a block entity move into a
 * persistent watch that is reread every 20 ticks. Watches are kept in a shared map that evicts the
 * oldest first.
 */
package uk.co.pridenia.replaycore.recorder.modern;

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

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;

final class AutomaticDeathSceneCapture implements Listener {
    static final int HORIZONTAL_RADIUS = 2;
    static final int BELOW = 1;
    static final int ABOVE = 3;
    /**
     * Delays in ticks after the death for the five reread passes, so edits made just after the
     * death and settling a couple of seconds later are both captured.
     */
    static final long[] REREAD_TICKS = {1L, 4L, 10L, 20L, 40L};
    static final long PERSISTENT_WATCH_TICKS = 20L;
    /**
     * Caps on the live persistent watches and on their summed cells; startPersistentWatch evicts
     * the oldest watches until both hold.
     */
    static final int MAX_PERSISTENT_WATCHES = 128;
    static final int MAX_PERSISTENT_CELLS = 512;

    private final ModernEventSink target;
    private final ModernBlockChangeListener blocks;
    private final Arena arena;
    private final Plugin plugin;
    private final TaskScheduler scheduler;
    private final NearbyEntityCache interest;
    private final RotatingCaptureCoordinator rotation;
    /**
     * Insertion-ordered, so the first key is always the oldest watch; this map, nextWatchId and
     * watchedCellCount are only read or written while holding this map's lock.
     */
    private final LinkedHashMap<Long, Watch> watches = new LinkedHashMap<>();
    private long nextWatchId;
    private int watchedCellCount;

    AutomaticDeathSceneCapture(
            ModernEventSink target,
            ModernBlockChangeListener blocks,
            Arena arena,
            Plugin plugin,
            TaskScheduler scheduler,
            NearbyEntityCache interest,
            RotatingCaptureCoordinator rotation) {
        this.target = target;
        this.blocks = blocks;
        this.arena = arena;
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.interest = interest;
        this.rotation = rotation;
    }

    /**
     * LOWEST priority runs this before other death handlers, so the scene is sampled before they
     * react.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        try {
            if (!target.isRecordingActive()) {
                return;
            }
            Location deathLocation = event.getEntity().getLocation();
            World world = deathLocation.getWorld();
            // The death block itself must be captured; cellsByChunk then filters every surrounding
            // cell on its own.
            if (world == null || !isCaptured(world, deathLocation.getBlockX(),
                    deathLocation.getBlockY(), deathLocation.getBlockZ())) {
                return;
            }
            long deathAtMillis = System.currentTimeMillis();
            interest.recordSample(world.getName(), deathLocation.getX(),
                    deathLocation.getY(), deathLocation.getZ(), deathAtMillis);

            final Map<Long, List<Cell>> cellsByChunk = cellsByChunk(world,
                    deathLocation.getBlockX(), deathLocation.getBlockY(),
                    deathLocation.getBlockZ());
            if (cellsByChunk.isEmpty()) {
                return;
            }
            // Identity token for this death, passed to rotation with a timestamp 120 seconds ahead
            // and later handed to trackEntry once rereads finish.
            final Object claim = new Object();
            rotation.recordRelative(claim,
                    System.currentTimeMillis() + 120000L);
            // One countdown per chunk group per pass; for example, 2 chunk groups give 2 * 5 = 10,
            // and the tenth groupFinished call starts the persistent watch and tracks the claim.
            final AtomicInteger remainingGroups = new AtomicInteger(
                    cellsByChunk.size() * REREAD_TICKS.length);
            final Runnable groupFinished = () -> {
                if (remainingGroups.decrementAndGet() == 0) {
                    startPersistentWatch(world, cellsByChunk);
                    rotation.trackEntry(claim);
                }
            };
            for (final long delay : REREAD_TICKS) {
                try {
                    scheduler.runLater(plugin,
                            () -> scheduleReread(world, cellsByChunk, groupFinished), delay);
                } catch (Throwable scheduleError) {
                    // Keep the countdown balanced even if scheduling fails.
                    for (int i = 0; i < cellsByChunk.size(); i++) {
                        groupFinished.run();
                    }
                    CaptureErrorLog.logError(
                            "AutomaticDeathSceneCapture#scheduleDelay", scheduleError);
                }
            }
        } catch (Throwable capture) {
            CaptureErrorLog.logError("AutomaticDeathSceneCapture#onPlayerDeath", capture);
        }
    }

    /**
     * Walks x and z from -2 to +2 and y from -1 to +3 around the centre, at most 125 cells, and
     * buckets the captured ones by chunk. For example, a death at x = 15 spans x 13 to 17, which
     * falls in chunks 0 and 1; x = -1 shifts to chunk -1.
     */
    private Map<Long, List<Cell>> cellsByChunk(World world, int centerX, int centerY, int centerZ) {
        Map<Long, List<Cell>> cells = new LinkedHashMap<>();
        for (int x = centerX - HORIZONTAL_RADIUS; x <= centerX + HORIZONTAL_RADIUS; x++) {
            for (int z = centerZ - HORIZONTAL_RADIUS; z <= centerZ + HORIZONTAL_RADIUS; z++) {
                for (int y = centerY - BELOW; y <= centerY + ABOVE; y++) {
                    if (!isCaptured(world, x, y, z)) {
                        continue;
                    }
                    Cell cell = new Cell(x, y, z);
                    long key = chunkKey(x >> 4, z >> 4);
                    cells.computeIfAbsent(key, ignored -> new ArrayList<>()).add(cell);
                }
            }
        }
        return cells;
    }

    /**
     * Cells in the arena's world use the arena bounds; cells in any other world take
     * target.trySend's answer instead.
     */
    private boolean isCaptured(World world, int x, int y, int z) {
        String worldName = world.getName();
        if (worldName.equals(arena.worldName())) {
            return arena.contains(x, y, z);
        }
        return target.trySend(worldName, x, z);
    }

    /**
     * Each chunk group counts down exactly once per pass: immediately when recording has stopped,
     * in the task's finally block after the reread, or in the catch when dispatch fails.
     */
    private void scheduleReread(World world, Map<Long, List<Cell>> cellsByChunk, Runnable groupFinished) {
        for (Map.Entry<Long, List<Cell>> entry : cellsByChunk.entrySet()) {
            long key = entry.getKey();
            List<Cell> cells = entry.getValue();
            if (!target.isRecordingActive()) {
                groupFinished.run();
                continue;
            }
            try {
                scheduler.runForRegion(plugin, world, chunkX(key), chunkZ(key), () -> {
                    try {
                        rereadChunk(world, cells);
                    } finally {
                        groupFinished.run();
                    }
                });
            } catch (Throwable scheduleError) {
                groupFinished.run();
                CaptureErrorLog.logError("AutomaticDeathSceneCapture#scheduleReread", scheduleError);
            }
        }
    }

    /**
     * The first pass always captures because fingerprint starts null; later passes capture only on
     * a change. hasBlockEntity is refreshed on every pass, so the block type seen by the last pass
     * decides persistent candidacy.
     */
    private void rereadChunk(World world, List<Cell> cells) {
        // Recording may have stopped while this task was queued.
        if (!target.isRecordingActive()) {
            return;
        }
        for (Cell cell : cells) {
            try {
                Block block = world.getBlockAt(cell.cellX, cell.cellY, cell.cellZ);
                String fingerprint = fingerprint(block);
                cell.hasBlockEntity = mayHaveBlockEntity(block.getType());
                if (cell.fingerprint != null && fingerprint.equals(cell.fingerprint)) {
                    continue;
                }
                blocks.captureBlockAt(world, cell.cellX, cell.cellY, cell.cellZ);
                cell.fingerprint = fingerprint;
            } catch (Throwable cellError) {
                CaptureErrorLog.logError("AutomaticDeathSceneCapture#rereadCell", cellError);
            }
        }
    }

    /**
     * Keeps only cells flagged as possible block entities; with none the method returns and no
     * watch is created.
     */
    private void startPersistentWatch(World world, Map<Long, List<Cell>> cellsByChunk) {
        Map<Long, List<Cell>> candidates = new LinkedHashMap<>();
        for (Map.Entry<Long, List<Cell>> entry : cellsByChunk.entrySet()) {
            List<Cell> blockEntities = new ArrayList<>();
            for (Cell cell : entry.getValue()) {
                if (cell.hasBlockEntity) {
                    blockEntities.add(cell);
                }
            }
            if (!blockEntities.isEmpty()) {
                candidates.put(entry.getKey(), blockEntities);
            }
        }
        if (candidates.isEmpty()) {
            return;
        }

        Watch watch;
        synchronized (watches) {
            int cellCount = 0;
            for (List<Cell> cells : candidates.values()) {
                cellCount += cells.size();
            }
            watch = new Watch(++nextWatchId, candidates.size(), cellCount);
            watches.put(watch.id, watch);
            watchedCellCount += cellCount;
            // A death yields at most 125 cells, which is under the 512 cap, so eviction removes
            // older watches. Evicted watches are marked inactive so their pending chains stop at
            // the next check.
            while (watches.size() > MAX_PERSISTENT_WATCHES
                    || watchedCellCount > MAX_PERSISTENT_CELLS) {
                Long oldestId = watches.keySet().iterator().next();
                Watch oldest = watches.remove(oldestId);
                if (oldest != null) {
                    watchedCellCount -= oldest.cellCount;
                    oldest.active.set(false);
                }
            }
        }

        for (Map.Entry<Long, List<Cell>> entry : candidates.entrySet()) {
            schedulePersistentWatch(world, entry.getKey(), entry.getValue(), watch);
        }
    }

    /**
     * Runs one chunk group's chain: wait 20 ticks, reread on the region thread, then reschedule
     * while cells remain and the watch is active. Every way the chain ends calls finishWatchGroup
     * once for this group.
     */
    private void schedulePersistentWatch(
            World world, long key, List<Cell> cells, Watch watch) {
        if (!watch.active.get()) {
            finishWatchGroup(watch);
            return;
        }
        try {
            scheduler.runLater(plugin, () -> {
                if (!watch.active.get() || !target.isRecordingActive()) {
                    finishWatchGroup(watch);
                    return;
                }
                try {
                    scheduler.runForRegion(plugin, world, chunkX(key), chunkZ(key), () -> {
                        boolean keepWatching = false;
                        try {
                            keepWatching = rereadPersistentCells(world, cells);
                        } finally {
                            if (keepWatching && watch.active.get()) {
                                schedulePersistentWatch(world, key, cells, watch);
                            } else {
                                finishWatchGroup(watch);
                            }
                        }
                    });
                } catch (Throwable dispatchError) {
                    CaptureErrorLog.logError(
                            "AutomaticDeathSceneCapture#persistentDispatch", dispatchError);
                    finishWatchGroup(watch);
                }
            }, PERSISTENT_WATCH_TICKS);
        } catch (Throwable scheduleError) {
            CaptureErrorLog.logError(
                    "AutomaticDeathSceneCapture#persistentSchedule", scheduleError);
            finishWatchGroup(watch);
        }
    }

    /**
     * Drops cells that left the captured area or no longer have a block-entity type, and captures
     * any cell whose fingerprint changed. A cell whose read throws stays in the list. Returns
     * false once the list is empty, which ends the chain.
     */
    private boolean rereadPersistentCells(World world, List<Cell> cells) {
        Iterator<Cell> iterator = cells.iterator();
        while (iterator.hasNext()) {
            Cell cell = iterator.next();
            try {
                if (!isCaptured(world, cell.cellX, cell.cellY, cell.cellZ)) {
                    iterator.remove();
                    continue;
                }
                Block block = world.getBlockAt(cell.cellX, cell.cellY, cell.cellZ);
                String fingerprint = fingerprint(block);
                if (!fingerprint.equals(cell.fingerprint)) {
                    blocks.captureBlockAt(world, cell.cellX, cell.cellY, cell.cellZ);
                    cell.fingerprint = fingerprint;
                }
                if (!mayHaveBlockEntity(block.getType())) {
                    iterator.remove();
                }
            } catch (Throwable cellError) {
                CaptureErrorLog.logError(
                        "AutomaticDeathSceneCapture#persistentCell", cellError);
            }
        }
        return !cells.isEmpty();
    }

    /**
     * The last chunk group to finish deactivates the watch and removes it. The identity check
     * skips watches already evicted, so their cells are not subtracted twice.
     */
    private void finishWatchGroup(Watch watch) {
        if (watch.pendingGroups.decrementAndGet() != 0) {
            return;
        }
        watch.active.set(false);
        synchronized (watches) {
            if (watches.get(watch.id) == watch) {
                watches.remove(watch.id);
                watchedCellCount -= watch.cellCount;
            }
        }
    }

    /**
     * Block data string plus a hash of the captured block-entity bytes; for other types the bytes
     * are null and Arrays.hashCode gives 0, so the fingerprint ends in "#0".
     */
    private static String fingerprint(Block block) {
        String data;
        try {
            // getAsString(true) omits unspecified states; when that call throws, the no-argument
            // form is used instead.
            data = block.getBlockData().getAsString(true);
        } catch (Throwable t) {
            data = block.getBlockData().getAsString();
        }
        byte[] nbt = mayHaveBlockEntity(block.getType())
                ? BlockStateCapture.captureBlock(block,
                        "AutomaticDeathSceneCapture#fingerprint")
                : null;
        return data + '#' + Arrays.hashCode(nbt);
    }

    /**
     * Matches by Material name, so variants are covered by substring; for example, OAK_WALL_SIGN
     * contains SIGN and BLAST_FURNACE contains FURNACE.
     */
    private static boolean mayHaveBlockEntity(Material material) {
        String name = material.name();
        return name.contains("CHEST") || name.contains("SIGN")
                || name.contains("BANNER") || name.contains("SHULKER_BOX")
                || name.contains("FURNACE")
                || name.equals("BARREL") || name.equals("HOPPER")
                || name.equals("DISPENSER") || name.equals("DROPPER")
                || name.equals("BREWING_STAND") || name.equals("BEACON")
                || name.equals("LECTERN") || name.equals("JUKEBOX")
                || name.contains("SPAWNER") || name.equals("ENCHANTING_TABLE")
                || name.endsWith("COMMAND_BLOCK")
                || name.equals("STRUCTURE_BLOCK") || name.equals("JIGSAW")
                || name.equals("DECORATED_POT") || name.equals("CHISELED_BOOKSHELF")
                || name.contains("SCULK_SENSOR")
                || name.equals("END_GATEWAY") || name.equals("END_PORTAL")
                || name.contains("SKULL") || name.contains("HEAD");
    }

    /**
     * Packs chunk x into the high 32 bits and z into the low 32; masking z keeps a negative z from
     * filling the high bits. For example, (-1, 2) gives 0xFFFFFFFF00000002, which decodes back to
     * -1 and 2.
     */
    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    private static int chunkX(long key) {
        // The arithmetic shift restores the sign of a negative chunk x.
        return (int) (key >> 32);
    }

    private static int chunkZ(long key) {
        return (int) key;
    }

    private static final class Cell {
        final int cellX;
        final int cellY;
        final int cellZ;
        /**
         * Null until the first reread; volatile because passes and watch chains write it from
         * scheduled tasks.
         */
        volatile String fingerprint;
        volatile boolean hasBlockEntity;

        Cell(int cellX, int cellY, int cellZ) {
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellZ = cellZ;
        }
    }

    private static final class Watch {
        final long id;
        /**
         * Starts at the number of chunk groups and reaches zero when the last chain ends.
         */
        final AtomicInteger pendingGroups;
        final AtomicBoolean active = new AtomicBoolean(true);
        final int cellCount;

        Watch(long id, int pendingGroups, int cellCount) {
            this.id = id;
            this.pendingGroups = new AtomicInteger(pendingGroups);
            this.cellCount = cellCount;
        }
    }
}
