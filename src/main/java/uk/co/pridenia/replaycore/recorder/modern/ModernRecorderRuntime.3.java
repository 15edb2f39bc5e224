package uk.co.pridenia.replaycore.recorder.modern;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.CaptureGate;
import uk.co.pridenia.replaycore.internal.modern.CombatFidelityConfig;
import uk.co.pridenia.replaycore.internal.modern.EntityStore;
import uk.co.pridenia.replaycore.internal.modern.IndexCallback;
import uk.co.pridenia.replaycore.internal.modern.LocalConfigImport;
import uk.co.pridenia.replaycore.internal.modern.ManagedConfigCoordinator;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudClient;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudUploader;
import uk.co.pridenia.replaycore.internal.modern.ReplayHeader;
import uk.co.pridenia.replaycore.internal.modern.ReplayWorld;
import uk.co.pridenia.replaycore.internal.modern.TaskDispatcher;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.TaskTarget;
import uk.co.pridenia.replaycore.internal.modern.UploadSpool;
import uk.co.pridenia.replaycore.internal.modern.WriteAheadLog;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipMarkerRegistry;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.modern.integrations.ReplayCoreIntegrationManager;
import uk.co.pridenia.replaycore.recorder.modern.replays.ModernReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.modern.replays.ReplaysCommandHandler;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {

    // ---- fields --------------------------------------------------------------------------------

    private final JavaPlugin plugin;
    /**
     * Volatile so a change made on one thread is visible to reads on other threads.
     */
    private volatile boolean active;
    private LocalConfigImport captureService;

    private final RecorderState recorderState = new RecorderState();
    private WriteAheadLog storage;
    private ExecutorService cloudExecutor;
    private ExecutorService executor;
    private BaselineSnapshot clipRequester;
    private RotatingCaptureCoordinator clipJobQueue;
    private List<IndexCallback> captureTasks;
    private ModernBlockChangeListener blockChangeListener;
    private ReplayCloudUploader cloudUploader;
    private ReplayCloudClient cloudClient;
    private volatile ManagedConfigCoordinator archiveWriter2;
    private UploadSpool localArchiveWriter;
    private final CaptureGate captureGate = new CaptureGate();
    private ReplayCoreIntegrationManager integrationManager;
    private static final int EVENT_QUEUE_CAPACITY = 256;
    private TaskScheduler foliaScheduler;
    private volatile int lastRotation = -1;
    private BaselineCapture captureHandler;
    private ReplaysCommandHandler replaysService;
    private ModernReplaysGuiHandler replaysGui;
    private ClipMarkerRegistry clipMarkers;
    private TickWallIndex tickWallIndex;
    private ClipCooldowns clipCooldowns;
    private EntityStore archiveFinaliser;

    /** True on Folia — selects the region-owned chunk dispatcher. */
    private boolean foliaServer;

    private CombatFidelityConfig captureConfig = CombatFidelityConfig.defaults();

    /** Runs tasks for a target through this runtime's dispatch path. */
    private final class RuntimeTaskDispatcher implements TaskDispatcher {
        @Override
        public boolean dispatch(TaskTarget target, Runnable task) {
            return ModernRecorderRuntime.this.dispatchTask(target, false, task);
        }
    }

    /** The replays command, delegated to the replays command handler. */
    private final class ReplaysCommand extends Command implements PluginIdentifiableCommand {
        ReplaysCommand(String name) {
            super(name);
        }

        public boolean execute(CommandSender sender, String label, String[] args) {
            return ModernRecorderRuntime.this.replaysService.handle(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            return ModernRecorderRuntime.this.plugin;
        }
    }

    // ---- packet listeners ----------------------------------------------------------------------

    private void initPacketEvents() {
        // Throwable is caught rather than Exception, so linkage errors from the packet library are
        // reported instead of aborting startup. The same holds for each listener registration
        // below.
        try {
            PacketEventsBootstrap.init(plugin);
            if (PacketEventsBootstrap.isInitialised()) {
                getSlf4jLogger().info("ReplayCore: bundled PacketEvents initialised (self-contained packet capture).");
            }
        } catch (Throwable t) {
            FailureReporter.report("ModernRecorderRuntime#initPacketEvents", t);
        }
    }

    private void registerTitleActionBarPacketListener(TitleActionBarCapture capture) {
        try {
            // A false return is not an error. That capture is logged as dormant and the other
            // captures keep running.
            if (TitleActionBarPacketListener.register(capture)) {
                getSlf4jLogger().info("ReplayCore: title / action-bar packet capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised on this server; title / action-bar capture is dormant until a PacketEvents bootstrap is present (boss bars + world border are unaffected).");
            }
        } catch (Throwable t) {
            FailureReporter.report("ModernRecorderRuntime#registerTitleActionBarPacketListener", t);
        }
    }

    private void registerClientSettingsPacketListener() {
        try {
            if (ClientSettingsPacketListener.register()) {
                getSlf4jLogger().info("ReplayCore: client-settings packet capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised; client-settings capture is dormant.");
            }
        } catch (Throwable t) {
            FailureReporter.report("ModernRecorderRuntime#registerClientSettingsPacketListener", t);
        }
    }

    private void registerScoreboardPacketListener(ScoreboardCapture capture) {
        try {
            if (ScoreboardPacketListener.register(capture)) {
                getSlf4jLogger().info("ReplayCore: per-player scoreboard packet capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised on this server; per-player scoreboard capture is dormant until a PacketEvents bootstrap is present (the whole-server sidebar capture is unaffected).");
            }
        } catch (Throwable t) {
            FailureReporter.report("ModernRecorderRuntime#registerScoreboardPacketListener", t);
        }
    }

    private void registerMapPacketListener(MapCapture capture) {
        try {
            if (MapPacketListener.register(capture)) {
                getSlf4jLogger().info("ReplayCore: filled-map packet capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised; filled-map content capture is dormant.");
            }
        } catch (Throwable t) {
            FailureReporter.report("ModernRecorderRuntime#registerMapPacketListener", t);
        }
    }

    private void registerSoundPacketListener(SoundCapture capture) {
        try {
            if (SoundPacketListener.register(capture)) {
                getSlf4jLogger().info("ReplayCore: packet sound capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised on this server; packet sound capture is dormant until a PacketEvents bootstrap is present (the curated event-derived sound capture is unaffected).");
            }
        } catch (Throwable t) {
            FailureReporter.report("ModernRecorderRuntime#registerSoundPacketListener", t);
        }
    }

    private void registerBlockChangePacketListener(BlockChangeCapture capture) {
        try {
            if (BlockChangePacketListener.register(capture)) {
                getSlf4jLogger().info("ReplayCore: packet block-change capture registered (PacketEvents); WorldEdit/FAWE and direct block writes are now recorded.");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised on this server; packet block-change capture is dormant until a PacketEvents bootstrap is present (the Bukkit-event block capture and the WorldEdit-API hook are unaffected).");
            }
        } catch (Throwable t) {
            FailureReporter.report("ModernRecorderRuntime#registerBlockChangePacketListener", t);
        }
    }

    private void registerBossEventPacketListener(BossBarCapture capture) {
        try {
            if (BossEventPacketListener.register(capture)) {
                getSlf4jLogger().info("ReplayCore: vanilla boss-bar packet capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised on this server; vanilla boss-bar packet capture is dormant until a PacketEvents bootstrap is present (the keyed-bar registry capture is unaffected).");
            }
        } catch (Throwable t) {
            FailureReporter.report("ModernRecorderRuntime#registerBossEventPacketListener", t);
        }
    }

    private void registerTitleClearPacketListener(TitleClearCapture capture) {
        try {
            if (TitleClearPacketListener.register(capture)) {
                getSlf4jLogger().info("ReplayCore: title-clear packet capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised on this server; title-clear capture is dormant until a PacketEvents bootstrap is present (the title / action-bar capture is unaffected).");
            }
        } catch (Throwable t) {
            FailureReporter.report("ModernRecorderRuntime#registerTitleClearPacketListener", t);
        }
    }

    private void registerParticlePacketListener(ParticleCapture capture) {
        try {
            if (ParticlePacketListener.register(capture)) {
                getSlf4jLogger().info("ReplayCore: particle packet capture registered (PacketEvents).");
            } else {
                getSlf4jLogger().info("ReplayCore: PacketEvents not initialised on this server; particle capture is dormant until a PacketEvents bootstrap is present.");
            }
        } catch (Throwable t) {
            FailureReporter.report("ModernRecorderRuntime#registerParticlePacketListener", t);
        }
    }

    // ---- lifecycle -----------------------------------------------------------------------------

    /** Build the WAL with crash recovery. */
    private void initWal() {
        Path walRoot = new File(getDataFolder(), "wal").toPath();
        // Recovered segments go under wal/recovered, inside the WAL root.
        Path recoveredRoot = new File(getDataFolder(), "wal" + File.separator + "recovered").toPath();
        Path recordingsRoot = new File(getDataFolder(), "recordings").toPath();
        // Recovered sessions are rebuilt into archives under the recordings root.
        localArchiveWriter = new UploadSpool(recordingsRoot, message -> getSlf4jLogger().warn(message));
        CrashRecovery crashRecovery = new CrashRecovery(recordingsRoot, localArchiveWriter, getSlf4jLogger());
        storage = WriteAheadLog.open(walRoot, new RecoveredSegmentHandler(getSlf4jLogger(), recoveredRoot), crashRecovery, recoveryMinimumDuration());
        getSlf4jLogger().info("ReplayCore WAL durable at {} (crash recovery enabled; recovered recordings are rebuilt into uploadable archives).", walRoot.toAbsolutePath());
    }

    /** Short-recovery guard; a negative setting disables it. */
    private long recoveryMinimumDuration() {
        // Defaults to 10 seconds (10,000 ms). Zero and negative values both produce 0, and
        // negatives are also logged.
        int seconds = getConfig().getInt("recording.recovery.minimum-duration-seconds", 10);
        if (seconds < 0) {
            getSlf4jLogger().warn("recording.recovery.minimum-duration-seconds={} is negative; disabling the short-recovery guard.", seconds);
            return 0L;
        }
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * Two pools of the same size from {@code finalisePoolSize}: the finalisation pool
     * (non-daemon threads) and the terrain serialise pool (daemon threads, lowered priority).
     */
    private void initFinalisationPools() {
        int poolSize = ModernRecorderPlugin.finalisePoolSize(Runtime.getRuntime().availableProcessors());
        // Separate counters per pool, so each pool's thread names number from 1.
        AtomicInteger cloudWorker = new AtomicInteger();
        cloudExecutor = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "replaycore-modern-finalise-" + cloudWorker.incrementAndGet());
                // Non-daemon, so the JVM does not exit while a finalisation thread is still
                // running.
                thread.setDaemon(false);
                return thread;
            }
        });
        getSlf4jLogger().debug("ReplayCore finalisation pool sized {} (spec 6.4).", poolSize);
        AtomicInteger terrainWorker = new AtomicInteger();
        executor = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable task) {
                Thread thread = new Thread(task, "replaycore-terrain-modern-" + terrainWorker.incrementAndGet());
                // Daemon threads at priority NORM_PRIORITY - 1 (4). Terrain serialising never
                // holds the JVM open and gives way to normal-priority threads.
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        });
        getSlf4jLogger().debug("ReplayCore extra-world terrain serialise pool sized {} (P1.1-pt2).", poolSize);
    }

    // ---- session assembly ----------------------------------------------------------------------

    /**
     * Assemble a fresh session header: random session id, the tenant, the MOTD, the game mode,
     * the arena map name (defaulting to the arena's world), the wall-clock start and the
     * ReplayCore version, stamped with the licence.
     */
    private ReplayHeader createSessionHeader(Arena arena) {
        return new ReplayHeader(
                UUID.randomUUID(),
                getTenantId(),
                buildMotd(),
                readRawSetting(readStringSetting("arena.game-mode", "unknown"), "unknown"),
                readRawSetting(readStringSetting("arena.map-name", ""), arena.getWorldName()),
                System.currentTimeMillis(),
                replaycoreVersion(),
                null)
                .withSegment(parseLicence(licenceToken()));
    }

    /** Build the segment pipeline (recorder + extra-world capture) for a fresh segment. */
    private RotatingCaptureCoordinator.SessionParts createSegmentPipeline(Arena arena) {
        SessionRecorder recorder = new SessionRecorder();
        // The tick-wall index, WAL, and tick listeners are attached only when present, so a
        // pipeline can be built before they exist.
        if (tickWallIndex != null) {
            recorder.setTickWallIndex(tickWallIndex);
        }
        if (storage != null) {
            recorder.setWalService(storage);
        }
        int radius = getConfig().getInt("arena.extra-world-radius-chunks", 6);
        int maxChunks = getConfig().getInt("arena.extra-world-max-chunks", 16384);
        int budgetMb = getConfig().getInt("arena.capture-byte-budget-mb", 96);
        ExtraWorldChunkCapture worldCapture = foliaServer
                ? new ExtraWorldChunkCapture(arena, getJavaLogger(),
                        radius, maxChunks, foliaChunkDispatcher(), false, budgetMb)
                : new ExtraWorldChunkCapture(arena, getJavaLogger(),
                        radius, maxChunks, bukkitChunkDispatcher(), true, budgetMb);
        recorder.setListener(worldCapture);
        if (captureTasks != null) {
            recorder.setTickListeners(captureTasks);
        }
        // The gate is evaluated once per segment, so a new detector reflects the gate and config
        // at the moment this segment is built.
        boolean inEvent = captureGate.evaluate(captureConfig.isEnabled());
        recorder.setDetector(captureConfig.buildDetector(inEvent));
        return new RotatingCaptureCoordinator.SessionParts(recorder, worldCapture);
    }

    /**
     * Synchronous baseline capture (not on Folia). A rotation budgets the snapshot across
     * ticks; a session start snapshots on the calling thread and serialises off it.
     */
    private RotatingCaptureCoordinator.SessionParts captureBaseline(Arena arena, boolean rotation)
            throws IOException {
        // Checked before any header or pipeline is built, so a wrong call on Folia leaves no
        // half-written segment.
        if (foliaServer) {
            throw new IllegalStateException(
                    "synchronous baseline capture must not run on Folia; this is a recorder wiring bug");
        }
        ReplayHeader header = createSessionHeader(arena);
        RotatingCaptureCoordinator.SessionParts parts = createSegmentPipeline(arena);
        World world = getServer().getWorld(arena.getWorldName());
        // Header first with an empty baseline; the captured chunks are attached afterwards.
        parts.getSession().writeHeader(new ReplayWorld(header, arena, Collections.emptyList()));
        if (rotation) {
            // A snapshot still draining from the previous rotation is completed, not dropped.
            if (clipRequester != null) {
                finishRotationBaseline();
            }
            BaselineSnapshot snapshot = BaselineSnapshot.create(
                    parts, header, arena, world);
            // With no pending chunks nothing is queued and nothing is attached. The segment keeps
            // the empty baseline written above.
            if (snapshot.pendingChunkCount() > 0) {
                clipRequester = snapshot;
                getSlf4jLogger().info("ReplayCore rotation: baseline snapshot "
                        + "budgeted across ticks ({} chunk(s), <= {}/tick) so the rotation tick stays "
                        + "single-digit.", snapshot.pendingChunkCount(), 32);
            }
            attachRecordingRules(parts.getSession());
            return parts;
        }
        long captureStart = System.nanoTime();
        List<ModernChunkCapture.CapturedChunk> captured = ModernChunkCapture.collectLoadedChunks(world, arena, getJavaLogger());
        // nanoTime difference truncated to whole milliseconds: 12,500,000 ns logs as 12ms.
        long mainMs = (System.nanoTime() - captureStart) / 1000000L;
        getSlf4jLogger().info("ReplayCore session-start: arena baseline snapshot took {}ms "
                + "on the main thread ({} chunk(s)); NBT serialise runs off the tick thread.", mainMs, captured.size());
        serialiseBaseline(parts, header, arena, captured);
        attachRecordingRules(parts.getSession());
        return parts;
    }

    /**
     * Serialise captured chunks on the finalisation pool and attach them through the
     * scheduler; without a running pool, serialise and attach on the calling thread.
     */
    private void serialiseBaseline(RotatingCaptureCoordinator.SessionParts parts, ReplayHeader header, Arena arena, List<ModernChunkCapture.CapturedChunk> captured) {
        // A null or empty capture attaches nothing. The segment keeps the empty baseline from its
        // header.
        if (captured == null || captured.isEmpty()) {
            return;
        } else if (cloudExecutor != null && !cloudExecutor.isShutdown()) {
            cloudExecutor.execute(() -> {
                try {
                    List<ReplayWorld.ChunkData> chunks = ModernChunkCapture.toReplayChunks(captured, getJavaLogger());
                    // Only the chunk conversion runs on the pool thread. The attach is handed back
                    // through foliaScheduler.
                    foliaScheduler.runNow(plugin, () -> attachBaselineChunks(parts, header, arena, chunks));
                } catch (Throwable t) {
                    // A failure is logged and swallowed on the pool thread, so the segment keeps
                    // its empty baseline and nothing reaches the caller.
                    getSlf4jLogger().warn("ReplayCore: off-thread rotation baseline serialise failed; the new segment keeps its empty baseline (the per-tick sweep refills terrain): {}: {}", t.getClass().getName(), t.getMessage());
                }
            });
        } else {
            // When no pool is running, or it is already shut down, conversion and attach both run
            // on the calling thread.
            attachBaselineChunks(parts, header, arena, ModernChunkCapture.toReplayChunks(captured, getJavaLogger()));
            return;
        }
    }

    /**
     * Per-tick step of the pending rotation baseline: snapshots up to 32 chunks, and once
     * none remain hands the result to {@link #serialiseBaseline}. On failure the snapshot
     * is dropped and the segment keeps its empty baseline.
     */
    private void stepRotationBaseline() {
        BaselineSnapshot snapshot = clipRequester;
        if (snapshot == null) {
            return;
        }
        try {
            // Up to 32 chunks per tick, the cap the rotation log line reports.
            snapshot.serialiseChunks(32, getJavaLogger());
            if (snapshot.pendingChunkCount() == 0) {
                // Cleared before serialiseBaseline runs, so the next tick won't step this snapshot
                // again. A throw from serialiseBaseline also can't leave it pending.
                clipRequester = null;
                serialiseBaseline(snapshot.parts, snapshot.header, snapshot.session, snapshot.serialisedChunks());
                getSlf4jLogger().info("ReplayCore rotation: budgeted baseline snapshot complete ({} chunk(s)); NBT serialise runs off the tick thread.", snapshot.serialisedChunks().size());
            }
        } catch (Throwable t) {
            // Chunks snapshotted so far are discarded along with the pending snapshot.
            clipRequester = null;
            getSlf4jLogger().warn("ReplayCore: budgeted rotation baseline snapshot failed; the segment keeps its empty baseline (the per-tick sweep refills terrain): {}: {}", t.getClass().getName(), t.getMessage());
        }
    }

    /**
     * Completes the pending rotation baseline synchronously: snapshots the remaining chunks,
     * serialises them and attaches them to the segment.
     */
    private void finishRotationBaseline() {
        BaselineSnapshot snapshot = clipRequester;
        if (snapshot == null) {
            return;
        }
        // Cleared before the work starts, so a failure below can't leave the snapshot pending for
        // stepRotationBaseline to retry.
        clipRequester = null;
        try {
            snapshot.serialiseRemaining(getJavaLogger());
            List<ReplayWorld.ChunkData> chunks = ModernChunkCapture.toReplayChunks(snapshot.serialisedChunks(), getJavaLogger());
            attachBaselineChunks(snapshot.parts, snapshot.header, snapshot.session, chunks);
        } catch (Throwable t) {
            getSlf4jLogger().warn("ReplayCore: force-completing the rotation baseline failed; the segment keeps its empty baseline (the per-tick sweep refills terrain): {}: {}", t.getClass().getName(), t.getMessage());
        }
    }

    /** Attach a serialised baseline to the new segment. */
    private void attachBaselineChunks(RotatingCaptureCoordinator.SessionParts parts, ReplayHeader header, Arena arena, List<ReplayWorld.ChunkData> chunks) {
        // The snapshot is replaced first. The same chunk list then goes to the world capture, when
        // the pipeline has one.
        parts.getSession().replaceSnapshot(new ReplayWorld(header, arena, chunks));
        if (parts.getWorldCapture() != null) {
            parts.getWorldCapture().restoreMainWorld(chunks);
        }
        getSlf4jLogger().info("ReplayCore rotation: attached {} chunk(s) to the new segment baseline (serialised off the tick thread).", chunks.size());
    }

    /**
     * A rotation baseline whose loaded arena chunks are snapshotted a slice at a time.
     */
    static final class BaselineSnapshot {

        final RotatingCaptureCoordinator.SessionParts parts;
        final ReplayHeader header;
        final Arena session;
        private final World world;
        private final int[] chunkXs;
        private final int[] chunkZs;
        private int cursor;
        private final List<ModernChunkCapture.CapturedChunk> chunks = new ArrayList<>();

        private BaselineSnapshot(
                RotatingCaptureCoordinator.SessionParts parts,
                ReplayHeader header,
                Arena session,
                World world,
                int[] chunkXs,
                int[] chunkZs) {
            this.parts = parts;
            this.header = header;
            this.session = session;
            this.world = world;
            this.chunkXs = chunkXs;
            this.chunkZs = chunkZs;
        }

        /** Collect the coordinates of the loaded chunks inside the arena's chunk bounds. */
        static BaselineSnapshot create(
                RotatingCaptureCoordinator.SessionParts parts,
                ReplayHeader header,
                Arena arena,
                World world) {
            if (world == null) {
                return new BaselineSnapshot(parts, header, arena, null, new int[0], new int[0]);
            }
            Chunk[] loaded;
            try {
                loaded = world.getLoadedChunks();
            } catch (Throwable t) {
                loaded = null;
            }
            if (loaded == null || loaded.length == 0) {
                return new BaselineSnapshot(parts, header, arena, world, new int[0], new int[0]);
            }
            int minChunkX = arena.getMinChunkX(), maxChunkX = arena.getMaxChunkX();
            int minChunkZ = arena.getMinChunkZ(), maxChunkZ = arena.getMaxChunkZ();
            // Sized for the worst case where every loaded chunk lies in the arena. copyOf below
            // trims both arrays to the n chunks kept.
            int[] xs = new int[loaded.length];
            int[] zs = new int[loaded.length];
            int n = 0;
            for (Chunk chunk : loaded) {
                int cx = chunk.getX(), cz = chunk.getZ();
                // Bounds are inclusive on both ends, and only chunks inside the arena's chunk box
                // are kept.
                if (cx < minChunkX || cx > maxChunkX || cz < minChunkZ || cz > maxChunkZ) {
                    continue;
                }
                xs[n] = cx;
                zs[n] = cz;
                n++;
            }
            return new BaselineSnapshot(parts, header, arena, world, Arrays.copyOf(xs, n), Arrays.copyOf(zs, n));
        }

        /**
         * Counts coordinates not yet visited, including ones that will be skipped as unloaded. It
         * reaches 0 once the cursor passes the last coordinate.
         */
        int pendingChunkCount() {
            return chunkXs.length - cursor;
        }

        /** Snapshot the next {@code maxChunks} (at least one) pending chunks that are still loaded. */
        void serialiseChunks(int maxChunks, java.util.logging.Logger logger) {
            if (world == null) {
                // No world means nothing can be snapshotted. Jumping the cursor to the end makes
                // pendingChunkCount 0, so the caller finishes instead of calling again every tick.
                cursor = chunkXs.length;
                return;
            }
            // Math.max(1, ...) guarantees at least one coordinate is visited per call, so a zero
            // or negative budget can't stall the rotation. Math.min caps at the array end: with
            // cursor 30, budget 32 and 40 coordinates, end is 40 and only 10 are visited.
            int end = Math.min(cursor + Math.max(1, maxChunks), chunkXs.length);
            for (; cursor < end; cursor++) {
                int cx = chunkXs[cursor], cz = chunkZs[cursor];
                // A chunk unloaded since create() is skipped, but the cursor still advances past
                // it. The final baseline can therefore hold fewer chunks than pendingChunkCount
                // first reported.
                if (!world.isChunkLoaded(cx, cz)) {
                    continue;
                }
                ModernChunkCapture.CapturedChunk slot = ModernChunkCapture.snapshotChunk(world.getChunkAt(cx, cz), cx, cz, logger);
                if (slot != null) {
                    chunks.add(slot);
                }
            }
        }

        /** Snapshot all remaining chunks in one pass. */
        void serialiseRemaining(java.util.logging.Logger logger) {
            // When nothing is pending this passes 0, but the end is still capped at
            // chunkXs.length, so the call does nothing.
            serialiseChunks(chunkXs.length - cursor, logger);
        }

        /**
         * This returns the internal list itself, not a copy, so chunks added by later calls show
         * up in a list already handed out.
         */
        List<ModernChunkCapture.CapturedChunk> serialisedChunks() {
            return chunks;
        }
    }

    private RotatingCaptureCoordinator.SessionParts createSegmentPipelineFor(Arena arena) {
        return createSegmentPipeline(arena);
    }

    /**
     * Capture the arena chunks into the baseline before recording starts; recording starts
     * when the capture completes or times out.
     */
    private void captureArenaChunks(Arena arena, ReplayHeader sessionHeader, SessionRecorder recorder) {
        World world = getServer().getWorld(arena.getWorldName());
        if (world == null) {
            // No world: start with an empty baseline.
            startRecordingSession(recorder, sessionHeader, arena, Collections.emptyList());
            return;
        }
        // Bounds are ordered minX, maxX, minZ, maxZ, matching the argument order of
        // BaselineCapture.
        int[] bounds = arenaChunkBounds(world, arena);
        captureHandler = new BaselineCapture(
                plugin, foliaScheduler, world,
                bounds[0], bounds[1], bounds[2], bounds[3],
                600L,
                (cx, cz) -> requestChunk(world, cx, cz),
                (chunk, cx, cz) -> ModernChunkCapture.captureChunk(chunk, cx, cz, getJavaLogger()), getJavaLogger());
        captureHandler.start(result -> {
            // The handler reference is cleared before recording starts, whether the capture
            // completed or timed out.
            captureHandler = null;
            getJavaLogger().info("ReplayCore chunk capture: " + result.loadedCount() + " arena chunks loaded, "
                    + result.chunks().size() + " serialised, " + result.failureCount() + " serialise failures."
                    + (result.timedOut() ? " DEGRADED: timed out with " + result.unresolvedCount() + " chunk(s) unresolved." : ""));
            startRecordingSession(recorder, sessionHeader, arena, result.chunks());
        });
    }

    /**
     * Arena chunk bounds: the configured extent, or for an unbounded arena the bounding box
     * of the loaded chunks, falling back to a square of radius 6 chunks around spawn.
     */
    private int[] arenaChunkBounds(World world, Arena arena) {
        if (!arena.isUnbounded()) {
            return new int[]{ arena.getMinChunkX(), arena.getMaxChunkX(), arena.getMinChunkZ(), arena.getMaxChunkZ() };
        }
        try {
            Chunk[] loaded = world.getLoadedChunks();
            if (loaded != null && loaded.length > 0) {
                // For an unbounded arena the box spans every loaded chunk, inclusive. One far-off
                // loaded chunk stretches it along that axis.
                int minCx = Integer.MAX_VALUE, maxCx = Integer.MIN_VALUE;
                int minCz = Integer.MAX_VALUE, maxCz = Integer.MIN_VALUE;
                for (Chunk chunk : loaded) {
                    if (chunk.getX() < minCx) {
                        minCx = chunk.getX();
                    }
                    if (chunk.getX() > maxCx) {
                        maxCx = chunk.getX();
                    }
                    if (chunk.getZ() < minCz) {
                        minCz = chunk.getZ();
                    }
                    if (chunk.getZ() > maxCz) {
                        maxCz = chunk.getZ();
                    }
                }
                return new int[]{ minCx, maxCx, minCz, maxCz };
            }
        } catch (Throwable ignored) {
        }
        Location spawn = world.getSpawnLocation();
        // Block to chunk coordinates by arithmetic shift, which floors for negatives: block 100
        // gives chunk 6 and block -1 gives chunk -1. With r = 6 a spawn at chunk 6 yields bounds
        // 0..12 on each axis, a 13 by 13 square.
        int cx = spawn.getBlockX() >> 4, cz = spawn.getBlockZ() >> 4, r = 6;
        return new int[]{ cx - r, cx + r, cz - r, cz + r };
    }
}
