package uk.co.pridenia.replaycore.recorder.modern;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.sign.Side;
import org.bukkit.configuration.file.FileConfiguration;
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
import org.bukkit.event.block.BlockPhysicsEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.Plugin;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.BinaryRecord;
import uk.co.pridenia.replaycore.internal.modern.BlockEncoder;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;

/**
 * Block change capture for the modern storage format, writing
 * {@link BinaryRecord} entries straight into a {@link ModernEventSink}: the
 * block material key, its blockData string and, where available, a tile payload.
 */
final class ModernBlockChangeListener implements Listener {

    private final ModernEventSink target;
    private final Arena arena;

    ModernBlockChangeListener(ModernEventSink target, Arena arena) {
        this(target, arena, false, null, null);
    }

    ModernBlockChangeListener(ModernEventSink target, Arena arena, boolean synchronizedLookups) {
        this(target, arena, synchronizedLookups, null, null);
    }

    /**
     * @param scheduler optional scheduler used to run deferred block re-reads on
     *                  the block's region thread. When {@code null} a liquid flow
     *                  is captured synchronously and deferred-only captures are
     *                  skipped. {@code plugin} is that scheduler's plugin and is
     *                  nullable for the same reason.
     */
    ModernBlockChangeListener(ModernEventSink target, Arena arena, boolean synchronizedLookups,
                              Plugin plugin, TaskScheduler scheduler) {
        if (target == null) {
            throw new IllegalArgumentException("target must not be null");
        }
        this.target = target;
        this.arena = arena;
        this.plugin = plugin;
        this.scheduler = scheduler;
        // EnumMap is not thread-safe; synchronizedLookups must be set when handlers or deferred
        // tasks of this listener can run on several threads at once, as with per-region threads.
        this.keyCache = synchronizedLookups ? new ConcurrentHashMap<>() : new EnumMap<>(Material.class);
        boolean excluded = false;
        if (plugin != null) {
            try {
                FileConfiguration config = plugin.getConfig();
                if (config != null) {
                    // A missing key defaults to "exclude". Any failure reading the config leaves
                    // excludeVanished false, so vanished players are then recorded.
                    excluded = RecordingFilters.isExcludedMode(
                            config.getString("recording.vanished-players", "exclude"));
                }
            } catch (Throwable ignored) {
                // Misconfigured/absent config -> keep vanished players.
            }
        }
        this.excludeVanished = excluded;
    }

    /** Prefers the canonical BlockState string; falls back when that overload is unavailable. */
    private static String blockStateString(BlockData data) {
        try {
            // Throwable is caught because a missing overload surfaces as NoSuchMethodError, an
            // Error. The two forms can differ, so every state comparison in this class goes
            // through this helper on both sides.
            return data.getAsString(true);
        } catch (Throwable ignored) {
            return data.getAsString();
        }
    }

    /**
     * Cache per-{@link Material} keys so we don't string-allocate on each event.
     */
    private final Map<Material, String> keyCache;

    private String keyOf(Material m) {
        // Check-then-put is not atomic, but racing threads compute the same string, so the worst
        // case is a repeated put of an equal value.
        String cached = keyCache.get(m);
        if (cached != null) return cached;
        String k = m.getKey().asString();
        keyCache.put(m, k);
        return k;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        try {
            Block block = event.getBlock();
            String world = worldTagFor(block);
            if (world == null) return;
            target.addListener(BinaryRecord.createAir(
                    block.getX(),
                    block.getY(),
                    block.getZ(),
                    world,
                    event.getPlayer().getUniqueId().toString()));
        } catch (Throwable t) {
            // Never let a block listener throw into the host plugin: swallow and log.
            CaptureErrorLog.logError("ModernBlockChangeListener#onBlockBreak", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        try {
            capture(event.getBlockPlaced());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onBlockPlace", t);
        }
    }

    // Blocks removed or changed without a player breaking them.

    /** A burnt block becomes air. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event) {
        try {
            captureAir(event.getBlock());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onBlockBurn", t);
        }
    }

    /** Fading blocks such as melting ice; captured from the event's new state. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockFade(BlockFadeEvent event) {
        try {
            captureFromState(event.getNewState());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onBlockFade", t);
        }
    }

    /** Naturally formed blocks such as snow layers or obsidian. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockForm(BlockFormEvent event) {
        try {
            captureFromState(event.getNewState());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onBlockForm", t);
        }
    }

    /** Crop and plant growth. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockGrow(BlockGrowEvent event) {
        try {
            captureFromState(event.getNewState());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onBlockGrow", t);
        }
    }

    /** Spreading blocks such as vines, mushrooms or fire. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockSpread(BlockSpreadEvent event) {
        try {
            captureFromState(event.getNewState());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onBlockSpread", t);
        }
    }

    /**
     * Captures the sign, including its edited text, after a text edit.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSignChange(SignChangeEvent event) {
        try {
            captureSignChange(event);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onSignChange", t);
        }
    }

    /**
     * Liquid flow. With a scheduler, both the source and the destination block are
     * enqueued into a per-chunk pending-flow set; one
     * {@link TaskScheduler#runForRegion} per chunk drains and re-reads the enqueued
     * cells on that region's thread, so many flow events merge into few re-reads.
     * The set is bounded; cells beyond the cap are not enqueued.
     *
     * <p>With no scheduler the destination block is captured synchronously. The event
     * fires before the world changes, so the destination is recorded as what it becomes,
     * derived from the source's material: lava as lava, a teleporting dragon egg as the
     * egg, and any other source (water, a waterlogged block, seagrass, kelp or a bubble
     * column) as water. A flowing liquid is recorded at its default (source) level.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onLiquidFlow(BlockFromToEvent event) {
        try {
            Block to = event.getToBlock();
            if (scheduler == null || plugin == null) {
                // No scheduler available: capture the destination synchronously.
                Material from = event.getBlock().getType();
                captureBucketLiquid(to, from == Material.LAVA || from == Material.DRAGON_EGG
                        ? from : Material.WATER);
                return;
            }
            enqueueFlowReread(event.getBlock()); // source
            enqueueFlowReread(to);               // destination
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onLiquidFlow", t);
        }
    }

    /**
     * Bucket emptied: the target block becomes the bucket's liquid (lava, water
     * or powder snow). Captured from the derived material rather than by
     * re-reading the block.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        try {
            Material liquid = bucketLiquid(event.getBucket());
            if (liquid == null) {
                return; // this bucket places no liquid
            }
            captureBucketLiquid(event.getBlock(), liquid);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onBucketEmpty", t);
        }
    }

    /**
     * Bucket filled: a waterlogged block is recorded dry, anything else as air.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        try {
            captureBucketRemoval(event.getBlock());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onBucketFill", t);
        }
    }

    /**
     * Block-source explosions. Each exploded block becomes air.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        try {
            captureList(event.blockList());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onBlockExplode", t);
        }
    }

    /** Entity explosions. Each exploded block becomes air. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        try {
            captureList(event.blockList());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onEntityExplode", t);
        }
    }

    // ---------------------------------------------------------------------
    // Toggle blocks: levers, buttons, pressure plates, doors, trapdoors and
    // fence gates. The capture re-reads the live world block after the toggle
    // and records the result.
    // ---------------------------------------------------------------------

    /**
     * Captures lever/door/trapdoor/fence-gate state changes triggered by player
     * interaction. The post-interact state is not predicted; the block is
     * re-read later on its region thread and captured if it changed.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        try {
            // LEFT_CLICK_BLOCK can punch out a fire block next to the clicked face.
            if (event.getAction() == Action.LEFT_CLICK_BLOCK) {
                capturePunchedFire(event);
                return;
            }
            if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
            // Only the main hand; a missing hand is accepted.
            org.bukkit.inventory.EquipmentSlot hand = event.getHand();
            // A right click can raise this event once per hand; keeping only HAND schedules one
            // re-read per click. A null hand is let through.
            if (hand != null && hand != org.bukkit.inventory.EquipmentSlot.HAND) return;
            Block block = event.getClickedBlock();
            if (block == null || !isInteractToggleType(block.getType())) return;
            // Checked before scheduling so blocks outside the arena or refused by the sink cost no
            // task; capture() checks again when the task runs.
            if (worldTagFor(block) == null) return; // sink refused this block's world / arena
            // There is no synchronous fallback here: the event fires before the click is handled,
            // so an immediate read would see the pre-toggle state.
            if (scheduler == null || plugin == null) return; // no scheduler: can't post-read
            // The pre-toggle state is passed along so an unchanged block is not captured.
            scheduleToggleCapture(block, blockStateString(block.getBlockData()));
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onPlayerInteract", t);
        }
    }

    /**
     * Buttons and pressure plates whose redstone current changed. With a
     * scheduler the block is re-read later on its region thread.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockRedstone(BlockRedstoneEvent event) {
        try {
            // Equal currents mean nothing toggled, so no capture is made for neutral redstone
            // updates.
            if (event.getOldCurrent() == event.getNewCurrent()) return;
            Block block = event.getBlock();
            if (!isRedstoneToggleType(block.getType())) return;
            if (worldTagFor(block) == null) return; // sink refused this block's world / arena
            if (scheduler == null || plugin == null) {
                // No scheduler available: record the state implied by the event's new current.
                BlockData data = block.getBlockData().clone();
                if (data instanceof org.bukkit.block.data.AnaloguePowerable analogue) {
                    analogue.setPower(event.getNewCurrent());
                } else if (data instanceof org.bukkit.block.data.Powerable powerable) {
                    powerable.setPowered(event.getNewCurrent() > 0);
                }
                target.addListener(BinaryRecord.createWithKeyAndPayload(
                        block.getX(),
                        block.getY(),
                        block.getZ(),
                        keyOf(data.getMaterial()),
                        blockStateString(data),
                        worldTagFor(block),
                        null));
                return;
            }
            // Schedule the capture on the block's region thread.
            scheduleToggleCapture(block, null);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onBlockRedstone", t);
        }
    }

    // --- State-only mechanics: physics, fire-ignite, pistons, punched fire.
    // These are recorded by re-reading the affected blocks over several deferred
    // hops and capturing whenever their blockData changed.

    /**
     * Cosmetic state-machine block types whose physics events trigger a deferred
     * state re-read.
     */
    private static final Set<Material> APPEARANCE_TYPES = appearanceTypes();

    private static Set<Material> appearanceTypes() {
        EnumSet<Material> set = EnumSet.noneOf(Material.class);
        // Resolved by name so materials missing on this server version are skipped.
        for (String name : new String[] {
                "REDSTONE_LAMP", "REPEATER", "COMPARATOR", "OBSERVER",
                "NOTE_BLOCK", "FIRE", "SOUL_FIRE"
            }) {
            try {
                set.add(Material.valueOf(name));
            } catch (IllegalArgumentException ignored) {
                // Material absent on this server version: skip.
            }
        }
        return set;
    }

    /**
     * Pending state re-reads keyed by {@code world|cx|cz}; the value maps a packed
     * block position to its last-seen blockData string. Repeated events for the
     * same block keep the first stored value, and all events in one chunk merge
     * into one pending map until its cascade starts.
     */
    private final ConcurrentMap<String, ConcurrentMap<Long, String>> pendingState = new ConcurrentHashMap<>();

    /**
     * Per-chunk cap on pending state cells.
     */
    private static final int MAX_STATE_CELLS_PER_DRAIN = 4096;

    /**
     * Cascade hops at which the pending blocks are re-read. Each hop is a separate
     * {@link TaskScheduler#runForRegion} call.
     */
    private static final int[] STATE_REREAD_TICK_OFFSETS = { 1, 4, 10 };

    /** Highest offset in {@link #STATE_REREAD_TICK_OFFSETS}. */
    private static final int STATE_REREAD_MAX_OFFSET = STATE_REREAD_TICK_OFFSETS[STATE_REREAD_TICK_OFFSETS.length - 1];

    private static final int MAX_PISTON_MOVED_BLOCKS = 12;
    private static final int PISTON_PAYLOAD_BYTES = 128;

    /**
     * Per-thread scratch buffer for piston payloads.
     */
    private final ThreadLocal<LegacyEventWriter> pistonPayloadBuffer =
            ThreadLocal.withInitial(() -> new LegacyEventWriter(PISTON_PAYLOAD_BYTES));

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPhysics(BlockPhysicsEvent event) {
        try {
            Block block = event.getBlock();
            // Physics events are frequent; the type check runs first and only the listed
            // appearance types get a deferred re-read.
            if (!APPEARANCE_TYPES.contains(block.getType())) return;
            if (worldTagFor(block) == null) return; // sink refused this block's world / arena
            if (scheduler == null || plugin == null) return;
            enqueueStateReread(block);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onBlockPhysics", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockIgnite(BlockIgniteEvent event) {
        try {
            Block block = event.getBlock();
            if (worldTagFor(block) == null) return; // sink refused this block's world / arena
            if (scheduler == null || plugin == null) return; // no scheduler: can't defer a state re-read
            // No type check: the fire does not exist yet when this event fires, so only a deferred
            // re-read can observe it.
            enqueueStateReread(block);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onBlockIgnite", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        try {
            // Emits an explicit piston-move frame, then re-reads the affected blocks.
            emitPistonMove(event.getBlock(), event.getDirection(), event.getBlocks(), false);
            // The move frame above is written even without a scheduler; only the block re-reads
            // need one.
            if (scheduler == null || plugin == null) return;
            capturePistonChange(event.getBlock(), event.getDirection(), event.getBlocks());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onPistonExtend", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        try {
            emitPistonMove(event.getBlock(), event.getDirection(), event.getBlocks(), true);
            if (scheduler == null || plugin == null) return;
            capturePistonChange(event.getBlock(), event.getDirection(), event.getBlocks());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onPistonRetract", t);
        }
    }

    /**
     * Entity changes to a block (sheep eating grass, endermen, falling blocks, etc.),
     * recorded with the block data the entity sets.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        try {
            Block block = event.getBlock();
            // Changes by vanished players are skipped when they are excluded from recording.
            org.bukkit.entity.Entity entity = event.getEntity();
            // This is the only block event that honours vanished-player exclusion, and isVanished
            // is consulted only when exclusion is configured.
            if (excludeVanished && entity instanceof org.bukkit.entity.Player
                    && RecordingFilters.isVanished((org.bukkit.entity.Player) entity)) return;
            String world = worldTagFor(block);
            if (world == null) return;

            // The event fires before the world changes, so the new state is taken from the event,
            // not the block. On servers without getBlockData() the fallback records only the
            // target material's default state.
            BlockData data;
            try {
                data = event.getBlockData();
            } catch (Throwable ignored) {
                // Fall back to the target material's default data.
                data = event.getTo().createBlockData();
            }

            // Entity changes carry no tile payload.
            target.addListener(BinaryRecord.createWithKeyAndPayload(
                    block.getX(),
                    block.getY(),
                    block.getZ(),
                    keyOf(data.getMaterial()),
                    blockStateString(data),
                    world,
                    null));
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#onEntityChangeBlock", t);
        }
    }

    /**
     * Resolves the world tag for a block. In the arena's world the tag is
     * {@code ""} when the arena contains the block; in other worlds it is the
     * world name when the sink accepts the block. Returns {@code null} when the
     * block must not be captured.
     */
    private String worldTagFor(Block block) {
        String worldName = block.getWorld().getName();
        // Blocks in the arena's world get the empty tag and depend only on the arena bounds; the
        // sink is not asked. Other worlds are decided by trySend on X and Z alone, Y plays no
        // part.
        if (worldName.equals(arena.worldName())) {
            return arena.contains(block.getX(), block.getY(), block.getZ()) ? "" : null;
        }
        return target.trySend(worldName, block.getX(), block.getZ()) ? worldName : null;
    }

    /** The plugin + scheduler used to run deferred re-reads on the block's region. */
    private final Plugin plugin;
    private final TaskScheduler scheduler;

    private final boolean excludeVanished;

    /** Cells enqueued per chunk for a deferred flow re-read. */
    private final ConcurrentMap<String, java.util.Set<Long>> pendingFlow = new ConcurrentHashMap<>();

    /**
     * Per-chunk cap so an extreme flood does not grow the pending set without bound.
     */
    private static final int MAX_FLOW_CELLS_PER_DRAIN = 4096;

    /**
     * Enqueues {@code block} for a deferred re-read in its chunk and schedules one
     * drain for that chunk the first time it opens. Subsequent flow events in the
     * same chunk before the drain runs only add cells.
     */
    private void enqueueFlowReread(Block block) {
        org.bukkit.World world = block.getWorld();
        // The arithmetic shift floors toward negative infinity, matching chunk coordinates: x=-1
        // gives cx=-1, x=-17 gives -2, x=31 gives 1.
        final int cx = block.getX() >> 4;
        final int cz = block.getZ() >> 4;
        final String key = chunkKey(world.getName(), cx, cz);
        final boolean[] created = { false };
        // ConcurrentHashMap runs this mapping function at most once per absent key, atomically, so
        // exactly one caller sees created[0] set and schedules the drain. The one-element array
        // lets the lambda report that, since captured locals must be effectively final.
        java.util.Set<Long> cells = pendingFlow.computeIfAbsent(key, k -> {
            created[0] = true;
            return java.util.concurrent.ConcurrentHashMap.newKeySet();
        });
        // The size check and the add are separate steps, so concurrent callers can each pass it
        // and the cap is approximate. Cells refused by the cap are dropped, not deferred to a
        // later drain.
        if (cells.size() < MAX_FLOW_CELLS_PER_DRAIN) { // bound enforced here; drain clears it
            cells.add(packBlock(block.getX(), block.getY(), block.getZ()));
        }
        if (created[0]) {
            scheduler.runForRegion(plugin, world, cx, cz,
                    () -> drainFlowChunk(key, world));
        }
    }

    /** Chunk key from the world name and chunk coordinates. */
    private static String chunkKey(String worldName, int cx, int cz) {
        return worldName + "|" + cx + "|" + cz;
    }

    /**
     * Packs signed block coords into one {@code long}: 26 bits X (bits 38-63),
     * 26 bits Z (bits 12-37), 12 bits Y (bits 0-11).
     */
    private static long packBlock(int x, int y, int z) {
        // Masking keeps only the low bits of each coordinate, so negatives pack as two's
        // complement. Example: x=100, y=-64, z=-5 store 100 in bits 38-63, 0x3FFFFFB in bits 12-37
        // and 0xFC0 (4032) in bits 0-11. X and Z must lie in -33,554,432..33,554,431 and Y in
        // -2048..2047; anything outside wraps and unpacks to a different cell.
        return ((long) (x & 0x3FFFFFF) << 38)
                | ((long) (z & 0x3FFFFFF) << 12)
                | (y & 0xFFFL);
    }

    /** Reads the X part of a packed cell, sign-extended from 26 bits. */
    private static int unpackX(long p) {
        // The arithmetic right shift by 38 drops Z and Y and copies X's top bit downward, so x=-1
        // (all 26 bits set) unpacks to -1 and x=100 to 100.
        return (int) (p >> 38);
    }

    /** Reads the Y part of a packed cell, sign-extended from 12 bits. */
    private static int unpackY(long p) {
        // Shifting left by 52 puts Y's bit 11 in the sign bit, and the arithmetic shift back
        // sign-extends it, so 0xFC0 returns -64 rather than 4032.
        return (int) ((p << 52) >> 52);
    }

    /** Reads the Z part of a packed cell, sign-extended from 26 bits. */
    private static int unpackZ(long p) {
        // The left shift by 26 discards X and moves Z to the top; the arithmetic right shift by 38
        // then drops Y and sign-extends Z, so 0x3FFFFFB returns -5.
        return (int) ((p << 26) >> 38);
    }

    /**
     * Chunk drain: takes the pending set and captures each enqueued cell on the
     * region's thread.
     */
    private void drainFlowChunk(String key, org.bukkit.World world) {
        // Removing the entry before iterating means flow events arriving during this drain open a
        // fresh set and schedule their own drain instead of joining this one.
        java.util.Set<Long> cells = pendingFlow.remove(key);
        if (cells == null) return;
        for (long p : cells) {
            // Per-cell handling, so one failing cell is logged and the remaining cells are still
            // captured.
            try {
                capture(world.getBlockAt(unpackX(p), unpackY(p), unpackZ(p)));
            } catch (Throwable t) {
                CaptureErrorLog.logError("ModernBlockChangeListener#drainFlowChunk", t);
            }
        }
    }

    /**
     * Enqueues {@code block}'s position and current blockData into the
     * pending-state map and, the first time the chunk's map is created, schedules
     * a re-read cascade for that chunk.
     *
     * <p>The pending-state map is the dedup primitive: a block that changes and
     * returns to its stored value between hops is not captured, and the cascade
     * only captures a block when its blockData differs from the stored value.
     */
    private void enqueueStateReread(Block block) {
        if (block == null) return;
        if (worldTagFor(block) == null) return; // sink refused this block's world / arena
        // The pre-state is read now, before the deferred hops; later reads are compared against
        // it. It goes through blockStateString like those reads, so both sides use the same string
        // form.
        final String preState = blockStateString(block.getBlockData());
        final org.bukkit.World world = block.getWorld();
        final int cx = block.getX() >> 4;
        final int cz = block.getZ() >> 4;
        final String key = chunkKey(world.getName(), cx, cz);
        final boolean[] created = { false };
        final ConcurrentMap<Long, String> cells = pendingState.computeIfAbsent(key, k -> {
            created[0] = true;
            return new ConcurrentHashMap<>();
        });
        if (cells.size() < MAX_STATE_CELLS_PER_DRAIN) { // bound enforced here; drain clears it
            // putIfAbsent keeps the first pre-state when a block is enqueued again before its
            // cascade starts, so a change and a change back within that window compares equal and
            // is not captured.
            cells.putIfAbsent(packBlock(block.getX(), block.getY(), block.getZ()), preState);
        }
        // Only the event that created the chunk's map starts its cascade; later
        // events in the same chunk just add their cells.
        if (!created[0]) return;
        scheduler.runForRegion(plugin, world, cx, cz,
                () -> {
                    // Take whatever has accumulated and remove the entry so the
                    // next event in this chunk starts a new cascade.
                    final ConcurrentMap<Long, String> snap = pendingState.remove(key);
                    if (snap == null) return;
                    // This snapshot is no longer reachable from pendingState, so it belongs to
                    // this cascade alone and later events cannot add to it.
                    driveStateReread(world, cx, cz, snap, 1);
                });
    }

    /**
     * Drives one cascade hop. When {@code offset} is in
     * {@link #STATE_REREAD_TICK_OFFSETS} the snapshot is drained on the current
     * region thread; while {@code offset} is below the highest offset the next
     * hop is scheduled via {@link TaskScheduler#runForRegion}.
     */
    private void driveStateReread(org.bukkit.World world, int cx, int cz,
                                  ConcurrentMap<Long, String> snap, int offset) {
        // Offsets advance by one per hop, so the cascade makes ten runForRegion hops (offsets 1
        // through 10) and drains only at 1, 4 and 10. Adding a larger offset lengthens the chain;
        // an offset below 1 is never reached.
        if (isRereadOffset(offset)) drainStateOffset(world, snap);
        // The last hop schedules nothing further and the snapshot is then released.
        if (offset < STATE_REREAD_MAX_OFFSET) {
            final int next = offset + 1;
            scheduler.runForRegion(plugin, world, cx, cz,
                    () -> driveStateReread(world, cx, cz, snap, next));
        }
    }

    /** Linear scan over {@link #STATE_REREAD_TICK_OFFSETS}. */
    private static boolean isRereadOffset(int offset) {
        for (int o : STATE_REREAD_TICK_OFFSETS) if (o == offset) return true;
        return false;
    }

    /**
     * Re-reads each entry on the region thread and captures the block whenever
     * its blockData differs from the stored value, then stores the new value so
     * the next hop compares against the latest observed state. MOVING_PISTON
     * blocks are skipped.
     */
    private void drainStateOffset(org.bukkit.World world, ConcurrentMap<Long, String> snap) {
        for (java.util.Map.Entry<Long, String> e : snap.entrySet()) {
            try {
                long p = e.getKey();
                Block b = world.getBlockAt(unpackX(p), unpackY(p), unpackZ(p));
                // Never persist a transient MOVING_PISTON.
                if (isMovingPiston(b.getType())) continue;
                String now = blockStateString(b.getBlockData());
                if (e.getValue().equals(now)) continue;
                capture(b);
                // setValue on a ConcurrentHashMap entry writes through to the map, so the next hop
                // compares against this read rather than the original pre-state, and each distinct
                // change is captured once.
                e.setValue(now);
            } catch (Throwable t) {
                // Log cell errors; never end the cascade.
                CaptureErrorLog.logError("ModernBlockChangeListener#drainStateOffset", t);
            }
        }
    }

    private static boolean isMovingPiston(Material type) {
        return type != null && "MOVING_PISTON".equals(type.name());
    }

    /**
     * Handles a left-click on the face next to a FIRE/SOUL_FIRE block, which
     * extinguishes it. The block is enqueued for a deferred state re-read so the
     * capture reflects the state after the server handled the click.
     *
     * @param event the player click event to inspect
     */
    private void capturePunchedFire(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        org.bukkit.block.BlockFace face = event.getBlockFace();
        if (block == null || face == null) return;
        final Block fired = block.getRelative(face);
        if (!isFireType(fired.getType())) return;
        if (worldTagFor(fired) == null) return; // sink refused this block's world / arena
        if (scheduler == null || plugin == null) return;
        enqueueStateReread(fired);
    }

    /**
     * Checks for FIRE/SOUL_FIRE by name so no version-gated enum constant is bound.
     *
     * @param type the block's material
     * @return {@code true} if it is FIRE or SOUL_FIRE
     */
    private static boolean isFireType(Material type) {
        if (type == null) return false;
        String n = type.name();
        return "FIRE".equals(n) || "SOUL_FIRE".equals(n);
    }

    /**
     * Writes a piston-move frame (piston position, facing, retract, sticky and the
     * moved-block count, capped at {@link #MAX_PISTON_MOVED_BLOCKS}) to the sink.
     */
    private void emitPistonMove(Block sourceBlock, org.bukkit.block.BlockFace facing,
            List<Block> movedBlocks, boolean retract) {
        if (sourceBlock == null) return;
        if (worldTagFor(sourceBlock) == null) return; // sink refused this block's world / arena
        int count = movedBlocks == null ? 0 : movedBlocks.size();
        if (count < 0) count = 0;
        // Only the count is written, not the moved blocks themselves; any list longer than 12 is
        // recorded as 12.
        if (count > MAX_PISTON_MOVED_BLOCKS) count = MAX_PISTON_MOVED_BLOCKS;

        // Any type other than STICKY_PISTON, including a plain piston, records sticky as false.
        boolean sticky = sourceBlock.getType() == Material.STICKY_PISTON;
        // The writer is per thread and reset on each call, so its buffer holds this frame only
        // until the next emit on the same thread; writeFrame receives it with the written length.
        LegacyEventWriter writer = pistonPayloadBuffer.get().reset()
                .putInt("x", sourceBlock.getX())
                .putInt("y", sourceBlock.getY())
                .putInt("z", sourceBlock.getZ())
                .putString("facing", faceName(facing))
                .putBoolean("retract", retract)
                .putBoolean("sticky", sticky)
                .putInt("count", count);
        target.writeFrame(85, -1, writer.getBuffer(), writer.getPosition());
    }

    private static String faceName(org.bukkit.block.BlockFace face) {
        // ROOT keeps the lowercase form independent of the server's default locale; a null face is
        // written as an empty string.
        return face == null ? "" : face.name().toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Enqueues deferred state re-reads for the piston, every moved block, and
     * each of their neighbours along the piston axis via
     * {@link #enqueueStateReread}.
     */
    private void capturePistonChange(Block source, BlockFace facing, List<Block> moved) {
        // The source, moved blocks and their neighbours overlap; putIfAbsent in enqueueStateReread
        // keeps one entry per cell.
        enqueueAxis(source, facing);
        if (moved != null) {
            for (Block m : moved) enqueueAxis(m, facing);
        }
    }

    /**
     * Enqueues {@code block} plus its two neighbours along the piston axis via
     * {@link #enqueueStateReread}.
     */
    private void enqueueAxis(Block block, BlockFace facing) {
        if (block == null) return;
        enqueueStateReread(block);
        if (facing == null) return;
        // Example: a block at (0, 64, 0) facing EAST also enqueues (1, 64, 0) and (-1, 64, 0); for
        // UP or DOWN only Y differs. A neighbour across a chunk border joins that chunk's map and
        // cascade.
        Block hi = block.getWorld().getBlockAt(
                block.getX() + facing.getModX(),
                block.getY() + facing.getModY(),
                block.getZ() + facing.getModZ());
        Block lo = block.getWorld().getBlockAt(
                block.getX() - facing.getModX(),
                block.getY() - facing.getModY(),
                block.getZ() - facing.getModZ());
        enqueueStateReread(hi);
        enqueueStateReread(lo);
    }

    /**
     * Captures the block at {@code (x, y, z)} through the regular capture path.
     */
    void captureBlockAt(org.bukkit.World world, int x, int y, int z) {
        if (world == null) return;
        capture(world.getBlockAt(x, y, z));
    }

    private void capture(Block block) {
        String world = worldTagFor(block);
        if (world == null) return; // sink refused this block's world / arena
        BlockData data = block.getBlockData();
        String key = keyOf(block.getType());
        String blockState = blockStateString(data);

        // Tile payload for block entities such as signs or containers.
        byte[] tileData = BlockStateCapture.captureBlock(
                block, "ModernBlockChangeListener#capture");

        target.addListener(BinaryRecord.createWithKeyAndPayload(
                block.getX(),
                block.getY(),
                block.getZ(),
                key,
                blockState,
                world,
                tileData));
    }

    private void captureAir(Block block) {
        String world = worldTagFor(block);
        if (world == null) return; // sink refused this block's world / arena
        target.addListener(BinaryRecord.createWithKey(
                block.getX(),
                block.getY(),
                block.getZ(),
                "minecraft:air",
                "",
                world));
    }

    /**
     * Levers, doors, trapdoors and fence gates. This gate filters out other
     * interactions such as opening chests or furnaces.
     */
    private static boolean isInteractToggleType(Material m) {
        if (m == Material.LEVER) return true;
        String n = m.name();
        return n.endsWith("_DOOR")
                || n.endsWith("_TRAPDOOR")
                || n.endsWith("_FENCE_GATE");
    }

    /**
     * Buttons and pressure plates.
     */
    private static boolean isRedstoneToggleType(Material m) {
        String n = m.name();
        return n.endsWith("_BUTTON") || n.endsWith("_PRESSURE_PLATE");
    }

    /**
     * Schedules a re-read of {@code block} on its region thread via
     * {@link #captureToggle}. The block is read only inside the scheduled task.
     *
     * <p>{@code before == null} means "always capture" (redstone path); the
     * interact path passes its pre-event string so an unchanged block is skipped.
     */
    private void scheduleToggleCapture(Block block, String before) {
        final org.bukkit.World world = block.getWorld();
        final int x = block.getX();
        final int y = block.getY();
        final int z = block.getZ();
        // Only the coordinates are captured now; the block is fetched inside the task so the read
        // happens on the region thread that owns it.
        scheduler.runForRegion(plugin, world, x >> 4, z >> 4, () -> {
            try {
                captureToggle(world.getBlockAt(x, y, z), before);
            } catch (Throwable t) {
                CaptureErrorLog.logError("ModernBlockChangeListener#scheduleToggleCapture", t);
            }
        });
    }

    /**
     * Compares {@code block}'s live blockData against {@code before} and, if they
     * differ (or {@code before} is {@code null}), captures the block. For a door
     * the other half is captured as well.
     */
    void captureToggle(Block block, String before) {
        if (block == null) return;
        BlockData data = block.getBlockData();
        // A null before (the redstone path) skips the comparison and always captures.
        if (before != null && before.equals(blockStateString(data))) return;
        capture(block);
        // A door's halves are separate blocks; the other half is one above a bottom half and one
        // below a top half. It is captured without any before comparison.
        if (data instanceof org.bukkit.block.data.type.Door door) {
            int otherY = door.getHalf() == org.bukkit.block.data.Bisected.Half.BOTTOM
                    ? block.getY() + 1
                    : block.getY() - 1;
            capture(block.getWorld().getBlockAt(block.getX(), otherY, block.getZ()));
        }
    }

    /**
     * Maps a filled bucket to the liquid it places, or {@code null} for buckets
     * that don't place liquid.
     *
     * @param bucket the filled bucket item type
     * @return the liquid it empties ({@code WATER}/{@code LAVA}/{@code POWDER_SNOW}), or {@code null}
     */
    private static Material bucketLiquid(Material bucket) {
        if (bucket == null) return null;
        // Fish, axolotl and tadpole buckets place water together with the mob, so they map to
        // WATER.
        switch (bucket) {
            case LAVA_BUCKET: return Material.LAVA;
            case WATER_BUCKET:
            case AXOLOTL_BUCKET:
            case COD_BUCKET:
            case SALMON_BUCKET:
            case PUFFERFISH_BUCKET:
            case TROPICAL_FISH_BUCKET:
            case TADPOLE_BUCKET:
                return Material.WATER;
            case POWDER_SNOW_BUCKET: return Material.POWDER_SNOW;
            default:                  return null;
        }
    }

    /**
     * Captures the block a bucket emptied its liquid into, or that a liquid flow or
     * a teleporting dragon egg moves into. Water poured into a
     * {@code Waterlogged} block keeps that block and records it waterlogged;
     * every other case records a fresh block of the liquid.
     *
     * @param block  the bucket's target block, or the flow's destination
     * @param liquid the liquid the bucket empties (from {@link #bucketLiquid}), or
     *               the flow's liquid or {@code DRAGON_EGG} (from {@link #onLiquidFlow})
     */
    private void captureBucketLiquid(Block block, Material liquid) {
        String world = worldTagFor(block);
        if (world == null) return; // sink refused this block's world / arena
        BlockData existing = block.getBlockData();
        org.bukkit.block.data.BlockData data;
        // Only water can waterlog; lava or powder snow aimed at a waterloggable block records a
        // fresh block of that liquid.
        if (liquid == Material.WATER && existing instanceof org.bukkit.block.data.Waterlogged) {
            // Keep the existing block and mark it waterlogged.
            org.bukkit.block.data.Waterlogged wl =
                    (org.bukkit.block.data.Waterlogged) existing.clone();
            // Works on a clone so the live block's data is not mutated.
            wl.setWaterlogged(true);
            data = wl;
        } else {
            // A fresh source block of the liquid.
            data = liquid.createBlockData();
        }
        target.addListener(BinaryRecord.createWithKeyAndPayload(
                block.getX(),
                block.getY(),
                block.getZ(),
                keyOf(data.getMaterial()),
                blockStateString(data),
                world,
                null));
    }

    /**
     * Captures a block a bucket was filled from. A waterlogged block is recorded
     * with its water removed; anything else is recorded as air.
     *
     * @param block the block a bucket just scooped the liquid out of
     */
    private void captureBucketRemoval(Block block) {
        BlockData data = block.getBlockData();
        // Only a block that is currently waterlogged is recorded dry; a waterloggable block that
        // is already dry falls through to air.
        if (data instanceof org.bukkit.block.data.Waterlogged
                && ((org.bukkit.block.data.Waterlogged) data).isWaterlogged()) {
            String world = worldTagFor(block);
            if (world == null) return; // sink refused this block's world / arena
            // Keep the block and record it dry.
            org.bukkit.block.data.Waterlogged dry =
                    (org.bukkit.block.data.Waterlogged) data.clone();
            dry.setWaterlogged(false);
            data = dry;
            target.addListener(BinaryRecord.createWithKeyAndPayload(
                    block.getX(),
                    block.getY(),
                    block.getZ(),
                    keyOf(data.getMaterial()),
                    blockStateString(data),
                    world,
                    null));
            return;
        }
        // captureAir runs its own world check.
        captureAir(block);
    }

    /**
     * Cap on the number of blocks captured as air from a single explosion.
     */
    private static final int MAX_BLOCKS_PER_EXPLOSION = 4096;

    private void captureList(List<Block> blocks) {
        int n = 0;
        for (Block b : blocks) {
            // Blocks past the cap are not recorded at all, so they keep their previous state in
            // the recording.
            if (n >= MAX_BLOCKS_PER_EXPLOSION) break;
            captureAir(b);
            n++;
        }
    }

    /**
     * Records the edited sign with a block-entity payload carrying the new lines
     * on the edited side.
     */
    private void captureSignChange(SignChangeEvent event) {
        Block block = event.getBlock();
        String world = worldTagFor(block);
        if (world == null) return; // sink refused this block's world / arena
        String[] rawLines = event.getLines();
        if (rawLines == null) rawLines = new String[0];

        // Block lookups are guarded so a failing lookup is logged instead of
        // escaping the listener.
        String typeKey;
        String key;
        String blockState;
        try {
            // typeKey and key hold the same string; key goes through the cache.
            typeKey = block.getType().getKey().asString();
            key = keyOf(block.getType());
            blockState = blockStateString(block.getBlockData());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernBlockChangeListener#captureSignChange", t);
            return;
        }

        // Only the edited side carries lines; the other side is sent as an empty array.
        boolean isFront = isFrontSide(event);
        String[] front;
        String[] back;
        if (isFront) {
            front = rawLines;
            back = new String[0];
        } else {
            front = new String[0];
            back = rawLines;
        }
        byte[] payload = BlockEncoder.encodeSign(
                typeKey,
                block.getX(),
                block.getY(),
                block.getZ(),
                front,
                back);

        target.addListener(BinaryRecord.createWithKeyAndPayload(
                block.getX(),
                block.getY(),
                block.getZ(),
                key,
                blockState,
                world,
                payload));
    }

    /**
     * Whether the edited side is the front; falls back to {@code true} when
     * {@code SignChangeEvent#getSide()} is unavailable.
     */
    private static boolean isFrontSide(SignChangeEvent event) {
        try {
            // Throwable also covers servers lacking the Side class or getSide(); those are treated
            // as front edits.
            return event.getSide() != Side.BACK;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Captures the state carried by an event (BlockFadeEvent, BlockFormEvent,
     * BlockGrowEvent, BlockSpreadEvent). The {@link org.bukkit.block.BlockState}
     * already has the new BlockData, so key + blockState are read from it directly.
     */
    private void captureFromState(org.bukkit.block.BlockState newState) {
        // These events fire before the world changes, so data, type and payload come from
        // newState; only the position is taken from the block.
        Block block = newState.getBlock();
        String world = worldTagFor(block);
        if (world == null) return; // sink refused this block's world / arena
        BlockData data = newState.getBlockData();
        String key = keyOf(newState.getType());
        String blockState = blockStateString(data);

        // Tile payload taken from the new state.
        byte[] payload = BlockStateCapture.captureState(
                newState,
                block.getX(),
                block.getY(),
                block.getZ(),
                "ModernBlockChangeListener#captureFromState");

        target.addListener(BinaryRecord.createWithKeyAndPayload(
                block.getX(),
                block.getY(),
                block.getZ(),
                key,
                blockState,
                world,
                payload));
    }

    private static boolean isSculkShrieker(Material m) {
        return m != null && "SCULK_SHRIEKER".equals(m.name());
    }

    /**
     * Enqueues a deferred state re-read for a sculk shrieker so its state change
     * after activation is captured.
     */
    void captureSculkShriekerActivation(Block block) {
        if (block == null) return;
        // The type is checked here because callers may pass any block; others are ignored.
        if (!isSculkShrieker(block.getType())) return;
        if (worldTagFor(block) == null) return; // sink refused this block's world / arena
        if (scheduler == null || plugin == null) return;
        enqueueStateReread(block);
    }
}
