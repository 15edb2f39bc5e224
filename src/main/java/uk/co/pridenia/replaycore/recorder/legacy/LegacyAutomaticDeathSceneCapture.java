/*
 * Snapshots blocks around a player's death so a replay can show the scene as it changed
 * afterwards. The death block and a 5×5×5 neighbourhood are filtered to the captured region, then
 * re-read at five fixed tick delays. LegacyBlockChangeListener is asked to capture a block only
 * when its fingerprint changes. After the last re-read, cells holding block-entity types are
 * polled every 20 ticks under a bounded, oldest-first-evicted set of persistent watches. A
 * countdown shared by the delayed tasks ties that hand-off to the completion of all re-reads,
 * whether they ran or failed to schedule.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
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

import uk.co.pridenia.replaycore.internal.legacy.Arena;

/**
 * All work is gated on the adapter's session existing and running, checked at the death and again
 * inside every scheduled task.
 */
final class LegacyAutomaticDeathSceneCapture implements Listener {

    /**
     * The radius and the below/above offsets give x and z spans of 5 and a y span of 5 (-1 to +3),
     * so at most 125 cells.
     */
    static final int HORIZONTAL_RADIUS = 2;
    static final int BELOW = 1;
    static final int ABOVE = 3;
    /**
     * Re-reads happen 1, 4, 10, 20 and 40 ticks after the death; the array length is also the
     * countdown start.
     */
    static final long[] REREAD_TICKS = { 1L, 4L, 10L, 20L, 40L };
    static final long PERSISTENT_WATCH_TICKS = 20L;
    /**
     * Caps on live watches and on their summed cell count; exceeding either evicts the oldest
     * watches.
     */
    static final int MAX_PERSISTENT_WATCHES = 128;
    static final int MAX_PERSISTENT_CELLS = 512;

    private final RecordSinkAdapter target;
    private final LegacyBlockChangeListener blocks;
    private final Arena arena;
    private final Plugin plugin;
    private final NearbyEntityTracker interest;
    private final ScopeRecorder rotation;
    /**
     * Insertion order makes the first key the oldest watch. This map, nextWatchId and
     * watchedCellCount are only changed inside synchronized (watches).
     */
    private final LinkedHashMap<Long, PersistentWatch> watches = new LinkedHashMap<Long, PersistentWatch>();
    private long nextWatchId;
    private int watchedCellCount;

    LegacyAutomaticDeathSceneCapture(RecordSinkAdapter target, LegacyBlockChangeListener blocks,
            Arena arena, Plugin plugin, NearbyEntityTracker interest,
            ScopeRecorder rotation) {
        this.target = target;
        this.blocks = blocks;
        this.arena = arena;
        this.plugin = plugin;
        this.interest = interest;
        this.rotation = rotation;
    }

    /**
     * LOWEST priority makes this run before other handlers of the same event.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        try {
            if (!recordingActive()) {
                return;
            }
            Location location = event.getEntity().getLocation();
            World world = location.getWorld();
            if (world == null
                    || !isCaptured(world, location.getBlockX(), location.getBlockY(), location.getBlockZ())) {
                return;
            }
            interest.recordSample(world.getName(), location.getX(),
                    location.getY(), location.getZ(), System.currentTimeMillis());
            final List<CapturedCell> cells = cells(world, location.getBlockX(),
                    location.getBlockY(), location.getBlockZ());
            // The token is a fresh identity object. It is registered with rotation with a deadline
            // 120000 ms (two minutes) ahead, then passed to recordEvent once all re-reads have
            // finished.
            final Object artefactToken = new Object();
            rotation.recordDelayed(artefactToken,
                    System.currentTimeMillis() + 120000L);
            // Starts at 5 and is decremented once per delay: in the task's finally block, or right
            // away if scheduling throws. It therefore reaches zero exactly once, and the
            // persistent watch starts after the last outcome.
            final AtomicInteger remainingReads = new AtomicInteger(REREAD_TICKS.length);
            final Runnable onAllReads = new Runnable() {
                @Override
                public void run() {
                    if (remainingReads.decrementAndGet() == 0) {
                        startPersistentWatch(world, cells);
                        rotation.recordEvent(artefactToken);
                    }
                }
            };
            for (long delay : REREAD_TICKS) {
                try {
                    plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                reread(world, cells);
                            } finally {
                                onAllReads.run();
                            }
                        }
                    }, delay);
                } catch (Throwable t) {
                    onAllReads.run();
                    ReplayLog.logErrorOnce("LegacyAutomaticDeathSceneCapture#scheduleDelay", t);
                }
            }
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyAutomaticDeathSceneCapture#onPlayerDeath", t);
        }
    }

    /**
     * Iterates x, then z, then y over the neighbourhood, keeping only cells that pass isCaptured.
     */
    private List<CapturedCell> cells(World world, int cx, int cy, int cz) {
        List<CapturedCell> out = new ArrayList<CapturedCell>(125);
        for (int x = cx - HORIZONTAL_RADIUS; x <= cx + HORIZONTAL_RADIUS; x++) {
            for (int z = cz - HORIZONTAL_RADIUS; z <= cz + HORIZONTAL_RADIUS; z++) {
                for (int y = cy - BELOW; y <= cy + ABOVE; y++) {
                    if (isCaptured(world, x, y, z)) {
                        out.add(new CapturedCell(x, y, z));
                    }
                }
            }
        }
        return out;
    }

    /**
     * In the arena's world the full 3-D box decides. In any other world the session filter decides
     * on x and z only, so height is not limited there.
     */
    private boolean isCaptured(World world, int x, int y, int z) {
        String worldName = world.getName();
        if (worldName.equals(arena.worldName())) {
            return arena.contains(x, y, z);
        }
        RecordingSession slot = target.getSession();
        return slot != null && slot.matchesFilter(worldName, x, z);
    }

    /**
     * The first read of a cell always captures it, because seen starts false. Later reads capture
     * only when the fingerprint differs. hasBlockEntity is refreshed on every read, so the last
     * read decides which cells persist.
     */
    private void reread(World world, List<CapturedCell> cells) {
        if (!recordingActive()) {
            return;
        }
        for (CapturedCell cell : cells) {
            try {
                Block block = world.getBlockAt(cell.x, cell.y, cell.z);
                long fingerprint = fingerprint(block);
                cell.hasBlockEntity = mayHaveBlockEntity(block.getType());
                if (cell.seen && fingerprint == cell.fingerprint) {
                    continue;
                }
                blocks.captureBlockAt(world, cell.x, cell.y, cell.z);
                cell.fingerprint = fingerprint;
                cell.seen = true;
            } catch (Throwable t) {
                ReplayLog.logErrorOnce("LegacyAutomaticDeathSceneCapture#rereadCell", t);
            }
        }
    }

    /**
     * Only cells whose last read showed a block-entity type are watched. Example: with 128 watches
     * of 4 cells (512 cells), adding a 4-cell watch gives 129 and 516, so the oldest is evicted,
     * returning to 128 and 512. Evicted watches are deactivated and end on their next tick.
     */
    private void startPersistentWatch(World world, List<CapturedCell> cells) {
        List<CapturedCell> watched = new ArrayList<CapturedCell>();
        for (CapturedCell cell : cells) {
            if (cell.hasBlockEntity) {
                watched.add(cell);
            }
        }
        if (watched.isEmpty()) {
            return;
        }
        PersistentWatch watch;
        synchronized (watches) {
            watch = new PersistentWatch(++nextWatchId, watched.size());
            watches.put(Long.valueOf(watch.id), watch);
            watchedCellCount += watched.size();
            while (watches.size() > MAX_PERSISTENT_WATCHES
                    || watchedCellCount > MAX_PERSISTENT_CELLS) {
                PersistentWatch evicted =
                        watches.remove(watches.keySet().iterator().next());
                if (evicted != null) {
                    watchedCellCount -= evicted.cellCount;
                    evicted.active.set(false);
                }
            }
        }
        schedulePersistentWatch(world, watched, watch);
    }

    /**
     * Reschedules itself every PERSISTENT_WATCH_TICKS until the watch is deactivated, recording
     * stops, no cells remain, or scheduling fails; each exit goes through finishWatch.
     */
    private void schedulePersistentWatch(final World world,
            final List<CapturedCell> cells, final PersistentWatch watch) {
        if (!watch.active.get()) {
            finishWatch(watch);
            return;
        }
        try {
            plugin.getServer().getScheduler().runTaskLater(plugin, new Runnable() {
                @Override
                public void run() {
                    if (!watch.active.get() || !recordingActive()) {
                        finishWatch(watch);
                        return;
                    }
                    if (rereadPersistentCells(world, cells)) {
                        schedulePersistentWatch(world, cells, watch);
                    } else {
                        finishWatch(watch);
                    }
                }
            }, PERSISTENT_WATCH_TICKS);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyAutomaticDeathSceneCapture#persistentSchedule", t);
            finishWatch(watch);
        }
    }

    /**
     * Mutates the watched list: cells that leave the captured region or stop being block-entity
     * types are dropped. Changed cells are captured the same way reread does. Returns whether any
     * cell is left to poll.
     */
    private boolean rereadPersistentCells(World world, List<CapturedCell> cells) {
        Iterator<CapturedCell> it = cells.iterator();
        while (it.hasNext()) {
            CapturedCell cell = it.next();
            try {
                if (!isCaptured(world, cell.x, cell.y, cell.z)) {
                    it.remove();
                    continue;
                }
                Block block = world.getBlockAt(cell.x, cell.y, cell.z);
                long fingerprint = fingerprint(block);
                if (!cell.seen || fingerprint != cell.fingerprint) {
                    blocks.captureBlockAt(world, cell.x, cell.y, cell.z);
                    cell.fingerprint = fingerprint;
                    cell.seen = true;
                }
                if (!mayHaveBlockEntity(block.getType())) {
                    it.remove();
                }
            } catch (Throwable t) {
                ReplayLog.logErrorOnce("LegacyAutomaticDeathSceneCapture#persistentCell", t);
            }
        }
        return !cells.isEmpty();
    }

    /**
     * The finished flag makes this run once per watch. Cell counts are subtracted only if the map
     * still holds this watch, since eviction already subtracted them.
     */
    private void finishWatch(PersistentWatch watch) {
        if (!watch.finished.compareAndSet(false, true)) {
            return;
        }
        watch.active.set(false);
        synchronized (watches) {
            if (watches.get(Long.valueOf(watch.id)) == watch) {
                watches.remove(Long.valueOf(watch.id));
                watchedCellCount -= watch.cellCount;
            }
        }
    }

    // Block id and data in the high word, hash of the block-entity state in the low word.
    private static long fingerprint(Block block) {
        // The high word holds (typeId << 8) | data, e.g. id 5 and data 3 gives 1283 << 32. The low
        // word is the hash of the serialized block-entity bytes, or 0 when state is null, as
        // Arrays.hashCode(null) returns 0.
        long high = ((long) ((block.getTypeId() << 8) | (block.getData() & 0xff))) << 32;
        byte[] state = mayHaveBlockEntity(block.getType())
                ? BlockCaptureSerializer.captureBlock(block,
                        "LegacyAutomaticDeathSceneCapture#fingerprint") : null;
        return high ^ (Arrays.hashCode(state) & 0xffffffffL);
    }

    /**
     * Matches by enum name, so substring tests cover every constant containing the fragment, such
     * as any name with CHEST in it; other names must match exactly.
     */
    private static boolean mayHaveBlockEntity(Material type) {
        String n = type.name();
        return n.contains("CHEST") || n.contains("SIGN") || n.contains("BANNER")
                || n.contains("FURNACE")
                || n.equals("HOPPER") || n.equals("DISPENSER") || n.equals("DROPPER")
                || n.equals("BREWING_STAND") || n.equals("BEACON")
                || n.equals("JUKEBOX") || n.contains("SPAWNER") || n.contains("SKULL")
                || n.equals("ENCHANTMENT_TABLE") || n.equals("COMMAND")
                || n.equals("ENDER_PORTAL");
    }

    private boolean recordingActive() {
        RecordingSession slot = target.getSession();
        return slot != null && slot.isRunning();
    }

    /**
     * fingerprint and seen are read and written from scheduler tasks; hasBlockEntity is volatile.
     */
    private static final class CapturedCell {
        final int x, y, z;
        long fingerprint;
        boolean seen;
        volatile boolean hasBlockEntity;

        CapturedCell(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    /**
     * active is cleared on eviction or finish to stop polling; finished guards finishWatch against
     * running twice.
     */
    private static final class PersistentWatch {
        final long id;
        final AtomicBoolean active = new AtomicBoolean(true);
        final AtomicBoolean finished = new AtomicBoolean(false);
        final int cellCount;

        PersistentWatch(long id, int cellCount) {
            this.id = id;
            this.cellCount = cellCount;
        }
    }
}
