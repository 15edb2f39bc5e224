/*
 * Provides the recorder runtime's session start-up, how each new session gets its arena terrain
 * baseline, and the readers for rotation, retention and combat settings. On a non-Folia server,
 * buildStartedSession either queues the in-range loaded chunks in a RotationBaseline, which
 * advancePendingRotationBaseline drains 32 per call, or snapshots the whole arena at once. Either
 * way, the collected list goes to scheduleRotationBaselineSerialise, which converts it on
 * finaliseExecutor and hands the result through platformScheduler to applyRotationBaseline. On
 * Folia, a capture object bounded by foliaChunkBounds works asynchronously, and its completion
 * callback starts the session. pendingRotationBaseline and the two Folia capture fields mark
 * in-flight work and are cleared by their completion or failure paths.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.slf4j.Logger;
import uk.co.pridenia.replaycore.internal.modern.mcb.ct;
import uk.co.pridenia.replaycore.internal.modern.mcb.ec;
import uk.co.pridenia.replaycore.internal.modern.mcb.ed;
import uk.co.pridenia.replaycore.internal.modern.mcb.en;
import uk.co.pridenia.replaycore.internal.modern.mcb.hr;
import uk.co.pridenia.replaycore.internal.modern.mcb.ia;
import uk.co.pridenia.replaycore.internal.modern.mcb.im;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

/**
 * host is handed to platformScheduler when work is posted back, and ReplayCommand reports it as
 * its owning plugin.
 */
public final class ModernRecorderRuntime implements RecorderRuntime {

    private final JavaPlugin host;

    private ct cloudUploader;

    private en uploadSpool;

    private ed retentionSweeper;

    /**
     * Starts as the ec.a() default. configureRetentionAndRescan passes whatever value this field
     * holds when it runs into the retention sweeper.
     */
    private ec retentionConfig = ec.a();

    private im walService;

    // How long to wait for crash recovery before the spool rescan.
    private static final long RECOVERY_WAIT_MS = 15_000;

    private ia platformScheduler;

    /**
     * When true, the synchronous baseline path is refused and sessions get their terrain through
     * the asynchronous capture objects instead.
     */
    private boolean folia;

    /**
     * When null or shut down, the baseline conversion runs inline on the calling thread rather
     * than being skipped.
     */
    private ExecutorService finaliseExecutor;

    /**
     * At most one budgeted baseline is held. A new rotation force-completes the old one before
     * replacing it.
     */
    private RotationBaseline pendingRotationBaseline;

    /**
     * Non-null only while the initial Folia capture is running. Its completion callback sets it
     * back to null.
     */
    private i foliaBaselineCapture;

    /**
     * Non-null while a Folia rotation capture is in flight. FoliaRotationBaselineGate reads it to
     * refuse starting a second capture.
     */
    private i foliaRotationBaselineCapture;

    /**
     * Per-call chunk budget. For example, 100 in-range chunks are drained over four calls of 32,
     * 32, 32 and 4.
     */
    private static final int ROTATION_BASELINE_CHUNKS_PER_TICK = 32;

    /**
     * Delegates to sourceReplaysCommand.a with only the sender and arguments; the alias is
     * dropped.
     */
    private final class ReplayCommand extends Command implements PluginIdentifiableCommand {

        ReplayCommand(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String alias, String[] args) {
            return sourceReplaysCommand.a(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            return host;
        }
    }

    /**
     * Precondition: not Folia. The session starts with an empty chunk list, so recording begins
     * before terrain is ready, and applyRotationBaseline attaches the chunks later. An IOException
     * from the start call propagates to the caller.
     */
    private ar.e buildStartedSession(uk.co.pridenia.replaycore.internal.modern.mcb.c config, boolean rotation)
            throws IOException {
        if (folia) {
            throw new IllegalStateException(
                    "synchronous baseline capture must not run on Folia;"
                            + " this is a recorder wiring bug");
        }
        uk.co.pridenia.replaycore.internal.modern.mcb.ai meta = buildMatchMetadata(config);
        ar.e session = buildSessionShell(config);
        World arenaWorld = getServer().getWorld(config.a());
        session.a().a(new uk.co.pridenia.replaycore.internal.modern.mcb.y(meta, config, Collections.emptyList()));

        if (rotation) {
            // Finishing the previous rotation's leftover baseline here makes its chunks reach its
            // own session before the field is overwritten for the new one.
            if (pendingRotationBaseline != null) {
                finishPendingRotationBaseline();
            }
            RotationBaseline budgeted = RotationBaseline.create(session, meta, config, arenaWorld);
            // With no in-range loaded chunks, remaining() is 0, nothing is queued, and the segment
            // keeps its empty baseline.
            if (budgeted.remaining() > 0) {
                pendingRotationBaseline = budgeted;
                getSLF4JLogger().info("ReplayCore rotation: baseline snapshot budgeted across "
                                + "ticks ({} chunk(s), <= {}/tick) so the rotation tick stays "
                                + "single-digit.", budgeted.remaining(),
                        ROTATION_BASELINE_CHUNKS_PER_TICK);
            }
            tagStartedSessionForActiveCategory(session.a());
            return session;
        }

        // Non-rotation start: the whole snapshot is taken on this thread and timed for the log.
        // For example, 42_500_000 ns divided by 1_000_000 gives 42 ms, with the fraction
        // truncated.
        long t0 = System.nanoTime();
        List<ae.a> compact = ae.b(arenaWorld, config, getLogger());
        long snapshotMs = (System.nanoTime() - t0) / 1_000_000L;
        getSLF4JLogger().info("ReplayCore session-start: arena baseline snapshot took {}ms "
                        + "on the main thread ({} chunk(s)); NBT serialise runs off the tick "
                        + "thread.",
                snapshotMs, compact.size());
        scheduleRotationBaselineSerialise(session, meta, config, compact);
        tagStartedSessionForActiveCategory(session.a());
        return session;
    }

    private void scheduleRotationBaselineSerialise(ar.e session,
                                                   uk.co.pridenia.replaycore.internal.modern.mcb.ai meta,
                                                   uk.co.pridenia.replaycore.internal.modern.mcb.c config,
                                                   List<ae.a> compact) {
        // A null or empty list returns without attaching anything, so the session keeps the empty
        // baseline it started with.
        if (compact == null || compact.isEmpty()) {
            return;
        }
        ExecutorService executor = finaliseExecutor;
        // Without a usable executor, conversion and attachment both run immediately on this
        // thread, so the baseline is still attached.
        if (executor == null || executor.isShutdown()) {
            applyRotationBaseline(session, meta, config, ae.a(compact, getLogger()));
            return;
        }
        // Conversion runs on the executor. The result is then submitted through platformScheduler,
        // so applyRotationBaseline runs as a scheduled task rather than on the executor thread.
        executor.execute(() -> {
            try {
                List<uk.co.pridenia.replaycore.internal.modern.mcb.y.a> chunks = ae.a(compact, getLogger());
                platformScheduler.a(host, () ->
                        applyRotationBaseline(session, meta, config, chunks));
            } catch (Throwable t) {
                getSLF4JLogger().warn("ReplayCore: off-thread rotation baseline serialise failed; the new segment "
                                + "keeps its empty baseline (the per-tick sweep refills terrain): {}: {}",
                        t.getClass().getName(), t.getMessage());
            }
        });
    }

    /**
     * Snapshots up to 32 more chunks of the pending baseline per call. Once none remain, the
     * collected list goes to the off-thread serialise. Any exception drops the pending baseline
     * and every chunk gathered so far.
     */
    private void advancePendingRotationBaseline() {
        RotationBaseline pending = pendingRotationBaseline;
        if (pending == null) {
            return;
        }
        try {
            pending.advance(ROTATION_BASELINE_CHUNKS_PER_TICK, getLogger());
            if (pending.remaining() == 0) {
                // The field is cleared before the hand-off, so the next call returns at once
                // instead of handing the same list off twice.
                pendingRotationBaseline = null;
                scheduleRotationBaselineSerialise(pending.session, pending.metadata,
                        pending.config, pending.serialised());
                getSLF4JLogger().info("ReplayCore rotation: budgeted baseline snapshot "
                                + "complete ({} chunk(s)); NBT serialise runs off the tick thread.",
                        pending.serialised().size());
            }
        } catch (Throwable t) {
            pendingRotationBaseline = null;
            getSLF4JLogger().warn("ReplayCore: budgeted rotation baseline snapshot failed; the "
                            + "segment keeps its empty baseline (the per-tick sweep refills "
                            + "terrain): {}: {}",
                    t.getClass().getName(), t.getMessage());
        }
    }

    /**
     * Clearing the field before any work means a failure cannot leave a half-done baseline
     * pending. The remaining snapshots and the conversion both run on the calling thread, and the
     * result is attached directly without the executor.
     */
    private void finishPendingRotationBaseline() {
        RotationBaseline pending = pendingRotationBaseline;
        if (pending == null) {
            return;
        }
        pendingRotationBaseline = null;
        try {
            pending.finish(getLogger());
            List<uk.co.pridenia.replaycore.internal.modern.mcb.y.a> chunks = ae.a(pending.serialised(), getLogger());
            applyRotationBaseline(pending.session, pending.metadata, pending.config, chunks);
        } catch (Throwable t) {
            getSLF4JLogger().warn("ReplayCore: force-completing the rotation baseline failed; the "
                            + "segment keeps its empty baseline (the per-tick sweep refills "
                            + "terrain): {}: {}",
                    t.getClass().getName(), t.getMessage());
        }
    }

    /**
     * The same chunk list goes to session.a().b inside a new y and, when session.b() is non-null,
     * to session.b().b as well.
     */
    private void applyRotationBaseline(ar.e session,
                                       uk.co.pridenia.replaycore.internal.modern.mcb.ai meta,
                                       uk.co.pridenia.replaycore.internal.modern.mcb.c config,
                                       List<uk.co.pridenia.replaycore.internal.modern.mcb.y.a> chunks) {
        session.a().b(new uk.co.pridenia.replaycore.internal.modern.mcb.y(meta, config, chunks));
        if (session.b() != null) {
            session.b().b(chunks);
        }
        getSLF4JLogger().info("ReplayCore rotation: attached {} chunk(s) to the new segment "
                        + "baseline (serialised off the tick thread).", chunks.size());
    }

    /**
     * Holds the in-range chunk coordinates fixed at creation and a cursor, nextIndex. Indices
     * below the cursor have been processed, and their non-null results accumulate in serialised.
     */
    static final class RotationBaseline {

        final ar.e session;
        final uk.co.pridenia.replaycore.internal.modern.mcb.ai metadata;
        final uk.co.pridenia.replaycore.internal.modern.mcb.c config;

        private final World world;
        private final int[] chunkXs;
        private final int[] chunkZs;
        private int nextIndex;
        private final List<ae.a> serialised = new ArrayList<>();

        private RotationBaseline(ar.e session, uk.co.pridenia.replaycore.internal.modern.mcb.ai metadata,
                                 uk.co.pridenia.replaycore.internal.modern.mcb.c config,
                                 World world, int[] chunkXs, int[] chunkZs) {
            this.session = session;
            this.metadata = metadata;
            this.config = config;
            this.world = world;
            this.chunkXs = chunkXs;
            this.chunkZs = chunkZs;
        }

        /**
         * A null world, a failing getLoadedChunks call or no loaded chunks all yield an empty
         * baseline whose remaining() is 0. Otherwise chunks are kept only inside the inclusive
         * bounds config.i() to config.j() on X and config.k() to config.l() on Z. For example,
         * with X bounds -2 to 2, chunk X 2 is kept and chunk X 3 is skipped.
         */
        static RotationBaseline create(ar.e session, uk.co.pridenia.replaycore.internal.modern.mcb.ai metadata,
                                       uk.co.pridenia.replaycore.internal.modern.mcb.c config, World world) {
            if (world == null) {
                return new RotationBaseline(session, metadata, config,
                        null, new int[0], new int[0]);
            }
            Chunk[] loaded;
            try {
                loaded = world.getLoadedChunks();
            } catch (Throwable t) {
                loaded = null;
            }
            if (loaded == null || loaded.length == 0) {
                return new RotationBaseline(session, metadata, config,
                        world, new int[0], new int[0]);
            }
            int minX = config.i();
            int maxX = config.j();
            int minZ = config.k();
            int maxZ = config.l();
            // The arrays are sized for every loaded chunk, then trimmed to the n kept coordinates
            // with Arrays.copyOf.
            int[] tmpX = new int[loaded.length];
            int[] tmpZ = new int[loaded.length];
            int n = 0;
            for (Chunk ch : loaded) {
                int cx = ch.getX();
                int cz = ch.getZ();
                if (cx < minX || cx > maxX || cz < minZ || cz > maxZ) {
                    continue;
                }
                tmpX[n] = cx;
                tmpZ[n] = cz;
                n++;
            }
            return new RotationBaseline(session, metadata, config, world,
                    Arrays.copyOf(tmpX, n), Arrays.copyOf(tmpZ, n));
        }

        int remaining() {
            return chunkXs.length - nextIndex;
        }

        /**
         * Math.max(1, maxChunks) guarantees progress. For example, with nextIndex 64, 70
         * coordinates and a budget of 32, end is min(96, 70) = 70, so 6 chunks are processed.
         * Chunks unloaded since creation are skipped but still advance the cursor, and null
         * results are dropped.
         */
        void advance(int maxChunks, java.util.logging.Logger logger) {
            if (world == null) {
                // Without a world nothing can be snapshotted, so every coordinate is marked done.
                nextIndex = chunkXs.length;
                return;
            }
            int end = Math.min(nextIndex + Math.max(1, maxChunks), chunkXs.length);
            for (; nextIndex < end; nextIndex++) {
                int cx = chunkXs[nextIndex];
                int cz = chunkZs[nextIndex];
                if (!world.isChunkLoaded(cx, cz)) {
                    continue;
                }
                ae.a c = ae.b(
                        world.getChunkAt(cx, cz), cx, cz, logger);
                if (c != null) {
                    serialised.add(c);
                }
            }
        }

        /**
         * Passes the exact remaining count. When that count is 0, end becomes min(nextIndex + 1,
         * length) = length, so nothing is processed.
         */
        void finish(java.util.logging.Logger logger) {
            advance(chunkXs.length - nextIndex, logger);
        }

        /**
         * Returns the live list, so later advance calls keep adding to the same list a caller
         * already holds.
         */
        List<ae.a> serialised() {
            return serialised;
        }
    }

    /**
     * Returns the shell without the start call that buildStartedSession makes.
     */
    private ar.e buildUnstartedFoliaSession(uk.co.pridenia.replaycore.internal.modern.mcb.c config) {
        return buildSessionShell(config);
    }

    /**
     * With no arena world, the session starts immediately with no chunks. Otherwise the capture is
     * built with the computed bounds, 600L, a per-coordinate chunk request and a per-chunk
     * converter. Its callback clears the field, logs the counts and starts the deferred session.
     */
    private void beginFoliaBaselineCapture(uk.co.pridenia.replaycore.internal.modern.mcb.c config,
                                           uk.co.pridenia.replaycore.internal.modern.mcb.ai meta,
                                           ap session) {
        World arenaWorld = getServer().getWorld(config.a());
        if (arenaWorld == null) {
            startDeferredFoliaSession(session, meta, config, Collections.emptyList());
            return;
        }
        // Bounds are ordered minX, maxX, minZ, maxZ, matching the array foliaChunkBounds returns.
        int[] bounds = foliaChunkBounds(arenaWorld, config);
        foliaBaselineCapture = new i(
                host, platformScheduler, arenaWorld,
                bounds[0], bounds[1], bounds[2], bounds[3],
                600L,
                (cx, cz) -> requestArenaChunkAsync(arenaWorld, cx, cz),
                (chunk, cx, cz) -> ae.a(chunk, cx, cz, getLogger()),
                getLogger());
        foliaBaselineCapture.a(capture -> {
            foliaBaselineCapture = null;
            getLogger().info("ReplayCore chunk capture: " + capture.b()
                    + " arena chunks loaded, " + capture.a().size() + " serialised, "
                    + capture.c() + " serialise failures."
                    + (capture.d() ? " DEGRADED: timed out with "
                    + capture.e() + " chunk(s) unresolved." : ""));
            startDeferredFoliaSession(session, meta, config, capture.a());
        });
    }

    /**
     * When config.h() is false, the configured bounds are used. Otherwise the box spans all loaded
     * chunks; for example, loaded chunks (-3,5) and (2,-1) give {-3, 2, -1, 5}. If no chunks are
     * loaded or the lookup throws, the spawn square below is used.
     */
    private int[] foliaChunkBounds(World world, uk.co.pridenia.replaycore.internal.modern.mcb.c config) {
        if (!config.h()) {
            return new int[]{config.i(), config.j(), config.k(), config.l()};
        }
        try {
            Chunk[] loaded = world.getLoadedChunks();
            if (loaded != null && loaded.length > 0) {
                int minX = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int minZ = Integer.MAX_VALUE;
                int maxZ = Integer.MIN_VALUE;
                for (Chunk ch : loaded) {
                    if (ch.getX() < minX) {
                        minX = ch.getX();
                    }
                    if (ch.getX() > maxX) {
                        maxX = ch.getX();
                    }
                    if (ch.getZ() < minZ) {
                        minZ = ch.getZ();
                    }
                    if (ch.getZ() > maxZ) {
                        maxZ = ch.getZ();
                    }
                }
                return new int[]{minX, maxX, minZ, maxZ};
            }
        } catch (Throwable ignored) {
        }
        // Fall back to a square of chunks around the world spawn.
        Location spawn = world.getSpawnLocation();
        // Shifting right by 4 turns a block coordinate into a chunk coordinate, rounding down for
        // negatives: block 17 gives chunk 1 and block -1 gives chunk -1. A radius of 6 spans 13 by
        // 13 chunks.
        int cx = spawn.getBlockX() >> 4;
        int cz = spawn.getBlockZ() >> 4;
        int radius = 6;
        return new int[]{cx - radius, cx + radius, cz - radius, cz + radius};
    }

    /**
     * An IOException from session.a is logged and the session stays unstarted; nothing retries the
     * start.
     */
    private void startDeferredFoliaSession(ap session,
                                           uk.co.pridenia.replaycore.internal.modern.mcb.ai meta,
                                           uk.co.pridenia.replaycore.internal.modern.mcb.c config,
                                           List<uk.co.pridenia.replaycore.internal.modern.mcb.y.a> compactChunks) {
        getSLF4JLogger().info("Captured {} arena chunk(s) for baseline snapshot.",
                compactChunks.size());
        try {
            session.a(new uk.co.pridenia.replaycore.internal.modern.mcb.y(meta, config, compactChunks));
        } catch (IOException e) {
            getSLF4JLogger().error("Failed to start recording session: {}", e.getMessage());
            return;
        }
        getSLF4JLogger().info("ReplayCore modern recorder started (arena={}).", config);
    }

    /**
     * Declared to return ar.e but never returns; every call throws.
     */
    private ar.e rejectSynchronousFoliaRotationBuild() {
        throw new IllegalStateException(
                "Folia rotation must rebuild the arena baseline through"
                        + " FoliaArenaBaselineCapture");
    }

    /**
     * onBuilt is invoked only when a session was actually started. If the start fails,
     * startFoliaRotatedSession returns null and the callback is never called.
     */
    private void beginFoliaRotationBaseline(uk.co.pridenia.replaycore.internal.modern.mcb.c config,
                                            Consumer<ar.e> onBuilt) {
        uk.co.pridenia.replaycore.internal.modern.mcb.ai meta = buildMatchMetadata(config);
        World arenaWorld = getServer().getWorld(config.a());
        if (arenaWorld == null) {
            ar.e built = startFoliaRotatedSession(config, meta,
                    Collections.emptyList(), false);
            if (built != null) {
                onBuilt.accept(built);
            }
            return;
        }
        int[] bounds = foliaChunkBounds(arenaWorld, config);
        foliaRotationBaselineCapture = new i(
                host, platformScheduler, arenaWorld,
                bounds[0], bounds[1], bounds[2], bounds[3],
                600L,
                (cx, cz) -> requestArenaChunkAsync(arenaWorld, cx, cz),
                (chunk, cx, cz) -> ae.a(chunk, cx, cz, getLogger()),
                getLogger());
        // Same completion handling as the initial capture, except that the timed-out flag
        // capture.d() is passed on so the log can mark the archive as degraded.
        foliaRotationBaselineCapture.a(capture -> {
            foliaRotationBaselineCapture = null;
            getLogger().info("ReplayCore chunk capture: " + capture.b()
                    + " arena chunks loaded, " + capture.a().size() + " serialised, "
                    + capture.c() + " serialise failures."
                    + (capture.d() ? " DEGRADED: timed out with "
                    + capture.e() + " chunk(s) unresolved." : ""));
            ar.e built = startFoliaRotatedSession(config, meta,
                    capture.a(), capture.d());
            if (built != null) {
                onBuilt.accept(built);
            }
        });
    }

    /**
     * Returns null when the start throws IOException. The degraded flag only changes the log text.
     * The chunks are used both in the start call and in session.b().b when that is non-null.
     */
    private ar.e startFoliaRotatedSession(uk.co.pridenia.replaycore.internal.modern.mcb.c config,
                                          uk.co.pridenia.replaycore.internal.modern.mcb.ai meta,
                                          List<uk.co.pridenia.replaycore.internal.modern.mcb.y.a> compactChunks,
                                          boolean degraded) {
        ar.e session = buildSessionShell(config);
        getSLF4JLogger().info("ReplayCore Folia rotation: captured {} arena chunk(s) for the "
                        + "next archive{}.",
                compactChunks.size(),
                degraded ? " (DEGRADED: assembly timed out)" : "");
        try {
            session.a().a(new uk.co.pridenia.replaycore.internal.modern.mcb.y(meta, config, compactChunks));
        } catch (IOException e) {
            getSLF4JLogger().error("Failed to start the next Folia recording session: {}",
                    e.getMessage());
            return null;
        }
        tagStartedSessionForActiveCategory(session.a());
        if (session.b() != null) {
            session.b().b(compactChunks);
        }
        return session;
    }

    /**
     * Holds the config given at construction and reuses it for every rotation capture this gate
     * begins.
     */
    private final class FoliaRotationBaselineGate implements ar.a {

        private final uk.co.pridenia.replaycore.internal.modern.mcb.c config;

        FoliaRotationBaselineGate(uk.co.pridenia.replaycore.internal.modern.mcb.c config) {
            this.config = config;
        }

        @Override
        public boolean a() {
            // Reports whether a rotation capture is currently in flight.
            return foliaRotationBaselineCapture != null;
        }

        @Override
        public boolean a(Consumer<ar.e> onBuilt) {
            // Returning false without starting anything keeps at most one rotation capture running
            // through this gate.
            if (foliaRotationBaselineCapture != null) {
                return false;
            }
            beginFoliaRotationBaseline(config, onBuilt);
            return true;
        }
    }

    /**
     * On Folia, rotation that is enabled but not marked regionised is turned off with a warning
     * and the hr.a() default. Otherwise the settings are read with defaults of mode "threshold",
     * 30 minutes and 200 MB, and warnings from hr.a are routed to the logger.
     */
    private hr resolveRotationConfig() {
        boolean enabled = getConfig().getBoolean("recording.rotation.enabled", true);
        if (enabled && folia
                && !getConfig().getBoolean("recording.rotation.folia-regionised", false)) {
            getSLF4JLogger().warn("ReplayCore: recording.rotation is not enabled on Folia until"
                    + " recording.rotation.folia-regionised is true; rotation disabled (one"
                    + " archive per uptime, finalised on shutdown).");
            return hr.a();
        }
        return hr.a(
                enabled,
                getConfig().getString("recording.rotation.mode", "threshold"),
                getConfig().getInt("recording.rotation.max-duration-minutes", 30),
                getConfig().getInt("recording.rotation.max-size-mb", 200),
                msg -> getSLF4JLogger().warn(msg)
        );
    }

    /**
     * Without a recording.retention section, the ec.a() default applies. When the section exists,
     * each key falls back on its own default: enabled, max-files 0, max-gb 10, max-age-days 14 and
     * delete-after-upload true.
     */
    private ec resolveRetentionConfig() {
        if (!getConfig().isConfigurationSection("recording.retention")) {
            return ec.a();
        }
        return ec.a(
                getConfig().getBoolean("recording.retention.enabled", true),
                getConfig().getInt("recording.retention.max-files", 0),
                getConfig().getInt("recording.retention.max-gb", 10),
                getConfig().getInt("recording.retention.max-age-days", 14),
                getConfig().getBoolean("recording.retention.delete-after-upload", true),
                msg -> getSLF4JLogger().warn(msg)
        );
    }

    /**
     * Order matters: the spool is created once, crash recovery gets up to 15 s, then the sweep
     * runs and stranded uploads are re-enqueued. Waiting first lets this run's sweep and rescan
     * see recordings that recovery wrote. If the wait times out, later ones are picked up on the
     * next start, as the warning says.
     */
    private void configureRetentionAndRescan() {
        Path recordingsDir = new File(getDataFolder(), "recordings").toPath();
        if (uploadSpool == null) {
            uploadSpool = new en(recordingsDir, msg -> getSLF4JLogger().warn(msg));
        }

        if (walService != null && !walService.a(RECOVERY_WAIT_MS, TimeUnit.MILLISECONDS)) {
            getSLF4JLogger().warn("ReplayCore crash recovery did not finish within {} ms; any "
                            + "recovered recording it writes afterwards is re-enqueued on the next "
                            + "start.",
                    RECOVERY_WAIT_MS);
        }

        // The uploader is copied into a final local for the lambda. With no uploader, the guard
        // returns false for every path.
        final ct uploader = cloudUploader;
        ed.c spoolGuard =
                p -> uploader != null && uploader.a(p);

        retentionSweeper = new ed(recordingsDir, retentionConfig, spoolGuard,
                msg -> getSLF4JLogger().info(msg), msg -> getSLF4JLogger().warn(msg));
        // The sweep runs at once with the current retentionConfig.
        retentionSweeper.a();
        if (retentionConfig.b()) {
            getSLF4JLogger().debug("ReplayCore recordings retention enabled ({}).", retentionConfig);
        }

        // The rescan only happens when an uploader exists. requeued counts the entries for which
        // cloudUploader.a returned true.
        if (cloudUploader != null) {
            int requeued = 0;
            for (en.c stranded : uploadSpool.a()) {
                if (cloudUploader.a(stranded.a(), stranded.b(), stranded.c(), stranded.d(),
                        stranded.e(), stranded.h())) {
                    requeued++;
                }
            }
            if (requeued > 0) {
                getSLF4JLogger().info("ReplayCore re-enqueued {} stranded recording(s) for cloud "
                        + "upload from a previous run.", requeued);
            }
        }
    }

    /**
     * Without a recording.combat-fidelity section, the k.a() default applies. When the section
     * exists, missing keys default to disabled, 8 seconds, 500 and 200, and warnings go to the
     * logger.
     */
    private uk.co.pridenia.replaycore.internal.modern.mcb.k resolveCombatFidelityConfig() {
        if (!getConfig().isConfigurationSection("recording.combat-fidelity")) {
            return uk.co.pridenia.replaycore.internal.modern.mcb.k.a();
        }
        return uk.co.pridenia.replaycore.internal.modern.mcb.k.a(
                getConfig().getBoolean("recording.combat-fidelity.enabled", false),
                getConfig().getInt("recording.combat-fidelity.duration-seconds", 8),
                getConfig().getInt("recording.combat-fidelity.combat-min-importance", 500),
                getConfig().getInt("recording.combat-fidelity.idle-min-importance", 200),
                msg -> getSLF4JLogger().warn(msg)
        );
    }

}
