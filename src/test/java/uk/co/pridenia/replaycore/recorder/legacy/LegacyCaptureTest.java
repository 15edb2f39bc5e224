/*
 * Drives the legacy recorder end to end in-process. boot brings up a pre-1.13 StandInServer with
 * the plugin enabled and its shipped config saved. record builds the WAL, arena, first session,
 * scope recorder, listeners and a per-tick capture task, and stop finishes the session into a zip
 * archive and returns its entries by name. Tests fire Bukkit events and advance ticks between
 * record and stop, then decode events.bin with EventFrames to check the header, tick, block and
 * chat frames. The wal field is shared with the @AfterEach hook, so any WAL a test opens gets shut
 * down.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInBlock;
import standin.StandInPlayer;
import standin.StandInServer;
import standin.StandInWorld;
import uk.co.pridenia.replaycore.recorder.EventFrames;
import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.internal.legacy.ArenaConfigFactory;
import uk.co.pridenia.replaycore.internal.legacy.CaptureControls;
import uk.co.pridenia.replaycore.internal.legacy.CombatFidelityConfig;
import uk.co.pridenia.replaycore.internal.legacy.IntGenerationSet;
import uk.co.pridenia.replaycore.internal.legacy.RecordOnlyGate;
import uk.co.pridenia.replaycore.internal.legacy.ReplayHeader;
import uk.co.pridenia.replaycore.internal.legacy.ReplayHeaderSource;
import uk.co.pridenia.replaycore.internal.legacy.RotationConfig;
import uk.co.pridenia.replaycore.internal.legacy.TriggerWindow;
import uk.co.pridenia.replaycore.internal.legacy.UploadSpool;
import uk.co.pridenia.replaycore.internal.legacy.WriteAheadLog;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;
import uk.co.pridenia.replaycore.internal.modern.StaffRegistry;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;

/**
 * The legacy recorder's job on the stand-in server: the parts LegacyRecorderRuntime builds after
 * its licence check (initWal, buildArena, createSession, configureScopes, the capture listeners and
 * the tick task's capture path, shipped config), wired with the same constructors, record a player
 * joining, moving, chatting and changing blocks into a {@code .replaycore} archive, finished as
 * teardownRecorder and startFinalise do with no cloud uploader.
 */
class LegacyCaptureTest {

    private StandInServer server;
    private StandInWorld world;
    private JavaPlugin plugin;
    private WriteAheadLog wal;

    @AfterEach
    void stopServer() {
        // The WAL is shut down before the server, with up to 5 000 ms allowed.
        if (wal != null) {
            wal.shutdown(5_000L, null);
        }
        server.shutdown();
    }

    /**
     * Leaves the server, its world and an enabled plugin with the shipped config in place; every
     * test calls it first.
     */
    private void boot(final Path dir) throws Exception {
        // A pre-1.13 server's world: the legacy lane runs only there.
        server = StandInServer.boot(dir.toFile(), true);
        world = (StandInWorld) server.getWorld("world");
        // JavaPlugin is abstract, hence the empty anonymous subclass; init then gives it the
        // server, the bundled plugin.yml, a data folder under the temp dir and the server's
        // logger.
        plugin = new JavaPlugin() { };
        try (Reader yml = new InputStreamReader(getClass().getResourceAsStream("/plugin.yml"), StandardCharsets.UTF_8)) {
            plugin.init(server, new PluginDescriptionFile(yml), dir.resolve("plugins/ReplayCore").toFile(),
                    getClass().getClassLoader(), server.logger());
        }
        plugin.setEnabled(true);
        // Writes the shipped config.yml into the data folder, so every getConfig lookup below
        // reads the shipped values and not only the fallbacks passed in code.
        plugin.saveDefaultConfig();
    }

    /** createSession(false): the header, the WAL, the collectors and the inline terrain baseline. */
    private RecordingSession createSession(final Arena arena) throws IOException {
        final FileConfiguration config = plugin.getConfig();
        final Logger log = plugin.getLogger();
        // The server UUID comes from readServerUuid over the environment and config lookups. The
        // game mode falls back to legacy-pvp, the value the first test's header-frame check
        // expects. withIndex stamps the protocol version derived from the Bukkit version string.
        final ReplayHeader header = new ReplayHeader(UUID.randomUUID(),
                CloudConfigs.readServerUuid(System::getenv, config::getString), server.getServerName(),
                config.getString("arena.game-mode", "legacy-pvp"), arena.getWorldName(), System.currentTimeMillis(),
                plugin.getDescription().getVersion(), null)
                .withIndex(LegacyRecorderRuntime.protocolVersion(server.getBukkitVersion()));
        final RecordingSession session = new RecordingSession();
        session.setWal(wal);
        // The tick gate is built from the default combat-fidelity settings, with CaptureControls
        // resolving combat HD from those defaults' enabled flag.
        session.setTickGate(CombatFidelityConfig.defaults().createDetector(
                new CaptureControls().resolveCombatHd(CombatFidelityConfig.defaults().isEnabled())));
        // One byte budget, 96 MB unless configured, goes to both the chunk snapshotter and the
        // extra-world filter.
        final int budgetMb = config.getInt("arena.capture-byte-budget-mb", 96);
        final ChunkSnapshotCollector snapshotter = new ChunkSnapshotCollector(arena, log, budgetMb);
        session.setListener(snapshotter);
        session.setFilter(new ExtraWorldCapture(arena, log, budgetMb));
        // Terrain is captured now, before any event, and marked seen in the snapshotter; the
        // header source then carries it as the inline baseline written with the header.
        final List terrain = ChunkCapture.captureArena(world, arena, log);
        snapshotter.markSeen(terrain);
        session.writeData(new ReplayHeaderSource(header, arena, terrain));
        return session;
    }

    /** Wires the recorder over the default arena and starts its tick task; returns the scope recorder. */
    private ScopeRecorder record() throws IOException {
        return record(plugin);
    }

    /** As {@link #record()}, with the block listener built on the given plugin handle (null: none). */
    private ScopeRecorder record(final Plugin blockListenerPlugin) throws IOException {
        final FileConfiguration config = plugin.getConfig();
        final Logger log = plugin.getLogger();
        final Path data = plugin.getDataFolder().toPath();
        // initWal
        final UploadSpool spool = new UploadSpool(data.resolve("recordings"), log::warning);
        // The log lives under wal/ in the data folder, recovered data goes to wal/recovered, and
        // the crash handler and spool share recordings/, where stop also writes the archive.
        wal = WriteAheadLog.open(data.resolve("wal"), new CrashRecoveryListener(log, data.resolve("wal/recovered")),
                new CrashRecoveryHandler(data.resolve("recordings"), spool, log), 10_000L);
        // buildArena with no arena.* keys: player-centric, the unbounded region of the first world.
        final Arena arena = ArenaConfigFactory.unboundedRegion(server.getWorlds().get(0).getName(), 0, 256);
        // Read once and passed to both the combat listener and the player snapshotter, so both
        // apply the same vanished-player rule; exclude is the fallback.
        final boolean vanishedExcluded = RecordingRules.isExcludedMode(
                config.getString("recording.vanished-players", "exclude"));
        // Built from record-only-when-players-online, true unless configured; the tick task asks
        // it on each tick, passing the current online count.
        final RecordOnlyGate recordOnly = RecordOnlyGate.fromFlag(
                config.getBoolean("recording.record-only-when-players-online", true));
        // These caches are shared between the snapshotters and the tick task, which ages each of
        // them at the end of every tick.
        final PlayerCooldowns cooldowns = new PlayerCooldowns();
        final UuidTickCache uuidTicks = new UuidTickCache();
        final IntGenerationSet hitEntities = new IntGenerationSet();
        final PlayerExemptions exemptions = new PlayerExemptions();

        // The first session is created eagerly and wrapped as the sink the listeners write to; the
        // scope recorder is handed that same session.
        final RecordSinkAdapter sink = new RecordSinkAdapter(createSession(arena));
        // configureScopes; a short recording never rotates.
        final ScopeRecorder scope = new ScopeRecorder(sink, sink.getSession(), () -> createSession(arena),
                (outgoing, activate) -> {
                    // Any rotation request fails the test, since these recordings last only a few
                    // ticks.
                    throw new AssertionError("rotated");
                },
                RotationConfig.fromSettings(config.getBoolean("recording.rotation.enabled", true),
                        config.getString("recording.rotation.mode", "threshold"),
                        config.getInt("recording.rotation.max-duration-minutes", 30),
                        config.getInt("recording.rotation.max-size-mb", 200), log::warning),
                log::info, log::warning);

        // The listeners registerListeners and registerExemptListener add that handle these events.
        server.getPluginManager().registerEvents(new LegacyBlockChangeListener(sink, arena, blockListenerPlugin), plugin);
        // Chat redaction comes from redactChatFlag over the config; the first test expects
        // redacted=true with the shipped settings.
        server.getPluginManager().registerEvents(new LegacyCombatListener(sink, arena, vanishedExcluded, exemptions,
                LegacyRecorderRuntime.redactChatFlag(config)), plugin);
        server.getPluginManager().registerEvents(new LegacyExemptPlayerListener(exemptions, new StaffRegistry()),
                plugin);

        // TickTask's gate and capture path.
        final PlayerSnapshotter players = new PlayerSnapshotter(null, arena, vanishedExcluded, cooldowns, exemptions,
                uuidTicks, hitEntities, new ClientSettingsStore(), new SubjectPrivacyRegistry());
        // Shares hitEntities with the player snapshotter; the tick task clears that set lazily
        // after each capture.
        final EntityRecorder entities = new EntityRecorder(null, arena, hitEntities, new NearbyEntityTracker());
        final CaptureControls controls = new CaptureControls();
        final TriggerWindow gate = TriggerWindow.createDisabled();
        // A one-element array so the lambda can count; since it is incremented before the gate,
        // the first run sees tick 1.
        final long[] tick = {0L};
        // Runs every tick after a one-tick delay, so each server.tick(n) call runs it n times.
        server.getScheduler().runTaskTimer(plugin, () -> {
            tick[0]++;
            // A tick is captured only when capturing is on, the online-count gate lets it through
            // and the trigger window accepts it; the tests expect the disabled window to accept
            // every tick.
            if (controls.isCapturing() && !recordOnly.shouldSkip(server.getOnlinePlayers().size())
                    && gate.isWithinWindow(tick[0])) {
                // The world-state event is captured before the tick's player and entity state.
                scope.captureEvent(WorldStateSampler.sample(server.getWorld(arena.getWorldName())));
                scope.captureState(players.snapshotOnlinePlayers(), entities.capture());
            }
            // The caches age on every tick, whether or not it was captured.
            cooldowns.tickCooldowns();
            uuidTicks.tick();
            hitEntities.clearLazily();
        }, 1L, 1L);
        return scope;
    }

    /** teardownRecorder's end of the running session and startFinalise with no uploader; the archive's entries. */
    private Map<String, byte[]> stop(final ScopeRecorder scope) throws IOException {
        final RecordingSession active = scope.getSession();
        assertTrue(active.isRunning());
        scope.resume();
        final UUID id = active.getSessionId();
        // The archive goes to recordings/<session id>.replaycore under the data folder; the
        // directory is created first in case it does not exist yet.
        final File archive = new File(new File(plugin.getDataFolder(), "recordings"), id + ".replaycore");
        Files.createDirectories(archive.getParentFile().toPath());
        // writeFile streams the session into the archive and must report success.
        assertTrue(StreamFiles.writeFile(archive, active::writeTo));
        // The session's WAL is then discarded and retained for recovery, in that order.
        wal.discard(id);
        wal.retainForRecovery(id);
        // Entries are read back into a LinkedHashMap in archive order, so the tests can check the
        // exact entry sequence.
        final Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive.toPath()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }

    @Test
    @SuppressWarnings("unchecked")
    void aPlayerJoiningMovingChattingAndBuildingIsRecordedIntoAnArchive(@TempDir final Path dir) throws Exception {
        boot(dir);
        // A stone row at y 63 from x -1 to 4 spans chunk x -1 (block -1) and chunk x 0 (blocks 0
        // to 4), the two chunks the baseline check expects.
        for (int x = -1; x <= 4; x++) {
            world.getBlockAt(x, 63, 0).setType(Material.STONE);
        }
        // Recording starts before the player joins, so the join itself reaches the listeners.
        final ScopeRecorder scope = record();
        final UUID id = scope.getSession().getSessionId();

        final StandInPlayer alex = server.addPlayer("Alex");
        server.getPluginManager().callEvent(new PlayerJoinEvent(alex));
        // Two ticks before anything moves; the assertions expect frames at t 0 and 1 with x 0.5.
        server.tick(2);
        // A teleport to x 3.5; the chat and block events that follow are handled before the next
        // tick, so they land at t 2 together with the move.
        alex.teleport(new Location(world, 3.5, 64.0, 0.5, 90f, 0f));
        server.getPluginManager().callEvent(new AsyncPlayerChatEvent(alex, "gg",
                new HashSet<>(server.getOnlinePlayers())));
        final StandInBlock broken = world.getBlockAt(-1, 63, 0);
        // The break event fires while the block is still stone and only then does it turn to air,
        // the order a server uses; the recorded change still reads legacy id 0 with the breaker.
        server.getPluginManager().callEvent(new BlockBreakEvent(broken, alex));
        broken.setType(Material.AIR);
        final StandInBlock placed = world.getBlockAt(2, 64, 0);
        // For a place the order is reversed: the cobblestone is set before BlockPlaceEvent fires,
        // since a server places the block first.
        placed.setType(Material.COBBLESTONE);
        server.getPluginManager().callEvent(new BlockPlaceEvent(placed, alex));
        server.tick(2);
        // Two more ticks give frames at t 2 and 3 before the archive is finished.
        final Map<String, byte[]> archive = stop(scope);

        // The exact entries, in the order they were written to the archive.
        assertEquals(List.of("digest-manifest.json", "signature.sig", "bookmarks.json", "chat.bin", "events.bin",
                "events.idx", "flags.json", "manifest.json", "metadata.json", "snapshots/baseline.srf"),
                new ArrayList<>(archive.keySet()));
        // Skips the first 3 bytes and reads the next 9: four big-endian shorts and one unsigned
        // byte, all compared as ints.
        final ByteBuffer baseline = ByteBuffer.wrap(archive.get("snapshots/baseline.srf"), 3, 9);
        assertEquals(List.of(-1, 0, 2, 1, 0b11), List.of((int) baseline.getShort(), (int) baseline.getShort(),
                (int) baseline.getShort(), (int) baseline.getShort(), baseline.get() & 0xFF),
                "the baseline holds the two chunks with blocks");
        // Frame 0 is the header: kind 0 with the server name, game mode, map and recording id.
        final List<Map<String, Object>> frames = EventFrames.read(archive.get("events.bin"));
        assertEquals(List.of(0L, StandInServer.SERVER_NAME, "legacy-pvp", "world", id.toString()),
                List.of(frames.get(0).get("k"), frames.get(0).get("sn"), frames.get(0).get("gm"),
                        frames.get(0).get("mn"), frames.get(0).get("ri")));

        final Map<Long, Double> xByTick = new LinkedHashMap<>();
        final List<String> blocks = new ArrayList<>();
        Map<String, Object> chat = null;
        // With the header skipped, each remaining frame is either chat (kind 16) or a frame
        // carrying the player list.
        for (final Map<String, Object> frame : frames.subList(1, frames.size())) {
            if (Long.valueOf(16L).equals(frame.get("k"))) {
                chat = frame;
                continue;
            }
            // Each non-chat frame lists the one player first, with their UUID and name.
            final List<Map<String, Object>> players = (List<Map<String, Object>>) frame.get("p");
            assertEquals(List.of(alex.getUniqueId().toString(), "Alex"),
                    List.of(players.get(0).get("id"), players.get(0).get("nm")));
            // Only kind-1 tick frames feed the x-by-tick map and the block list; a frame with no b
            // key adds no changes.
            if (Long.valueOf(1L).equals(frame.get("k"))) {
                xByTick.put((Long) frame.get("t"), (Double) players.get(0).get("x"));
                for (final Map<String, Object> change : (List<Map<String, Object>>) frame.getOrDefault("b", List.of())) {
                    // Each change is written as x,y,z=legacy id:data, with the breaker added when
                    // br is present, for example -1,63,0=0:0 by the player's UUID.
                    blocks.add(change.get("x") + "," + change.get("y") + "," + change.get("z") + "=" + change.get("li")
                            + ":" + change.get("ld") + (change.containsKey("br") ? " by " + change.get("br") : ""));
                }
            }
        }
        assertEquals(Map.of(0L, 0.5, 1L, 0.5, 2L, 3.5, 3L, 3.5), xByTick, "one tick frame per tick, the move from tick 2");
        assertEquals(List.of("-1,63,0=0:0 by " + alex.getUniqueId(), "2,64,0=4:0"), blocks,
                "the break with its breaker, then the placed cobblestone by legacy id");
        // The chat frame holds only the sender's entity id and a description with recipients=1
        // (the one online player) and redacted=true; the text gg does not appear.
        assertEquals(Map.of("t", 2L, "k", 16L, "e", (long) alex.getEntityId(),
                "d", "player=" + alex.getUniqueId() + ";recipients=1;redacted=true;"), chat,
                "chat is recorded redacted by default");
    }

    @Test
    @SuppressWarnings("unchecked")
    void waterFlowingInTheArenaIsRecordedThoughMoreFlowsAboveIt(@TempDir final Path dir) throws Exception {
        boot(dir);
        final ScopeRecorder scope = record();
        server.getPluginManager().callEvent(new PlayerJoinEvent(server.addPlayer("Alex")));
        server.tick(1);
        // Many flows at y 300, above the arena, fire first; the single flow inside the arena must
        // still be recorded.
        for (int x = 0; x < 2100; x++) {
            server.getPluginManager().callEvent(new BlockFromToEvent(world.getBlockAt(x, 300, 0),
                    world.getBlockAt(x, 300, 1)));
        }
        // Here the target already holds water when the event fires.
        final StandInBlock water = world.getBlockAt(5, 64, 5);
        water.setType(Material.STATIONARY_WATER);
        server.getPluginManager().callEvent(new BlockFromToEvent(world.getBlockAt(5, 64, 4), water));
        server.tick(2);
        final List<String> cells = new ArrayList<>();
        for (final Map<String, Object> frame : EventFrames.read(stop(scope).get("events.bin"))) {
            for (final Map<String, Object> change : (List<Map<String, Object>>) frame.getOrDefault("b", List.of())) {
                cells.add(change.get("x") + "," + change.get("y") + "," + change.get("z"));
            }
        }
        // Only the presence of 5,64,5 is checked; on failure the message prints every recorded
        // cell.
        assertTrue(cells.contains("5,64,5"), cells::toString);
    }

    @Test
    @SuppressWarnings("unchecked")
    void waterFlowingIntoAnAirCellIsRecordedAsWaterWithoutAPluginHandle(@TempDir final Path dir) throws Exception {
        boot(dir);
        // The block listener is built with no plugin handle.
        final ScopeRecorder scope = record(null);
        server.getPluginManager().callEvent(new PlayerJoinEvent(server.addPlayer("Alex")));
        server.tick(1);
        final StandInBlock source = world.getBlockAt(5, 64, 4);
        // The source becomes water while the target at 5,64,5 stays air.
        source.setType(Material.STATIONARY_WATER);
        // The flow is applied after the event, so the target is still air while it is handled.
        server.getPluginManager().callEvent(new BlockFromToEvent(source, world.getBlockAt(5, 64, 5)));
        server.tick(2);
        final List<String> blocks = new ArrayList<>();
        for (final Map<String, Object> frame : EventFrames.read(stop(scope).get("events.bin"))) {
            for (final Map<String, Object> change : (List<Map<String, Object>>) frame.getOrDefault("b", List.of())) {
                blocks.add(change.get("x") + "," + change.get("y") + "," + change.get("z") + "=" + change.get("li")
                        + ":" + change.get("ld"));
            }
        }
        // Exactly one change is expected: the target recorded as legacy id 9, the source's
        // stationary water, not the air it still held.
        assertEquals(List.of("5,64,5=9:0"), blocks, "the target is recorded as the water flowing into it");
    }

    @Test
    void drawingABowInTheAirIsTrackedAsAnItemUse(@TempDir final Path dir) throws Exception {
        boot(dir);
        // No recorder here, only the item-use listener and the cache it counts in.
        final UuidTickCache uses = new UuidTickCache();
        server.getPluginManager().registerEvents(new LegacyItemUseListener(uses), plugin);
        final StandInPlayer alex = server.addPlayer("Alex");
        alex.getInventory().setItem(0, new ItemStack(Material.BOW));
        alex.getInventory().setItem(1, new ItemStack(Material.ARROW));
        // A right-click on air with the bow in hand and arrows in the inventory, with no block or
        // face.
        server.getPluginManager().callEvent(new PlayerInteractEvent(alex, Action.RIGHT_CLICK_AIR,
                alex.getItemInHand(), null, null));
        // The cache must hold exactly one use for the player.
        assertEquals(1, uses.getValue(alex.getUniqueId()), "the bow draw in the air is tracked");
    }
}
