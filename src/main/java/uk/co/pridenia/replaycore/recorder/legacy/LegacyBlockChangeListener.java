package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockFormEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockGrowEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.Plugin;

import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.internal.legacy.BlockChange;
import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;

/**
 * {@link Listener} translating block-mutation Bukkit events into internal
 * {@link BlockChange} events on a {@link RecordSinkAdapter}.
 *
 * Events outside the arena's world and bounds, or outside a recorded
 * cross-world column, are dropped. Tile-entity data is captured as packed
 * bytes where present. Ignition, fire punches and fluid flow are re-read
 * on the next tick when a plugin handle is available.
 */
final class LegacyBlockChangeListener implements org.bukkit.event.Listener {
    /**
     * Receives every recorded change; worldTagFor also asks it whether a cross-world column is
     * recorded.
     */
    private final RecordSinkAdapter session;
    private final Arena arena;

    /** Optional plugin handle used to schedule deferred re-reads. Without it,
     *  fluid flow is captured inline and state re-reads are skipped. */
    private final Plugin plugin;

    /**
     * Without a plugin handle, fluid flow is recorded inline from its source block and ignition and
     * fire-punch re-reads are skipped.
     */
    LegacyBlockChangeListener(RecordSinkAdapter session, Arena arena) {
        this(session, arena, null);
    }

    LegacyBlockChangeListener(RecordSinkAdapter session, Arena arena,
            Plugin plugin) {
        this.session = session;
        this.arena = arena;
        this.plugin = plugin;
    }

    /**
     * The recording tag for a block: {@code ""} for a block inside the
     * arena's world and bounds, the world's name for a block in a recorded
     * cross-world column, or {@code null} to drop the event.
     */
    private String worldTagFor(Block block) {
        String world = block.getWorld().getName();
        if (world.equals(arena.getWorldName())) {
            // A block in the arena's world but outside its bounds is dropped, even if its column
            // is recorded elsewhere.
            return arena.containsBlock(block.getX(), block.getY(),
                    block.getZ()) ? "" : null;
        }
        // Other worlds are matched by column (x, z) only, so any y in a recorded column is kept.
        return session.hasEntry(world, block.getX(), block.getZ())
                ? world : null;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        try {
            Block block = event.getBlock();
            String tag = worldTagFor(block);
            if (tag == null) {
                return;
            }
            // Records only the position, tag and breaking player's UUID, with no id or data.
            // Breaking has not been applied yet at MONITOR, so reading the block would give the
            // old state.
            session.recordEvent(BlockChange.of(block.getX(), block.getY(),
                    block.getZ(), tag, event.getPlayer().getUniqueId()
                            .toString()));
        } catch (Throwable t) {
            // Throwables never reach Bukkit; each handler logs under its own key through
            // logErrorOnce.
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onBlockBreak", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        try {
            capture(event.getBlockPlaced());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onBlockPlace", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        try {
            // The sign text is taken from the event's lines, not the block.
            Block block = event.getBlock();
            String tag = worldTagFor(block);
            if (tag == null) {
                return;
            }
            byte[] te = BlockCaptureSerializer.captureSignEdit(block,
                    event.getLines(), "LegacyBlockChangeListener#onSignChange");
            // A null result means no sign data was produced, so a plain id/data change is written.
            if (te == null) {
                session.recordEvent(legacyChange(block, tag));
            } else {
                session.recordEvent(legacyChangeWithTe(block, tag, te));
            }
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onSignChange", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event) {
        try {
            // A burned block ends as air, so nothing is read from the world.
            captureAir(event.getBlock());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onBlockBurn", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockFade(BlockFadeEvent event) {
        try {
            // The new state is taken from the event because it has not been written to the world
            // yet at MONITOR.
            captureFromState(event.getNewState());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onBlockFade", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockForm(BlockFormEvent event) {
        try {
            captureFromState(event.getNewState());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onBlockForm", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockGrow(BlockGrowEvent event) {
        try {
            captureFromState(event.getNewState());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onBlockGrow", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockSpread(BlockSpreadEvent event) {
        try {
            captureFromState(event.getNewState());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onBlockSpread", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockIgnite(BlockIgniteEvent event) {
        try {
            // The fire is placed after the event; re-read the cell later.
            enqueueStateReread(event.getBlock());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onBlockIgnite", t);
        }
    }

    /**
     * Left-clicking the face of a fire block extinguishes it without a block
     * event, so the fire cell is queued for a re-read via
     * {@link #enqueueStateReread(Block)}.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFirePunch(PlayerInteractEvent event) {
        try {
            if (event.getAction() != Action.LEFT_CLICK_BLOCK) {
                return;
            }
            Block clicked = event.getClickedBlock();
            BlockFace face = event.getBlockFace();
            // Both are needed to locate the cell in front of the clicked face. Without either,
            // nothing is queued.
            if (clicked == null || face == null) {
                return;
            }
            Block target = clicked.getRelative(face);
            // Only a fire cell is queued. The drain then records it only if the punch actually
            // changed it.
            if (target.getType() != Material.FIRE) {
                return;
            }
            enqueueStateReread(target);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onFirePunch", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        try {
            emitPistonMove(event.getBlock(), event.getDirection(),
                    event.getBlocks(), false);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onPistonExtend",
                    t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        try {
            emitPistonMove(event.getBlock(), event.getDirection(),
                    event.getBlocks(), true);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce(
                    "LegacyBlockChangeListener#onPistonRetract", t);
        }
    }

    /** Per-world pending state re-reads: world name to (packed block cell to
     *  packed pre-event id/data), drained one tick after enqueueing. */
    private final Map<String, Map<Long, Integer>> pendingState
            = new HashMap<String, Map<Long, Integer>>();

    /** Cap of queued cells per world per drain. */
    private static final int MAX_STATE_CELLS_PER_DRAIN = 1024;

    /**
     * Enqueues a cell for a re-read on the next tick, remembering its current
     * id/data; the drain records the cell only if that state changed.
     * Nothing is enqueued without a plugin handle.
     */
    private void enqueueStateReread(Block block) {
        if (block == null) {
            return;
        }
        if (worldTagFor(block) == null) {
            return;
        }
        // Checked after the bounds test, so out-of-arena cells are dropped whether or not a plugin
        // is present.
        if (plugin == null) { // no scheduler: nothing to re-read with.
            return;
        }
        World world = block.getWorld();
        String worldName = world.getName();
        Map<Long, Integer> pending = pendingState.get(worldName);
        // The first enqueue for a world creates its batch and schedules exactly one drain. Later
        // enqueues before that drain only add cells.
        boolean scheduled = pending == null;
        if (scheduled) {
            pending = new LinkedHashMap<Long, Integer>();
            pendingState.put(worldName, pending);
        }
        long key = packBlock(block.getX(), block.getY(), block.getZ());
        // The first enqueue for a cell wins, so the drain compares against the state before the
        // first event this tick. Cells past 1024 are silently dropped.
        if (pending.size() < MAX_STATE_CELLS_PER_DRAIN
                && !pending.containsKey(key)) {
            pending.put(key, packState(block.getTypeId(), block.getData()));
        }
        if (!scheduled) {
            return;
        }
        // runTask runs on the server thread on the next tick, after the ignition or punch has been
        // applied.
        plugin.getServer().getScheduler().runTask(plugin, () -> drainState(world));
    }

    /** Captures each pending cell of the world whose id/data changed since it
     *  was enqueued. */
    private void drainState(World world) {
        // The batch is removed before iterating, so the next enqueue starts a fresh batch and
        // schedules a new drain.
        Map<Long, Integer> pending = pendingState.remove(world.getName());
        if (pending == null) {
            return;
        }
        for (Map.Entry<Long, Integer> entry : pending.entrySet()) {
            try {
                long key = entry.getKey();
                Block block = world.getBlockAt(unpackX(key),
                        unpackY(key), unpackZ(key));
                int nowState = packState(block.getTypeId(), block.getData());
                // Unchanged cells are not recorded, so an ignition or punch that changed nothing
                // produces no event.
                if (nowState != entry.getValue()) {
                    capture(block);
                }
            } catch (Throwable t) {
                ReplayLog.logErrorOnce(
                        "LegacyBlockChangeListener#drainState", t);
            }
        }
    }

    private static int packState(int typeId, byte data) {
        // Masking stops a negative byte from filling the high bits. For example, typeId 2 with
        // data (byte) -1 gives 0x2FF; without the mask it would be -1.
        return (typeId << 8) | (data & 0xff);
    }

    /** Per-world pending flow re-reads: world name to packed block cells,
     *  drained one tick after enqueueing. */
    private final Map<String, Set<Long>> pendingFlow
            = new HashMap<String, Set<Long>>();

    /** Cap of queued flow cells per world per drain. */
    private static final int MAX_FLOW_CELLS_PER_DRAIN = 4096;

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLiquidFlow(BlockFromToEvent event) {
        try {
            Block target = event.getToBlock();
            // The flow is applied after this event, so inline mode records the target as the
            // source's type and data (the liquid, or the teleporting dragon egg) instead of reading
            // it. A liquid keeps the source's level, not the one the flow sets, and lava flowing
            // down into water is recorded as lava though it turns to stone. The source cell is not
            // recorded.
            if (plugin == null) { // no scheduler: record inline.
                String tag = worldTagFor(target);
                if (tag != null) {
                    session.recordEvent(BlockChange.of(target.getX(),
                            target.getY(), target.getZ(),
                            event.getBlock().getTypeId(),
                            event.getBlock().getData(), tag));
                }
                return;
            }
            // Re-read both the source and the target cell on the next tick.
            enqueueFlowReread(event.getBlock());
            enqueueFlowReread(target);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onLiquidFlow", t);
        }
    }

    /** Enqueues a flow cell, scheduling the world's drain when none is
     *  pending. Cells beyond the cap are dropped. */
    private void enqueueFlowReread(Block block) {
        // Out-of-arena cells are dropped here; capture filters each cell again when the batch drains.
        if (worldTagFor(block) == null) {
            return;
        }
        World world = block.getWorld();
        String worldName = world.getName();
        Set<Long> pending = pendingFlow.get(worldName);
        boolean scheduled = pending == null;
        if (scheduled) {
            pending = new LinkedHashSet<Long>();
            pendingFlow.put(worldName, pending);
        }
        // The set removes duplicate cells. Once 4096 cells are queued, further cells for that
        // world are dropped until the drain.
        if (pending.size() < MAX_FLOW_CELLS_PER_DRAIN) {
            pending.add(packBlock(block.getX(), block.getY(), block.getZ()));
        }
        if (!scheduled) {
            return;
        }
        plugin.getServer().getScheduler().runTask(plugin, () -> drainFlow(world));
    }

    /** Captures every pending flow cell of the world. */
    private void drainFlow(World world) {
        Set<Long> pending = pendingFlow.remove(world.getName());
        if (pending == null) {
            return;
        }
        // Every queued cell is captured, changed or not. Iteration follows enqueue order.
        for (long key : pending) {
            try {
                capture(world.getBlockAt(unpackX(key),
                        unpackY(key), unpackZ(key)));
            } catch (Throwable t) {
                ReplayLog.logErrorOnce("LegacyBlockChangeListener#drainFlow", t);
            }
        }
    }

    /** Packs a block coordinate into one long key: 26 bits x, 26 bits z,
     *  12 bits y. */
    private static long packBlock(int x, int y, int z) {
        // Range rule: x and z round-trip within -33554432..33554431, and y within -2048..2047. For
        // example, (-1, 64, 5) packs as all ones in bits 38-63, 5 in bits 12-37 and 64 in bits
        // 0-11.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static int unpackX(long packed) {
        // An arithmetic shift sign-extends x, so the top 26 bits of all ones give back -1.
        return (int) (packed >> 38);
    }

    private static int unpackZ(long packed) {
        // Shifting left by 26 drops x and moves z to the top. The arithmetic right shift by 38
        // then sign-extends it.
        return (int) ((packed << 26) >> 38);
    }

    private static int unpackY(long packed) {
        // Moves the low 12 bits to the top and shifts back, so y is read as a signed 12-bit value.
        // A y of 2048 or more comes back negative.
        return (int) ((packed << 52) >> 52);
    }

    /**
     * Bucket placement records the stationary fluid id directly at the
     * block next to the clicked face.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        try {
            int sourceId;
            Material bucket = event.getBucket();
            // Only water and lava buckets are recorded; every other bucket returns early. The
            // fluid is written with data 0.
            if (bucket == Material.WATER_BUCKET) {
                sourceId = Material.STATIONARY_WATER.getId();
            } else if (bucket == Material.LAVA_BUCKET) {
                sourceId = Material.STATIONARY_LAVA.getId();
            } else {
                return;
            }
            // The fluid lands in the cell adjacent to the clicked face, not in the clicked block.
            Block target = event.getBlockClicked()
                    .getRelative(event.getBlockFace());
            String tag = worldTagFor(target);
            if (tag == null) {
                return;
            }
            session.recordEvent(BlockChange.of(target.getX(),
                    target.getY(), target.getZ(), sourceId, (byte) 0, tag));
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onBucketEmpty", t);
        }
    }

    /** Bucket pickup records the clicked block as air. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        try {
            // The clicked block is the fluid being picked up, so it becomes air.
            captureAir(event.getBlockClicked());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onBucketFill", t);
        }
    }

    /** Explosions: every listed block is recorded as air. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        try {
            for (Block block : event.blockList()) {
                captureAir(block);
            }
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onEntityExplode", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        try {
            for (Block block : event.blockList()) {
                captureAir(block);
            }
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyBlockChangeListener#onBlockExplode", t);
        }
    }

    /**
     * Records the block at {@code (x, y, z)} exactly like a MONITOR mutation.
     */
    void captureBlockAt(World world, int x, int y, int z) {
        // Passes through the same world and bounds filter as event captures.
        capture(world.getBlockAt(x, y, z));
    }

    /**
     * Records the block's current state, with its tile-entity bytes when
     * present.
     */
    private void capture(Block block) {
        String tag = worldTagFor(block);
        if (tag == null) { // outside arena and recorded columns
            return;
        }
        byte[] te = BlockCaptureSerializer.captureBlock(block,
                "LegacyBlockChangeListener#capture");
        if (te == null) { // no tile-entity data
            session.recordEvent(legacyChange(block, tag));
        } else {
            session.recordEvent(legacyChangeWithTe(block, tag, te));
        }
    }

    private BlockChange legacyChange(Block block, String tag) {
        return BlockChange.of(block.getX(), block.getY(), block.getZ(),
                block.getTypeId(), block.getData(), tag);
    }

    private BlockChange legacyChangeWithTe(Block block, String tag,
            byte[] te) {
        return BlockChange.of(block.getX(), block.getY(), block.getZ(),
                block.getTypeId(), block.getData(), tag, te);
    }

    /** Cap on the moved-block count written into a piston move frame. */
    private static final int MAX_PISTON_MOVED_BLOCKS = 12;

    /** Initial capacity of the piston payload writer. */
    private static final int PISTON_PAYLOAD_BYTES = 128;

    /** One reusable payload writer per thread, reset for each piston move. */
    private final ThreadLocal<EventPayloadWriter> pistonPayloadBuffer
            = ThreadLocal.<EventPayloadWriter>withInitial(
                    () -> new EventPayloadWriter(PISTON_PAYLOAD_BYTES));

    /** Shared by extend and retract: records one piston move frame with the
     *  piston position, facing, retract and sticky flags and the capped
     *  moved-block count. */
    private void emitPistonMove(Block piston, BlockFace direction,
            List<Block> moved, boolean retract) {
        if (piston == null) {
            return;
        }
        if (worldTagFor(piston) == null) {
            return;
        }
        // Clamped to 0..12; for example, 15 moved blocks write a count of 12. A null list counts
        // as 0.
        int count = moved == null ? 0 : moved.size();
        if (count < 0) {
            count = 0;
        }
        if (count > MAX_PISTON_MOVED_BLOCKS) {
            count = MAX_PISTON_MOVED_BLOCKS;
        }
        // Only the piston's type decides the sticky flag; the moved blocks are not inspected.
        boolean sticky = piston.getType()
                == Material.PISTON_STICKY_BASE;
        // reset() is required because the writer is reused per thread; without it, fields from the
        // previous move would stay in the buffer.
        EventPayloadWriter payload = pistonPayloadBuffer.get()
                .reset()
                .putInt("x", piston.getX())
                .putInt("y", piston.getY())
                .putInt("z", piston.getZ())
                .putString("facing", faceName(direction))
                .putBoolean("retract", retract)
                .putBoolean("sticky", sticky)
                .putInt("count", count);
        // Passes the written length because the reused buffer can be longer than this payload.
        session.accept(85, -1, payload.getBuffer(), payload.getLength());
    }

    /** Lowercase face name for recorder payloads; empty for {@code null}. */
    private static String faceName(BlockFace face) {
        // Locale.ROOT keeps the lowercasing independent of the server's default locale.
        return face == null ? "" : face.name().toLowerCase(Locale.ROOT);
    }

    /** Records the block as air. */
    private void captureAir(Block block) {
        String tag = worldTagFor(block);
        if (tag == null) {
            return;
        }
        // Air is written as id 0 with data 0, and no tile-entity bytes.
        session.recordEvent(BlockChange.of(block.getX(), block.getY(),
                block.getZ(), 0, (byte) 0, tag));
    }

    /**
     * Records a block from the event's new state rather than the world,
     * with tile-entity bytes taken from that state when present.
     */
    private void captureFromState(BlockState state) {
        Block block = state.getBlock();
        String tag = worldTagFor(block);
        if (tag == null) {
            return;
        }
        // Tile-entity bytes come from the new state, with coordinates from its block.
        byte[] te = BlockCaptureSerializer.captureBlockState(
                state, block.getX(), block.getY(), block.getZ(),
                "LegacyBlockChangeListener#captureFromState");
        if (te == null) {
            session.recordEvent(BlockChange.of(block.getX(), block.getY(),
                    block.getZ(), state.getTypeId(), state.getRawData(), tag));
        } else {
            session.recordEvent(BlockChange.of(block.getX(), block.getY(),
                    block.getZ(), state.getTypeId(), state.getRawData(), tag, te));
        }
    }
}
