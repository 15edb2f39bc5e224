package uk.co.pridenia.replaycore.recorder.modern.mcc;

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
import uk.co.pridenia.replaycore.internal.modern.mcc.ct;
import uk.co.pridenia.replaycore.internal.modern.mcc.ec;
import uk.co.pridenia.replaycore.internal.modern.mcc.ed;
import uk.co.pridenia.replaycore.internal.modern.mcc.en;
import uk.co.pridenia.replaycore.internal.modern.mcc.hr;
import uk.co.pridenia.replaycore.internal.modern.mcc.ia;
import uk.co.pridenia.replaycore.internal.modern.mcc.im;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {

    private final JavaPlugin host;
    private im walService;
    private ExecutorService finaliseExecutor;
    private RotationBaseline pendingRotationBaseline;
    private ct cloudUploader;
    private en uploadSpool;
    private ed retentionSweeper;
    private ec retentionConfig = ec.a();
    private ia platformScheduler;
    private i foliaBaselineCapture;
    private i foliaRotationBaselineCapture;
    private boolean folia;

    private final class ReplaysCommand extends Command implements PluginIdentifiableCommand {
        ReplaysCommand(String name) { super(name); }
        @Override public boolean execute(CommandSender sender, String label, String[] args) {
            return sourceReplaysCommand.a(sender, args);
        }
        @Override public Plugin getPlugin() { return host; }
    }

    private ar.e buildStartedSession(uk.co.pridenia.replaycore.internal.modern.mcc.c config,
            boolean budgetedChunkCapture) throws IOException {
        // This path snapshots the world synchronously, which Folia does not allow here. Folia must
        // use the asynchronous capture instead.
        if (folia) {
            throw new IllegalStateException(
                "synchronous baseline capture must not run on Folia; this is a recorder wiring bug");
        }
        uk.co.pridenia.replaycore.internal.modern.mcc.ai metadata = buildMatchMetadata(config);
        ar.e built = buildSessionShell(config);
        World world = getServer().getWorld(config.a());
        // The session is started with an empty chunk list. The real baseline is appended later
        // through the b() call in applyRotationBaseline, once serialised.
        built.a().a(new uk.co.pridenia.replaycore.internal.modern.mcc.y(metadata, config,
            Collections.<uk.co.pridenia.replaycore.internal.modern.mcc.y.a>emptyList()));
        if (budgetedChunkCapture) {
            if (pendingRotationBaseline != null) {
                // A previous rotation's capture is still pending: finish it synchronously before
                // this rotation starts its own snapshot.
                finishPendingRotationBaseline();
            }
            // This replaces the pending field only after any earlier pending capture has been
            // finished, so at most one budgeted capture is ever pending.
            RotationBaseline baseline = RotationBaseline.capture(built, metadata, config, world);
            // When nothing in range is loaded, no capture is stored and no serialise is scheduled.
            // The session keeps the empty baseline it started with.
            if (baseline.remaining() > 0) {
                pendingRotationBaseline = baseline;
                getSLF4JLogger().info(
                    "ReplayCore rotation: baseline snapshot budgeted across ticks ({} chunk(s), <= {}/tick) "
                        + "so the rotation tick stays single-digit.",
                    baseline.remaining(), ModernRecorderRuntime.RotationBaseline.BUDGET_PER_TICK);
            }
            tagStartedSessionForActiveCategory(built.a());
            return built;
        }
        // Snapshot the terrain on the tick thread; the NBT serialise is handed to the finalise
        // executor when one is available.
        long captureStart = System.nanoTime();
        List<ae.a> snapshot = ae.b(
            world, config, getLogger());
        // Integer division truncates, so 1,999,999 ns is logged as 1 ms.
        long captureMs = (System.nanoTime() - captureStart) / 1_000_000L;
        getSLF4JLogger().info(
            "ReplayCore session-start: arena baseline snapshot took {}ms on the main thread ({} chunk(s)); "
                + "NBT serialise runs off the tick thread.", captureMs, snapshot.size());
        scheduleRotationBaselineSerialise(built, metadata, config, snapshot);
        tagStartedSessionForActiveCategory(built.a());
        return built;
    }

    /**
     * Serialise a captured baseline {@code snapshot} and append it to the open session. When a
     * finalise executor is available the serialise runs on it and the append is handed back to the
     * platform scheduler; with no executor it serialises and appends inline.
     */
    private void scheduleRotationBaselineSerialise(
            ar.e built, uk.co.pridenia.replaycore.internal.modern.mcc.ai metadata,
            uk.co.pridenia.replaycore.internal.modern.mcc.c config, List<ae.a> snapshot) {
        // An empty or null snapshot appends nothing, so the session's baseline stays empty.
        if (snapshot == null || snapshot.isEmpty()) {
            return;
        }
        // With no usable executor, the serialise and append run on the calling thread. This
        // happens when the executor is absent or already shut down.
        if (finaliseExecutor == null || finaliseExecutor.isShutdown()) {
            applyRotationBaseline(
                built, metadata, config, ae.a(snapshot, getLogger()));
            return;
        }
        finaliseExecutor.execute(() -> {
            // A serialise failure is logged and the segment keeps its empty baseline.
            try {
                List<uk.co.pridenia.replaycore.internal.modern.mcc.y.a> chunks = ae.a(
                    snapshot, getLogger());
                // The executor thread only serialises. The append to the session is scheduled back
                // through the platform scheduler.
                platformScheduler.a(host,
                    () -> applyRotationBaseline(built, metadata, config, chunks));
            } catch (Throwable serialiseFailure) {
                getSLF4JLogger().warn(
                    "ReplayCore: off-thread rotation baseline serialise failed; the new segment "
                        + "keeps its empty baseline (the per-tick sweep refills terrain): {}: {}",
                    serialiseFailure.getClass().getName(), serialiseFailure.getMessage());
            }
        });
    }

    /**
     * Advance the pending budgeted rotation baseline capture by one server tick, and kick off the
     * serialise the moment the whole arena has been snapshotted. No-op when no capture is pending.
     */
    private void advancePendingRotationBaseline() {
        // The field is read once into a local, so clearing the field below does not affect the
        // capture being worked on.
        RotationBaseline pending = pendingRotationBaseline;
        if (pending == null) {
            return;
        }
        try {
            pending.advance(RotationBaseline.BUDGET_PER_TICK, getLogger());
            if (pending.remaining() == 0) {
                // The field is cleared before scheduling the serialise, so the next tick does not
                // advance a finished capture again.
                pendingRotationBaseline = null;
                scheduleRotationBaselineSerialise(pending.session, pending.metadata,
                    pending.config, pending.serialised());
                getSLF4JLogger().info(
                    "ReplayCore rotation: budgeted baseline snapshot complete ({} chunk(s)); "
                        + "NBT serialise runs off the tick thread.", pending.serialised().size());
            }
        } catch (Throwable advanceFailure) {
            // Drop the pending baseline and let the per-tick terrain sweep refill the new segment.
            pendingRotationBaseline = null;
            getSLF4JLogger().warn(
                "ReplayCore: budgeted rotation baseline snapshot failed; the segment keeps its empty "
                    + "baseline (the per-tick sweep refills terrain): {}: {}",
                advanceFailure.getClass().getName(), advanceFailure.getMessage());
        }
    }

    /**
     * Force-complete a still-pending rotation baseline capture synchronously, serialise it, and
     * append it to its session.
     */
    private void finishPendingRotationBaseline() {
        RotationBaseline pending = pendingRotationBaseline;
        if (pending == null) {
            return;
        }
        // The field is cleared before finishing, so a failure here is not retried on every later
        // tick.
        pendingRotationBaseline = null;
        try {
            pending.finish(getLogger());
            List<uk.co.pridenia.replaycore.internal.modern.mcc.y.a> serialised = ae.a(pending.serialised(),
                getLogger());
            applyRotationBaseline(pending.session, pending.metadata, pending.config, serialised);
        } catch (Throwable finishFailure) {
            getSLF4JLogger().warn(
                "ReplayCore: force-completing the rotation baseline failed; the segment keeps its "
                    + "empty baseline (the per-tick sweep refills terrain): {}: {}",
                finishFailure.getClass().getName(), finishFailure.getMessage());
        }
    }

    /**
     * Append a serialised baseline to the open session, and hand the chunks to the session's
     * second sink when it has one.
     */
    private void applyRotationBaseline(
            ar.e built, uk.co.pridenia.replaycore.internal.modern.mcc.ai metadata,
            uk.co.pridenia.replaycore.internal.modern.mcc.c config,
            List<uk.co.pridenia.replaycore.internal.modern.mcc.y.a> chunks) {
        built.a().b(new uk.co.pridenia.replaycore.internal.modern.mcc.y(metadata, config, chunks));
        // The second sink is optional. When present, it receives the same chunk list that was
        // appended to the session.
        if (built.b() != null) {
            built.b().b(chunks);
        }
        getSLF4JLogger().info(
            "ReplayCore rotation: attached {} chunk(s) to the new segment baseline "
                + "(serialised off the tick thread).", chunks.size());
    }

    /**
     * Progress of a <em>budgeted</em> rotation baseline snapshot: the arena chunks still to visit, and
     * the materialised chunks awaiting the serialise.
     *
     * <p>{@code capture} only builds a range-filtered coordinate worklist; {@code advance}
     * materialises up to {@code budget} arena chunks per call. A chunk that is no longer loaded is
     * skipped rather than triggering a load.
     */
    static final class RotationBaseline {
        /** Arena chunks materialised per tick. */
        static final int BUDGET_PER_TICK = 32;

        final ar.e session;
        final uk.co.pridenia.replaycore.internal.modern.mcc.ai metadata;
        final uk.co.pridenia.replaycore.internal.modern.mcc.c config;
        /** The snapshot source; {@code null} when the arena world is missing. */
        private final World world;
        private final int[] chunkXs;
        private final int[] chunkZs;
        private int cursor;
        /** Materialised chunks (no NBT yet); complete once the worklist is exhausted. */
        private final List<ae.a> serialised = new ArrayList<>();

        private RotationBaseline(
                ar.e session, uk.co.pridenia.replaycore.internal.modern.mcc.ai metadata,
                uk.co.pridenia.replaycore.internal.modern.mcc.c config,
                World world, int[] chunkXs, int[] chunkZs) {
            this.session = session;
            this.metadata = metadata;
            this.config = config;
            this.world = world;
            this.chunkXs = chunkXs;
            this.chunkZs = chunkZs;
        }

        /**
         * Build the coordinate worklist for {@code config}'s chunk range from the world's loaded
         * chunks, without materialising any chunk. A null world or one whose loaded chunks cannot be
         * queried yields an empty worklist.
         */
        static RotationBaseline capture(ar.e session, uk.co.pridenia.replaycore.internal.modern.mcc.ai metadata,
                                        uk.co.pridenia.replaycore.internal.modern.mcc.c config, World world) {
            if (world == null) {
                return new RotationBaseline(session, metadata, config, null,
                    new int[0], new int[0]);
            }
            Chunk[] loaded;
            try {
                loaded = world.getLoadedChunks();
            } catch (Throwable bukkitFailure) {
                // A failing query is treated the same as no loaded chunks, giving an empty
                // worklist rather than an error.
                loaded = null;
            }
            if (loaded == null || loaded.length == 0) {
                return new RotationBaseline(session, metadata, config, world,
                    new int[0], new int[0]);
            }
            int minX = config.i();
            int maxX = config.j();
            int minZ = config.k();
            int maxZ = config.l();
            // Both arrays are sized for the worst case where every loaded chunk is in range. They
            // are trimmed to count when the baseline is built.
            int[] xs = new int[loaded.length];
            int[] zs = new int[loaded.length];
            int count = 0;
            // Keep only the chunks inside the arena's range.
            for (Chunk chunk : loaded) {
                int x = chunk.getX();
                int z = chunk.getZ();
                // Bounds are inclusive on both ends. With minX 0 and maxX 3, chunk x values 0 to 3
                // are kept.
                if (x < minX || x > maxX || z < minZ || z > maxZ) {
                    continue;
                }
                xs[count] = x;
                zs[count] = z;
                count++;
            }
            return new RotationBaseline(session, metadata, config, world,
                java.util.Arrays.copyOf(xs, count), java.util.Arrays.copyOf(zs, count));
        }

        /** Arena chunks still to materialise. */
        int remaining() {
            return chunkXs.length - cursor;
        }

        /** Materialise up to {@code budget} (at least one) more chunks. Progress is {@link #remaining()} and {@link #serialised()}. */
        void advance(int budget, java.util.logging.Logger logger) {
            if (world == null) {
                // Nothing to materialise; mark the capture as done.
                cursor = chunkXs.length;
                return;
            }
            // Always take at least one step, even for a budget of zero or less. The end is capped
            // at the worklist length, so one call never runs past it. Example: cursor 30, budget
            // 32, 40 entries gives end 40. With budget 0 and cursor 5 it gives end 6.
            int end = Math.min(cursor + Math.max(1, budget), chunkXs.length);
            while (cursor < end) {
                int cx = chunkXs[cursor];
                int cz = chunkZs[cursor];
                // A chunk that has been unloaded since the worklist was built is skipped without
                // loading it. The cursor still moves past it, so remaining() can reach zero even
                // when fewer chunks were materialised.
                if (world.isChunkLoaded(cx, cz)) {
                    Chunk chunk = world.getChunkAt(cx, cz);
                    ae.a bc =
                        ae.b(chunk, cx, cz, logger);
                    if (bc != null) {
                        serialised.add(bc);
                    }
                }
                cursor++;
            }
        }

        /** Materialise all remaining chunks synchronously. */
        void finish(java.util.logging.Logger logger) {
            // The budget equals the entries left, so one advance call drains the worklist. With
            // nothing left, the at-least-one rule in advance is capped at the length, so no chunk
            // is visited.
            advance(chunkXs.length - cursor, logger);
        }

        /** Materialised chunks (no NBT serialise yet); complete once the worklist is exhausted. */
        List<ae.a> serialised() {
            return serialised;
        }
    }

    /**
     * Build a session shell on Folia without starting it or capturing any baseline.
     */
    private ar.e buildUnstartedFoliaSession(uk.co.pridenia.replaycore.internal.modern.mcc.c config) {
        // Nothing is started and no baseline is captured. beginFoliaBaselineCapture starts the
        // session once chunks are in.
        return buildSessionShell(config);
    }

    /**
     * Asynchronously load and serialise every arena chunk, then start the deferred session with the
     * captured chunks. A missing world starts the session with an empty baseline.
     */
    private void beginFoliaBaselineCapture(
            uk.co.pridenia.replaycore.internal.modern.mcc.c config,
            uk.co.pridenia.replaycore.internal.modern.mcc.ai metadata, ap ap1) {
        World world = getServer().getWorld(config.a());
        if (world == null) {
            // A missing world still starts the session, with an empty baseline.
            startDeferredFoliaSession(ap1, metadata, config, Collections.emptyList());
            return;
        }
        int[] range = foliaChunkBounds(world, config);
        foliaBaselineCapture = new i(host, platformScheduler, world,
            range[0], range[1], range[2], range[3], 600L,
            (cx, cz) -> requestArenaChunkAsync(world, cx, cz),
            (chunk, cx, cz) -> ae.a(
                chunk, cx, cz, getLogger()),
            getLogger());
        // This callback runs once when the capture ends, including a timed-out capture. The
        // session starts with whatever chunks were serialised.
        foliaBaselineCapture.a(result -> {
            // Capture is complete. Log coverage; a degraded capture still starts the session with
            // the chunks it has.
            foliaBaselineCapture = null;
            getLogger().info("ReplayCore chunk capture: " + result.b() + " arena chunks loaded, "
                + result.a().size() + " serialised, " + result.c() + " serialise failures."
                + (result.d()
                ? " DEGRADED: timed out with " + result.e() + " chunk(s) unresolved."
                : ""));
            startDeferredFoliaSession(ap1, metadata, config, result.a());
        });
    }

    /**
     * Compute the chunk coordinate bounds for Folia's async chunk capture. When the config records
     * the whole map, covers the world's loaded chunks; otherwise uses the configured arena bounds.
     */
    private int[] foliaChunkBounds(World world, uk.co.pridenia.replaycore.internal.modern.mcc.c config) {
        // When h() is false, the configured arena bounds are used unchanged, in the same minX,
        // maxX, minZ, maxZ order as config.i() to l().
        if (!config.h()) {
            return new int[]{config.i(), config.j(), config.k(), config.l()};
        }
        // Derive bounds from currently loaded chunks; with nothing loaded (or the query failing),
        // fall back to a small radius around spawn.
        try {
            Chunk[] loaded = world.getLoadedChunks();
            if (loaded != null && loaded.length > 0) {
                // Min and max start at opposite extremes, so the first chunk sets all four bounds.
                int mx = Integer.MAX_VALUE, Mx = Integer.MIN_VALUE;
                int mz = Integer.MAX_VALUE, Mz = Integer.MIN_VALUE;
                for (Chunk c : loaded) {
                    if (c.getX() < mx) mx = c.getX();
                    if (c.getX() > Mx) Mx = c.getX();
                    if (c.getZ() < mz) mz = c.getZ();
                    if (c.getZ() > Mz) Mz = c.getZ();
                }
                return new int[]{mx, Mx, mz, Mz};
            }
        } catch (Throwable ignored) {
            // Fall through to spawn-radius fallback.
        }
        org.bukkit.Location spawn = world.getSpawnLocation();
        // An arithmetic shift by 4 turns block coordinates into chunk coordinates, rounding down
        // for negatives. Block 100 gives chunk 6, and block -1 gives chunk -1.
        int cx = spawn.getBlockX() >> 4;
        int cz = spawn.getBlockZ() >> 4;
        int radius = 6; // 13x13 chunks around spawn
        // With a spawn chunk of (6, -1), the bounds are x 0 to 12 and z -7 to 5.
        return new int[]{cx - radius, cx + radius, cz - radius, cz + radius};
    }

    /**
     * Start the recording session once an async baseline capture finishes.
     */
    private void startDeferredFoliaSession(
            ap ap1,
            uk.co.pridenia.replaycore.internal.modern.mcc.ai metadata,
            uk.co.pridenia.replaycore.internal.modern.mcc.c config,
            List<uk.co.pridenia.replaycore.internal.modern.mcc.y.a> chunks) {
        getSLF4JLogger().info("Captured {} arena chunk(s) for baseline snapshot.", chunks.size());
        try {
            ap1.a(new uk.co.pridenia.replaycore.internal.modern.mcc.y(metadata, config, chunks));
        } catch (IOException sessionStartDrift) {
            getSLF4JLogger().error("Failed to start recording session: {}", sessionStartDrift.getMessage());
            return;
        }
        getSLF4JLogger().info("ReplayCore modern recorder started (arena={}).", config);
    }

    /**
     * This always throws, so a synchronous rotation build on Folia fails loudly instead of
     * capturing on the wrong thread.
     */
    private ar.e rejectSynchronousFoliaRotationBuild() {
        throw new IllegalStateException(
            "Folia rotation must rebuild the arena baseline through FoliaArenaBaselineCapture");
    }

    /**
     * Rotation baseline source that starts at most one asynchronous Folia baseline capture at a time.
     */
    private final class RotationBaselineSource implements ar.a {
        private final uk.co.pridenia.replaycore.internal.modern.mcc.c config;

        RotationBaselineSource(uk.co.pridenia.replaycore.internal.modern.mcc.c config) {
            this.config = config;
        }

        @Override
        public boolean a() {
            // The source reports busy for as long as a rotation capture is in flight.
            return foliaRotationBaselineCapture != null;
        }

        @Override
        public boolean a(java.util.function.Consumer<ar.e> completion) {
            // A second request while one capture is running is refused with false, and its
            // completion is never called.
            if (foliaRotationBaselineCapture != null) {
                return false;
            }
            beginFoliaRotationBaseline(config, completion);
            return true;
        }
    }

    /**
     * Asynchronously capture the arena for a fresh rotated session; {@code completion} receives the
     * new session only when it could be started.
     */
    private void beginFoliaRotationBaseline(
        uk.co.pridenia.replaycore.internal.modern.mcc.c config, java.util.function.Consumer<ar.e> completion) {
        uk.co.pridenia.replaycore.internal.modern.mcc.ai metadata = buildMatchMetadata(config);
        World world = getServer().getWorld(config.a());
        if (world == null) {
            ar.e started = startFoliaRotatedSession(config, metadata,
                Collections.<uk.co.pridenia.replaycore.internal.modern.mcc.y.a>emptyList(), false);
            if (started != null) {
                completion.accept(started);
            }
            return;
        }
        int[] range = foliaChunkBounds(world, config);
        foliaRotationBaselineCapture = new i(host, platformScheduler, world,
            range[0], range[1], range[2], range[3], 600L,
            (cx, cz) -> requestArenaChunkAsync(world, cx, cz),
            (chunk, cx, cz) -> ae.a(chunk, cx, cz, getLogger()),
            getLogger());
        foliaRotationBaselineCapture.a(result -> {
            // Clearing the field lets RotationBaselineSource accept the next rotation request.
            foliaRotationBaselineCapture = null;
            getLogger().info("ReplayCore chunk capture: " + result.b() + " arena chunks loaded, "
                + result.a().size() + " serialised, " + result.c() + " serialise failures."
                + (result.d()
                ? " DEGRADED: timed out with " + result.e() + " chunk(s) unresolved."
                : ""));
            ar.e rotated = startFoliaRotatedSession(config, metadata, result.a(), result.d());
            // When the session could not be started, completion is never invoked.
            if (rotated != null) {
                completion.accept(rotated);
            }
        });
    }

    /**
     * Build and start a rotated session once its baseline chunk capture has completed. Returns
     * {@code null} when the session could not be started. {@code degraded} marks a timed-out capture
     * in the log.
     */
    private ar.e startFoliaRotatedSession(
            uk.co.pridenia.replaycore.internal.modern.mcc.c config,
            uk.co.pridenia.replaycore.internal.modern.mcc.ai metadata,
            List<uk.co.pridenia.replaycore.internal.modern.mcc.y.a> chunks, boolean degraded) {
        ar.e built = buildSessionShell(config);
        getSLF4JLogger().info(
            "ReplayCore Folia rotation: captured {} arena chunk(s) for the next archive{}.",
            chunks.size(), degraded ? " (DEGRADED: assembly timed out)" : "");
        try {
            built.a().a(new uk.co.pridenia.replaycore.internal.modern.mcc.y(metadata, config, chunks));
        } catch (IOException rotationDrift) {
            getSLF4JLogger().error(
                "Failed to start the next Folia recording session: {}", rotationDrift.getMessage());
            return null;
        }
        tagStartedSessionForActiveCategory(built.a());
        // The second sink receives the chunks only after the session started successfully.
        if (built.b() != null) {
            built.b().b(chunks);
        }
        return built;
    }

    private hr resolveRotationConfig() {
        // Rotation defaults to enabled when the key is absent.
        boolean enabled = getConfig().getBoolean("recording.rotation.enabled", true);
        // Rotation is opt-in on Folia via recording.rotation.folia-regionised.
        if (enabled && folia && !getConfig().getBoolean("recording.rotation.folia-regionised", false)) {
            getSLF4JLogger().warn(
                "ReplayCore: recording.rotation is not enabled on Folia until "
                    + "recording.rotation.folia-regionised is true; rotation disabled "
                    + "(one archive per uptime, finalised on shutdown).");
            // On Folia without the opt-in key, rotation is disabled whatever
            // recording.rotation.enabled says.
            return hr.a();
        }
        return hr.a(enabled,
            getConfig().getString("recording.rotation.mode", "threshold"),
            getConfig().getInt("recording.rotation.max-duration-minutes", 30),
            getConfig().getInt("recording.rotation.max-size-mb", 200),
            s -> getSLF4JLogger().warn(s));
    }

    private ec resolveRetentionConfig() {
        // Without a retention section, ec.a() defaults are used, not the per-key fallbacks below.
        if (!getConfig().isConfigurationSection("recording.retention")) {
            return ec.a();
        }
        return ec.a(
            getConfig().getBoolean("recording.retention.enabled", true),
            getConfig().getInt("recording.retention.max-files", 0),
            getConfig().getInt("recording.retention.max-gb", 10),
            getConfig().getInt("recording.retention.max-age-days", 14),
            getConfig().getBoolean("recording.retention.delete-after-upload", true),
            s -> getSLF4JLogger().warn(s));
    }

    private void configureRetentionAndRescan() {
        Path recordingsDir = new File(getDataFolder(), "recordings").toPath();
        // The spool is created once and reused on later calls.
        if (uploadSpool == null) {
            uploadSpool = new en(recordingsDir, s -> getSLF4JLogger().warn(s));
        }
        // Wait up to 15 seconds for the WAL's crash recovery before sweeping and re-enqueuing.
        if (walService != null && !walService.a(15_000L, TimeUnit.MILLISECONDS)) {
            getSLF4JLogger().warn(
                "ReplayCore crash recovery did not finish within {} ms; "
                    + "any recovered recording it writes afterwards is re-enqueued on the "
                    + "next start.",
                15_000L);
        }
        // The sweeper asks the uploader about each file before reaping it.
        ct uploader = cloudUploader;
        ed.c uploadedCheck = path ->
            uploader != null && uploader.a(path);
        retentionSweeper = new ed(recordingsDir,
            retentionConfig,
            uploadedCheck,
            s -> getSLF4JLogger().info(s),
            s -> getSLF4JLogger().warn(s));
        retentionSweeper.a();
        if (retentionConfig.b()) {
            getSLF4JLogger().debug("ReplayCore recordings retention enabled ({}).",
                retentionConfig);
        }
        // Re-enqueue recordings from the upload spool that a previous run left stranded.
        if (cloudUploader != null) {
            int reenqueued = 0;
            // Only recordings the uploader accepts are counted as re-enqueued.
            for (en.c re : uploadSpool.a()) {
                if (cloudUploader.a(re.a(), re.b(), re.c(),
                    re.d(), re.e(), re.h())) {
                    reenqueued++;
                }
            }
            if (reenqueued > 0) {
                getSLF4JLogger().info(
                    "ReplayCore re-enqueued {} stranded recording(s) for cloud upload from a previous "
                        + "run.", reenqueued);
            }
        }
    }

    private uk.co.pridenia.replaycore.internal.modern.mcc.k resolveCombatFidelityConfig() {
        // Without a combat-fidelity section, k.a() defaults are used, not the per-key fallbacks
        // below.
        if (!getConfig().isConfigurationSection("recording.combat-fidelity")) {
            return uk.co.pridenia.replaycore.internal.modern.mcc.k.a();
        }
        return uk.co.pridenia.replaycore.internal.modern.mcc.k.a(
            getConfig().getBoolean("recording.combat-fidelity.enabled", false),
            getConfig().getInt(
                "recording.combat-fidelity.duration-seconds", 8),
            getConfig().getInt(
                "recording.combat-fidelity.combat-min-importance", 500),
            getConfig().getInt(
                "recording.combat-fidelity.idle-min-importance", 200),
            s -> getSLF4JLogger().warn(s));
    }
}
