/*
 * Drives the modern recorder on the test server: boot enables a bare plug-in with its shipped
 * config, record wires a write-ahead log, a segment builder that writes a header and chunk
 * baseline, a RotatingCaptureCoordinator, the block, chat and exemption listeners and a per-tick
 * player and entity capture, and stop joins capture and finalises the open session into a zip
 * whose entries it returns. Tests decode events.bin frames and the baseline grid to check what
 * reached the archive. Calls must go boot, record, then events and ticks, then stop; record sets
 * the WAL field that stopServer shuts down after each test.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInBlock;
import standin.StandInPlayer;
import standin.StandInServer;
import standin.StandInWorld;
import standin.cloud.StandInCloud;
import uk.co.pridenia.replaycore.api.plugin.EndScopeRequest;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectDescriptor;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectFrame;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectHandle;
import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;
import uk.co.pridenia.replaycore.api.plugin.ParticipantRole;
import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogQuery;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreExternalSubjectApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreMatchApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayParticipant;
import uk.co.pridenia.replaycore.api.plugin.ReplayScope;
import uk.co.pridenia.replaycore.api.plugin.ReplayScopeOptions;
import uk.co.pridenia.replaycore.api.plugin.ReplayState;
import uk.co.pridenia.replaycore.api.plugin.ScopeUpdate;
import uk.co.pridenia.replaycore.api.plugin.SubjectPose;
import uk.co.pridenia.replaycore.api.plugin.SubjectTransform;
import uk.co.pridenia.replaycore.api.plugin.SubjectType;
import uk.co.pridenia.replaycore.recorder.EventFrames;
import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.ArenaConfig;
import uk.co.pridenia.replaycore.internal.modern.AtomicArchiveWriter;
import uk.co.pridenia.replaycore.internal.modern.CaptureGate;
import uk.co.pridenia.replaycore.internal.modern.CombatFidelityConfig;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.internal.modern.GenerationIntSet;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;
import uk.co.pridenia.replaycore.internal.modern.PlayersOnlyGate;
import uk.co.pridenia.replaycore.internal.modern.RecordingSession;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudClient;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudUploader;
import uk.co.pridenia.replaycore.internal.modern.ReplayHeader;
import uk.co.pridenia.replaycore.internal.modern.ReplayUploadConfig;
import uk.co.pridenia.replaycore.internal.modern.ReplayWorld;
import uk.co.pridenia.replaycore.internal.modern.RotationConfig;
import uk.co.pridenia.replaycore.internal.modern.StaffRegistry;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.TaskSchedulerFactory;
import uk.co.pridenia.replaycore.internal.modern.UploadSpool;
import uk.co.pridenia.replaycore.internal.modern.WriteAheadLog;
import uk.co.pridenia.replaycore.recorder.core.clip.StandardReplayCoreApi;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;
import uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark;

/**
 * The modern recorder's job on the stand-in server: the parts ModernRecorderRuntime builds after
 * its licence check (enableRecorder, Bukkit path, shipped config), wired with the same
 * constructors, record a player joining, moving, chatting and changing blocks into a
 * {@code .replaycore} archive, finished as finaliseSession does.
 */
class CaptureTest {

    /**
     * Set by boot and record and read by every helper; wal stays null in a test that never calls
     * record.
     */
    private StandInServer server;
    private StandInWorld world;
    private JavaPlugin plugin;
    private WriteAheadLog wal;

    /**
     * Shuts the WAL down before the server, and skips it when record was never called.
     */
    @AfterEach
    void stopServer() {
        if (wal != null) {
            wal.shutdown(5_000L, null);
        }
        server.shutdown();
    }

    /** Boots the server with an empty world and an enabled plug-in (its config.yml saved). */
    private void boot(final Path dir) throws Exception {
        server = StandInServer.boot(dir.toFile());
        // The cast gives the test direct block access to the default world for setting up terrain.
        world = (StandInWorld) server.getWorld("world");
        plugin = new JavaPlugin() { };
        try (Reader yml = new InputStreamReader(getClass().getResourceAsStream("/plugin.yml"), StandardCharsets.UTF_8)) {
            plugin.init(server, new PluginDescriptionFile(yml), dir.resolve("plugins/ReplayCore").toFile(),
                    getClass().getClassLoader(), server.logger());
        }
        plugin.setEnabled(true);
        // saveDefaultConfig makes the recording.* and privacy keys that record reads return their
        // shipped values.
        plugin.saveDefaultConfig();
    }

    /** Wires and starts the recorder over {@code arena}. */
    private RotatingCaptureCoordinator record(final Arena arena) {
        // Default rotation: enabled in threshold mode with limits 30 and 200, read like the size
        // test's 1,440 minutes and 1 MiB; warnings go to the plug-in logger.
        return record(arena, RotationConfig.parse(true, "threshold", 30, 200, plugin.getSLF4JLogger()::warn));
    }

    /** Wires and starts the recorder over {@code arena}, rotating by {@code rotation}. */
    private RotatingCaptureCoordinator record(final Arena arena, final RotationConfig rotation) {
        final org.slf4j.Logger log = plugin.getSLF4JLogger();
        final Logger jul = plugin.getLogger();
        final Path data = plugin.getDataFolder().toPath();
        // initWal
        final UploadSpool spool = new UploadSpool(data.resolve("recordings"), log::warn);
        // Opened with handlers for segments recovered from an earlier run and for crash recovery;
        // stopServer's shutdown closes it.
        wal = WriteAheadLog.open(data.resolve("wal"), new RecoveredSegmentHandler(log, data.resolve("wal/recovered")),
                new CrashRecovery(data.resolve("recordings"), spool, log), 10_000L);
        final TaskScheduler scheduler = TaskSchedulerFactory.create(server);
        // One gate is shared: each segment's event filter is built from gate.evaluate(false), and
        // the per-tick task records only while gate.isRecording() holds.
        final CaptureGate gate = new CaptureGate();

        // createSegmentPipeline + captureBaseline(arena, false), with no finalisation pool running.
        final RotatingCaptureCoordinator.SessionBuilder segment = () -> {
            final ReplayHeader header = new ReplayHeader(UUID.randomUUID(), new UUID(0L, 0L), server.getMotd(),
                    "unknown", arena.getWorldName(), System.currentTimeMillis(), "test", null)
                    .withSegmentIndex(ModernRecorderRuntime.protocolVersionOf(server.getMinecraftVersion()));
            final SessionRecorder recorder = new SessionRecorder();
            recorder.setWalService(wal);
            // The loader callback captures the requested chunk on the spot and reports it through
            // done before returning.
            final ExtraWorldChunkCapture worldCapture = new ExtraWorldChunkCapture(arena, jul, 6, 16384,
                    (name, cx, cz, done) -> done.accept(name, cx, cz, ModernChunkCapture.captureChunk(
                            server.getWorld(name).getChunkAt(cx, cz), cx, cz, jul)), true, 96);
            recorder.setListener(worldCapture);
            recorder.setEventFilter(CombatFidelityConfig.defaults().buildDetector(gate.evaluate(false)));
            // The header goes out with an empty chunk list first; replaceSnapshot then supplies
            // the baseline from loaded arena chunks, which ends up as snapshots/baseline.srf.
            recorder.writeHeader(new ReplayWorld(header, arena, Collections.emptyList()));
            recorder.replaceSnapshot(new ReplayWorld(header, arena, ModernChunkCapture.toReplayChunks(
                    ModernChunkCapture.collectLoadedChunks(world, arena, jul), jul)));
            return new RotatingCaptureCoordinator.SessionParts(recorder, worldCapture);
        };
        final RotatingCaptureCoordinator recorder;
        try {
            // The first segment is built here, turning its IOException into a test failure; later
            // segments come from the same builder, and each finished one is handed to finalise.
            recorder = new RotatingCaptureCoordinator(segment.build(), segment, this::finalise,
                    rotation, log::info, log::warn);
        } catch (final IOException e) {
            throw new AssertionError(e);
        }

        // The listeners enableRecorder and startBukkitCapture register that handle these events.
        final PlayerExemptions exemptions = new PlayerExemptions();
        // Vanished players are excluded unless config says otherwise; the same flag goes to the
        // chat listener and the player snapshot builder.
        final boolean excludeVanished = RecordingFilters.isExcludedMode(
                plugin.getConfig().getString("recording.vanished-players", "exclude"));
        // This block listener gets the scheduler; the water test registers a second one without it
        // to compare both.
        server.getPluginManager().registerEvents(
                new ModernBlockChangeListener(recorder, arena, false, plugin, scheduler), plugin);
        // Chat capture follows the privacy section, which is why the first test expects the
        // message redacted.
        server.getPluginManager().registerEvents(new ModernChatListener(recorder, arena,
                CaptureSettings.fromSection(plugin.getConfig().getConfigurationSection("privacy")),
                excludeVanished, exemptions), plugin);
        // Sets up the exemptions shared with the chat listener and player snapshots; the
        // StaffRegistry starts empty.
        server.getPluginManager().registerEvents(new ExemptPlayerListener(exemptions, new StaffRegistry()), plugin);

        // startBukkitCapture's per-tick capture.
        final GenerationIntSet generation = new GenerationIntSet();
        // players and entities share one generation set, which the tick task advances after each
        // delivered batch.
        final PlayerSnapshotBuilder players = new PlayerSnapshotBuilder(arena, new PresenceTracker(),
                excludeVanished, exemptions, generation, new SubjectPrivacyRegistry());
        final EntityCollector entities = new EntityCollector(arena, generation, new NearbyEntityCache());
        final PlayersOnlyGate playersOnline = PlayersOnlyGate.ofEnabled(
                plugin.getConfig().getBoolean("recording.record-only-when-players-online", true));
        // Runs every tick from the first: while recording and unless the online-players rule says
        // skip, it samples the world environment, delivers one batch of player and entity
        // snapshots, then advances the shared generation.
        scheduler.scheduleRepeating(plugin, () -> {
            if (gate.isRecording() && !playersOnline.shouldSkip(server.getOnlinePlayers().size())) {
                recorder.setServerState(WorldEnvironmentCapture.sample(world));
                recorder.deliverBatches(players.snapshot(), entities.captureTick());
                generation.advanceGeneration();
            }
        }, 1L, 1L);
        return recorder;
    }

    /** finaliseSession's write, inline (as with no finalisation pool): the archive, then the WAL released. */
    private boolean finalise(final RecordingSession session, final Runnable then) {
        // The coordinator's continuation runs before the archive write; stop passes an empty one.
        then.run();
        // Archives are named by session id, the name stop and the rotation test look for.
        final File archive = new File(new File(plugin.getDataFolder(), "recordings"),
                session.getSessionId() + ".replaycore");
        try {
            Files.createDirectories(archive.getParentFile().toPath());
            // writeAtomically must report success, or the test fails here instead of later on a
            // missing file.
            assertTrue(AtomicArchiveWriter.writeAtomically(archive, session::writeTo));
        } catch (final IOException e) {
            throw new AssertionError(e);
        }
        // After the archive exists, the session's WAL data is released by requesting a commit and
        // marking it reconstructed.
        wal.requestCommit(session.getSessionId());
        wal.markReconstructed(session.getSessionId());
        return true;
    }

    /** releaseResources' end of the open recording; returns the archive's entries by name. */
    private Map<String, byte[]> stop(final RotatingCaptureCoordinator recorder) throws IOException {
        // The open session is read before joining capture so its id names the archive this call
        // writes.
        final RecordingSession open = recorder.getStartedRecording();
        final UUID id = open.getSessionId();
        // Joins capture before finalising, so the archive holds the events and ticks the test
        // already produced.
        recorder.captureJoin();
        finalise(open, () -> { });
        // LinkedHashMap keeps zip entry order, which the first test asserts exactly.
        final Map<String, byte[]> entries = new LinkedHashMap<>();
        final Path archive = plugin.getDataFolder().toPath().resolve("recordings/" + id + ".replaycore");
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    /** The chunk grid of snapshots/baseline.srf: min chunk x, min chunk z, width, depth, first presence byte. */
    private static List<Integer> baselineGrid(final byte[] srf) {
        // Skips the first three bytes, then reads min x and min z as signed shorts and width and
        // depth as unsigned; for example -1, 0, 2, 1 and 0b11 mean two chunks from x -1, both
        // present.
        final ByteBuffer in = ByteBuffer.wrap(srf, 3, srf.length - 3);
        return List.of((int) in.getShort(), (int) in.getShort(), in.getShort() & 0xFFFF, in.getShort() & 0xFFFF,
                in.get() & 0xFF);
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPlayerJoiningMovingChattingAndBuildingIsRecordedIntoAnArchive(@TempDir final Path dir) throws Exception {
        boot(dir);
        // Stone from x -1 to 4 spans chunk -1 (x -1) and chunk 0 (x 0 to 4), the two chunks the
        // baseline grid must hold.
        for (int x = -1; x <= 4; x++) {
            world.getBlockAt(x, 63, 0).setType(Material.STONE);
        }
        // With no arena.* keys set, resolveArenaRegion gives the active-chunks region of the first world.
        final RotatingCaptureCoordinator recorder = record(ArenaConfig.activeChunksRegion("world", -64, 320));
        final UUID id = recorder.getStartedRecording().getSessionId();

        final StandInPlayer alex = server.addPlayer("Alex");
        server.getPluginManager().callEvent(new PlayerJoinEvent(alex));
        // Two ticks before the move give tick frames 0 and 1 at x 0.5.
        server.tick(2);
        // After this teleport, ticks 2 and 3 record x 3.5.
        alex.teleport(new Location(world, 3.5, 64.0, 0.5, 90f, 0f));
        server.getPluginManager().callEvent(new AsyncChatEvent(alex, new HashSet<>(server.getOnlinePlayers()),
                Component.text("gg")));
        final StandInBlock broken = world.getBlockAt(-1, 63, 0);
        // The break event fires while the block is still stone, yet the recording shows air; the
        // placed block is set before its event fires.
        server.getPluginManager().callEvent(new BlockBreakEvent(broken, alex));
        broken.setType(Material.AIR);
        final StandInBlock placed = world.getBlockAt(2, 64, 0);
        placed.setType(Material.COBBLESTONE);
        server.getPluginManager().callEvent(new BlockPlaceEvent(placed, alex));
        server.tick(2);
        final Map<String, byte[]> archive = stop(recorder);

        // Entry order is fixed: the signing entries first, then the others alphabetically, with
        // the baseline last.
        assertEquals(List.of("digest-manifest.json", "signature.sig", "bookmarks.json", "chat.bin", "events.bin",
                "events.idx", "flags.json", "manifest.json", "metadata.json", "snapshots/baseline.srf"),
                new ArrayList<>(archive.keySet()));
        // Min chunk -1, min z 0, width 2, depth 1, and presence bits 0b11 for both chunks.
        assertEquals(List.of(-1, 0, 2, 1, 0b11), baselineGrid(archive.get("snapshots/baseline.srf")),
                "the baseline holds the two chunks with blocks");
        final List<Map<String, Object>> frames = EventFrames.read(archive.get("events.bin"));
        // Frame 0 is the header naming server, world and recording id.
        assertEquals(List.of(StandInServer.MOTD, "world", id.toString()),
                List.of(frames.get(0).get("sn"), frames.get(0).get("mn"), frames.get(0).get("ri")));

        final Map<Long, Double> xByTick = new LinkedHashMap<>();
        final List<String> blocks = new ArrayList<>();
        Map<String, Object> chat = null;
        // After the header, kind 16 frames are chat and kind 1 frames are per-tick ones; every
        // non-chat frame must list Alex first.
        for (final Map<String, Object> frame : frames.subList(1, frames.size())) {
            if (Long.valueOf(16L).equals(frame.get("k"))) {
                chat = frame;
                continue;
            }
            final List<Map<String, Object>> players = (List<Map<String, Object>>) frame.get("p");
            assertEquals(List.of(alex.getUniqueId().toString(), "Alex"),
                    List.of(players.get(0).get("id"), players.get(0).get("nm")));
            if (Long.valueOf(1L).equals(frame.get("k"))) {
                xByTick.put((Long) frame.get("t"), (Double) players.get(0).get("x"));
                for (final Map<String, Object> change : (List<Map<String, Object>>) frame.getOrDefault("b", List.of())) {
                    blocks.add(change.get("x") + "," + change.get("y") + "," + change.get("z") + "=" + change.get("mk"));
                }
            }
        }
        // Four ticks ran in all (2 + 2), one frame each: 0.5 before the teleport, 3.5 from tick 2
        // on.
        assertEquals(Map.of(0L, 0.5, 1L, 0.5, 2L, 3.5, 3L, 3.5), xByTick, "one tick frame per tick, the move from tick 2");
        assertEquals(List.of("-1,63,0=minecraft:air", "2,64,0=minecraft:cobblestone"), blocks);
        // The chat frame at tick 2 names only the player, one recipient and redacted=true; the
        // text "gg" is absent.
        assertEquals(Map.of("t", 2L, "k", 16L, "e", (long) alex.getEntityId(),
                "d", "player=" + alex.getUniqueId() + ";recipients=1;redacted=true;"), chat,
                "chat is recorded redacted by default");
    }

    /**
     * The two-argument constructor gives a listener with no scheduler; BlockFromToEvent fires
     * before the server moves the water, which it does right after.
     */
    @Test
    @SuppressWarnings("unchecked")
    void waterFlowingIntoAirIsRecordedAsWaterByAListenerWithoutAScheduler(@TempDir final Path dir)
            throws Exception {
        boot(dir);
        world.getBlockAt(1, 64, 0).setType(Material.WATER);
        final Arena arena = ArenaConfig.activeChunksRegion("world", -64, 320);
        final RotatingCaptureCoordinator recorder = record(arena);
        // Registered alongside record's scheduled listener, so each BlockFromToEvent reaches both.
        server.getPluginManager().registerEvents(new ModernBlockChangeListener(recorder, arena), plugin);
        server.getPluginManager().callEvent(new PlayerJoinEvent(server.addPlayer("Alex")));
        server.tick(1);
        final StandInBlock to = world.getBlockAt(2, 64, 0);
        // The event fires while the destination is still air; the following setType is what the
        // server does next.
        server.getPluginManager().callEvent(new BlockFromToEvent(world.getBlockAt(1, 64, 0), to));
        to.setType(Material.WATER);
        server.tick(2);

        final List<String> atDestination = new ArrayList<>();
        for (final Map<String, Object> frame : EventFrames.read(stop(recorder).get("events.bin"))) {
            for (final Map<String, Object> change : (List<Map<String, Object>>) frame.getOrDefault("b", List.of())) {
                if ("2,64,0".equals(change.get("x") + "," + change.get("y") + "," + change.get("z"))) {
                    atDestination.add((String) change.get("mk"));
                }
            }
        }
        // Both entries read water: the listener without a scheduler records water at the event,
        // the scheduled one re-reads the block after it became water.
        assertEquals(List.of("minecraft:water", "minecraft:water"), atDestination,
                "the listener without a scheduler at the event, then the scheduled one's re-read");
    }

    @Test
    void aConfiguredArenasBaselineHoldsItsLoadedChunksAndNoOthers(@TempDir final Path dir) throws Exception {
        boot(dir);
        // x 1050 lies in chunk 65 inside the arena; the block at 0,0 loads chunk 0, which lies
        // outside it.
        world.getBlockAt(1050, 63, 5).setType(Material.STONE);
        world.getBlockAt(0, 63, 0).setType(Material.STONE);
        // arena.min (1000, -64, 0) to arena.max (1100, 320, 15): chunks 62..68 by 0.
        final Map<String, byte[]> archive = stop(record(ArenaConfig.bounded("world", 1000, -64, 0, 1100, 320, 15)));

        // Only chunk 65 is loaded inside chunks 62 to 68, so the grid starts at 65, 0, is 1 by 1
        // and present.
        assertEquals(List.of(65, 0, 1, 1, 1), baselineGrid(archive.get("snapshots/baseline.srf")));
    }

    /**
     * setupNetworkIntegration on the state connectCloud leaves past the licence check (the server
     * registered, unclaimed) and enableRecorder's developer API; the server ran before recording.
     */
    @Test
    void aMatchScopeWithAnExternalSubjectEndsAcceptedAndReachesTheCloudAndCatalog(@TempDir final Path dir)
            throws Throwable {
        boot(dir);
        // Forty ticks pass before recording starts, so the server has run before the session
        // opens.
        server.tick(40);
        final ModernRecorderRuntime runtime = new ModernRecorderRuntime(plugin);
        final Class<ModernRecorderRuntime> rt = ModernRecorderRuntime.class;
        // A private lookup lets the test set the runtime's fields and call its private methods
        // without running its enable path.
        final MethodHandles.Lookup inside = MethodHandles.privateLookupIn(rt, MethodHandles.lookup());
        try (StandInCloud cloud = StandInCloud.start(dir.resolve("cloud"))) {
            final ReplayUploadConfig settings = new ReplayUploadConfig(cloud.baseUri(), "tenant-1", "default",
                    "secret".getBytes(StandardCharsets.UTF_8), "rcs2_fingerprint", server.getMotd(), "paper", "1.21.4",
                    "standard", ReplayUploadConfig.MIN_PART_BYTES, 5, Duration.ofSeconds(15),
                    ReplayUploadConfig.DEFAULT_COMPLETE_REQUEST_TIMEOUT, 16, 0L, false, "test", () -> 0);
            final ReplayCloudClient client = new ReplayCloudClient(settings, ConfigCredentialStore.loadOrCreate(dir));
            final ReplayCloudUploader uploader = new ReplayCloudUploader(client, settings, server.getMotd(),
                    m -> { }, m -> { });
            // Registering returns the server id; false leaves the uploader's identity unclaimed.
            final String serverId = client.registerServer().getServerId();
            uploader.applyServerIdentity(serverId, false);
            // The API reads the session and current tick through the runtime's private methods,
            // bound to this instance.
            final StandardReplayCoreApi api = StandardReplayCoreApi.builder().timeline(bookmark -> false)
                    .currentSession(MethodHandleProxies.asInterfaceInstance(Supplier.class, inside.findVirtual(rt,
                            "recordingSessionSnapshot", MethodType.methodType(uk.co.pridenia.replaycore.api.plugin.RecordingSession.class)).bindTo(runtime)))
                    .currentTick(MethodHandleProxies.asInterfaceInstance(LongSupplier.class, inside.findVirtual(rt,
                            "currentTickOrZero", MethodType.methodType(long.class)).bindTo(runtime)))
                    .build();
            // These setters leave the runtime in the state connectCloud and enableRecorder would;
            // clipJobQueue receives the started coordinator.
            inside.findSetter(rt, "activeCloudSettings", ReplayUploadConfig.class).invoke(runtime, settings);
            inside.findSetter(rt, "cloudUploader", ReplayCloudUploader.class).invoke(runtime, uploader);
            inside.findSetter(rt, "cacheLabel", String.class).invoke(runtime, "rcs2_fingerprint");
            inside.findSetter(rt, "clipJobQueue", RotatingCaptureCoordinator.class)
                    .invoke(runtime, record(ArenaConfig.activeChunksRegion("world", -64, 320)));
            inside.findSetter(rt, "api", StandardReplayCoreApi.class).invoke(runtime, api);
            // setupNetworkIntegration registers the match and external-subject services fetched
            // below.
            inside.findVirtual(rt, "setupNetworkIntegration", MethodType.methodType(void.class)).invoke(runtime);
            final ReplayCoreMatchApi matches =
                    server.getServicesManager().getRegistration(ReplayCoreMatchApi.class).getProvider();
            final ReplayCoreExternalSubjectApi subjects =
                    server.getServicesManager().getRegistration(ReplayCoreExternalSubjectApi.class).getProvider();
            final UUID alex = UUID.randomUUID();

            final ReplayScope scope = subjects.openScope("duels", "match-7",
                    new ReplayScopeOptions("ranked", "duels", "post-match", List.of("world"), Map.of()));
            // join makes Alex a participant before the external subject is registered.
            matches.updateScope(scope.scopeId(), new ScopeUpdate(List.of(new ReplayParticipant(alex, "Alex", null,
                    ParticipantRole.PARTICIPANT, null, null, null)), null, null, null)).toCompletableFuture().join();
            final SubjectTransform at = new SubjectTransform(world.getUID(), 0.5, 64, 0.5, 0f, 0f, 0f, 0f, 0, 0, 0,
                    true, SubjectPose.STANDING);
            final ExternalSubjectHandle npc = subjects.registerExternalSubject(scope, new ExternalSubjectDescriptor(
                    UUID.randomUUID(), SubjectType.PLAYER_SHAPED, "Guide", null, at, null, null));
            // The frame is stamped with the recorder's current tick and must be accepted.
            assertEquals(ExternalSubjectPublishResult.ACCEPTED, subjects.publishExternalSubjectFrame(npc,
                    ExternalSubjectFrame.builder(api.recordingControl().currentTick().getAsLong(), at).build()));
            // Ending the scope is awaited before asking for its terminal state.
            subjects.endScope(scope, EndScopeRequest.builder("end-match-7").build()).toCompletableFuture().join();

            // The scope must reach READY within 10 seconds.
            assertEquals(ReplayState.READY, subjects.awaitTerminalState("duels", "match-7", Duration.ofSeconds(10))
                    .toCompletableFuture().join().state());
            // The cloud must have received a replay-collections request carrying this server's id.
            assertTrue(cloud.requests().stream().anyMatch(r -> r.path.equals("/v1/recorder/replay-collections")
                    && r.bodyText().contains("\"server_id\":\"" + serverId + "\"")));
            // The catalog then lists exactly one replay for Alex as participant.
            assertEquals(1, server.getServicesManager().getRegistration(ReplayCatalogApi.class).getProvider()
                    .listForPlayer(alex, new ReplayCatalogQuery(null, null, null, null, null, null, null, null))
                    .toCompletableFuture().join().entries().size());
        }
    }

    @Test
    void aBookmarkOverEightKibIsRecordedAndTheNextBookmarkToo(@TempDir final Path dir) throws Exception {
        boot(dir);
        final RotatingCaptureCoordinator recorder = record(ArenaConfig.activeChunksRegion("world", -64, 320));
        server.getPluginManager().callEvent(new PlayerJoinEvent(server.addPlayer("Alex")));
        // 9,000 characters exceed 8 KiB (8,192 bytes), the size the test is named for.
        final String note = "x".repeat(9_000);
        assertTrue(recorder.emitBookmark(new IntegrationBookmark("test", "round_note",
                IntegrationBookmark.Severity.INFO, null, null, null, note, null)));
        server.tick(2);
        assertTrue(recorder.emitBookmark(new IntegrationBookmark("test", "round_end",
                IntegrationBookmark.Severity.INFO, null, null, null, "done", null)));
        server.tick(2);

        final List<String> bookmarks = new ArrayList<>();
        for (final Map<String, Object> frame : EventFrames.read(stop(recorder).get("events.bin"))) {
            if (Long.valueOf(63L).equals(frame.get("k"))) {
                final String d = String.valueOf(frame.get("d"));
                // Kind 63 frames are bookmarks, matched by the large note or the "done" text.
                bookmarks.add(d.contains(note) ? "round_note" : d.contains("\"done\"") ? "round_end" : d);
            }
        }
        // Both bookmarks appear, in emission order, so the oversized one did not block the next.
        assertEquals(List.of("round_note", "round_end"), bookmarks);
    }

    @Test
    void aSegmentReachingTheSizeLimitRotatesLongBeforeTheDurationLimit(@TempDir final Path dir) throws Exception {
        boot(dir);
        // One day or 1 MiB, whichever comes first.
        final RotatingCaptureCoordinator recorder = record(ArenaConfig.activeChunksRegion("world", -64, 320),
                RotationConfig.parse(true, "threshold", 1_440, 1, null));
        server.getPluginManager().callEvent(new PlayerJoinEvent(server.addPlayer("Alex")));
        final UUID first = recorder.getStartedRecording().getSessionId();
        // Forty 50,000-character notes, one per tick, add about 2 MB in 40 ticks, far over 1 MiB
        // and far short of a day.
        for (int i = 0; i < 40; i++) {
            recorder.emitBookmark(new IntegrationBookmark("test", "round_note",
                    IntegrationBookmark.Severity.INFO, null, null, null, "x".repeat(50_000), null));
            server.tick(1);
        }

        // A rotated segment is finalised inline, so its archive under the first session id must
        // already exist.
        assertTrue(Files.exists(plugin.getDataFolder().toPath().resolve("recordings/" + first + ".replaycore")),
                "2 MB in 2 s rotates the 1 MiB segment into its archive");
    }
}
