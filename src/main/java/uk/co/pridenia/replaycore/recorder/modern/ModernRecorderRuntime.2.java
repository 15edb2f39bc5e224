package uk.co.pridenia.replaycore.recorder.modern;

import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.api.plugin.RecordingSession;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreProvider;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreTimelineApi;
import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.CaptureConfigRefresher;
import uk.co.pridenia.replaycore.internal.modern.CaptureGate;
import uk.co.pridenia.replaycore.internal.modern.CaptureStrategy;
import uk.co.pridenia.replaycore.internal.modern.CatalogClient;
import uk.co.pridenia.replaycore.internal.modern.CombatFidelityConfig;
import uk.co.pridenia.replaycore.internal.modern.RecordingSession2;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.internal.modern.EntityStore;
import uk.co.pridenia.replaycore.internal.modern.GenerationIntSet;
import uk.co.pridenia.replaycore.internal.modern.IndexCallback;
import uk.co.pridenia.replaycore.internal.modern.ManagedConfigCoordinator;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;
import uk.co.pridenia.replaycore.internal.modern.PlayersOnlyGate;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudClient;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudUploader;
import uk.co.pridenia.replaycore.internal.modern.ReplayHeader;
import uk.co.pridenia.replaycore.internal.modern.ReplayStateCache;
import uk.co.pridenia.replaycore.internal.modern.RotationConfig;
import uk.co.pridenia.replaycore.internal.modern.SessionRunner;
import uk.co.pridenia.replaycore.internal.modern.StaffRegistry;
import uk.co.pridenia.replaycore.internal.modern.TaskHandle;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.TaskSchedulerFactory;
import uk.co.pridenia.replaycore.internal.modern.TickGate;
import uk.co.pridenia.replaycore.internal.modern.TriggerTracker;
import uk.co.pridenia.replaycore.internal.modern.UpdateNotifier;
import uk.co.pridenia.replaycore.internal.modern.UploadSpool;
import uk.co.pridenia.replaycore.internal.modern.WriteAheadLog;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipJobQueue;
import uk.co.pridenia.replaycore.recorder.core.clip.StandardReplayCoreApi;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamBukkitListener;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamPoller;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamRecorder;
import uk.co.pridenia.replaycore.recorder.modern.integrations.KillReplayApi;
import uk.co.pridenia.replaycore.recorder.modern.integrations.KillReplayRegistry;
import uk.co.pridenia.replaycore.recorder.modern.integrations.ReplayCoreIntegrationManager;
import uk.co.pridenia.replaycore.recorder.modern.replays.ModernReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {

    private static final int EVENT_QUEUE_CAPACITY = 256;

    private static final int WRITE_QUEUE_CAPACITY = 256;

    private final JavaPlugin plugin;
    private volatile boolean active;
    private volatile Map<String, Object> configSnapshot = Collections.emptyMap();
    private WriteAheadLog writeAheadLog;
    private UploadSpool localArchiveWriter;
    private SessionRecorder recorder;
    private List<IndexCallback> captureTasks;
    private ModernBlockChangeListener blockChangeListener;

    private final DeathTracker deathTracker = new DeathTracker();
    private ReplayCloudUploader cloudUploader;
    private ReplayCloudClient cloudClient;
    private volatile ManagedConfigCoordinator managedConfig;
    private volatile boolean cloudActive;
    private String pluginVersion;
    private UpdateNotifier updateChecker;
    private volatile boolean authorityClaimed;
    private ConfigCredentialStore credentialStore;
    private CaptureConfigRefresher arenaTracker;
    private RotationConfig rotationConfig = RotationConfig.defaults();
    private final CaptureGate captureGate = new CaptureGate();
    private final PlayerExemptions playerExemptions = new PlayerExemptions();
    private final TriggerTracker triggerTracker = new TriggerTracker();
    private ExemptPlayerListener exemptPlayerListener;
    private final SubjectPrivacyRegistry subjectPrivacy = new SubjectPrivacyRegistry();
    private final KillReplayRegistry killReplayRegistry = new KillReplayRegistry();
    private StaffRegistry staffRegistry;
    /**
     * Swappable at runtime. Each tick reads it once via get(), so a replacement takes effect on
     * the next tick.
     */
    private final AtomicReference<TickGate> tickGate = new AtomicReference<>(TickGate.unconditional());
    private ReplayCoreIntegrationManager integrationManager;
    private DeathCamPoller deathCamController;
    private final ReplayStateCache replayStateCache = new ReplayStateCache();
    private DeathCamBukkitListener deathCamListener;
    private DeathCamRecorder deathCamRecorder;
    private volatile Arena activeSession;
    /**
     * Replaced during enableRecorder with either a world hash or a sanitised world name.
     */
    private String baselineKey = "0";
    private TaskScheduler scheduler;
    private TaskHandle periodicTask;
    /**
     * Written only by the periodic task, which is a single writer. The non-atomic ++ depends on
     * that.
     */
    private volatile long tickCount;
    /**
     * -1 means no capture tick has run yet.
     */
    private volatile int lastOnlinePlayers = -1;
    private FoliaCaptureLifecycle foliaLifecycle;
    private BaselineCapture baselineCapture;
    private ModernReplaysGuiHandler replaysGui;
    private ClipCommandCore clipCommand;
    private ClipJobQueue clipJobs;
    private ClipCooldowns clipCooldowns;
    private CatalogClient catalogClient;
    private EntityStore entityStore;
    private final ThreadLocal<Boolean> onCaptureThread = new ThreadLocal<>();
    private volatile CaptureStrategy captureStrategy = CaptureStrategy.PLAYER_CENTRIC;
    private StandardReplayCoreApi api;
    private volatile Instant startedAt;
    private boolean foliaServer;

    private CombatFidelityConfig captureConfig = CombatFidelityConfig.defaults();
    private ModernEventSink activeCapture;

    /**
     * Adapts rotation to finaliseSession, always passing false for its second argument. The
     * boolean result is returned unchanged.
     */
    private final class RotationFinaliser implements SessionRunner {
        @Override
        public boolean submit(RecordingSession2 session, Runnable uploadFn) {
            return finaliseSession(session, false, uploadFn);
        }
    }

    private boolean enableRecorder() {
        saveDefaultConfig();
        try {
            // The authority marker must be readable. An IOException disables recording before the
            // scheduler or anything else is created.
            authorityClaimed = getDataStore().markerPresent();
        } catch (IOException ex) {
            getJavaLogger().log(java.util.logging.Level.SEVERE,
                    "ReplayCore could not verify the Dashboard configuration authority marker. "
                            + "Recording is DISABLED. [RC-CONFIG-AUTHORITY]",
                    ex);
            return false;
        }
        scheduler = TaskSchedulerFactory.create(getServer());
        foliaServer = scheduler.isRegionized();
        // Settings are prepared for import only while no authority marker is present.
        if (!authorityClaimed) {
            prepareSettingsImport();
        }
        if (foliaServer) {
            getSlf4jLogger().info(
                    "ReplayCore: Folia detected; using region-safe capture (GlobalRegionScheduler drain loop, "
                            + "per-entity samplers, concurrent fan-in buffers).");
        }
        // A false from connectCloud aborts enabling. Nothing after this point has been initialised
        // yet.
        if (!connectCloud()) {
            return false;
        }

        initWal();
        initFinalisationPools();
        registerReplayCommands();
        registerAdminCommand();

        initialiseStorage();

        checkForUpdates();

        Arena arena = resolveArenaRegion();
        activeSession = arena;

        captureStrategy = resolveCaptureStrategy();
        getSlf4jLogger().debug("ReplayCore capture strategy resolved to {}.", captureStrategy);

        captureConfig = buildCombatFidelityConfig();
        if (captureConfig.isEnabled()) {
            getSlf4jLogger().debug("ReplayCore combat-HD capture tier enabled ({}).", captureConfig);
        }

        World world = getServer().getWorld(arena.worldName());
        // A missing world does not stop the session. The key falls back to the sanitised world
        // name instead of a world hash.
        if (world == null) {
            getSlf4jLogger().warn("World '{}' not found at session start; baseline snapshots will be empty.", arena.worldName());
            baselineKey = sanitiseWorldName(arena.worldName());
        } else {
            baselineKey = resolveWorldHash(world);
        }

        ReplayHeader header = null;
        SessionRecorder.Segment parts;
        try {
            // Folia only opens a segment and header here; the arena baseline is filled in later by
            // captureArenaChunks. Elsewhere the baseline is captured synchronously, with false
            // here and true when the rotation supplier below calls it.
            if (foliaServer) {
                header = createSessionHeader(arena);
                parts = openSegment(arena);
            } else {
                parts = captureBaseline(arena, false);
            }
        } catch (IOException ex) {
            getSlf4jLogger().error("Failed to start recording session: {}", ex.getMessage());
            // Returns true even though no recorder, listeners or tasks are set up; only the log
            // line reports the failure.
            return true;
        }

        rotationConfig = buildRotationConfig();
        RotationFinaliser finaliser = new RotationFinaliser();
        // The segment opened above must exist first. The supplier gives rotation a fresh baseline
        // each time it needs one.
        recorder = new SessionRecorder(parts,
                () -> captureBaseline(arena, true), finaliser, rotationConfig,
                message -> getSlf4jLogger().info(message),
                message -> getSlf4jLogger().warn(message));

        recorder.setRunner(this::flushRecording);
        if (rotationConfig.isEnabled()) {
            getSlf4jLogger().debug("ReplayCore session rotation enabled ({}).", rotationConfig);
        }

        // Only Folia gets fan-in buffers. activeCapture is the buffers there and the recorder
        // elsewhere. Every listener given activeCapture therefore writes through the buffers on
        // Folia.
        CaptureBuffers buffers = null;
        if (foliaServer) {

            final String worldName = arena.worldName();
            // Queue and per-tick limits default to 65,536 blocks, 8,192 events, 1,024 players and
            // 20,000 entities.
            int blockQueue = getConfig().getInt("capture.folia-block-queue-capacity", 65_536);
            int eventQueue = getConfig().getInt("capture.folia-event-queue-capacity", 8_192);
            int maxPlayers = getConfig().getInt("capture.max-players-per-tick", 1_024);
            int maxEntities = getConfig().getInt("capture.max-entities-per-tick", 20_000);
            buffers = new CaptureBuffers(recorder,
                    message -> getSlf4jLogger().warn(message),
                    () -> WorldEnvironmentCapture.sample(getServer().getWorld(worldName)),
                    blockQueue, eventQueue, maxPlayers, maxEntities);
            activeCapture = buffers;
        } else {
            activeCapture = recorder;
        }

        // Created before the death-scene, sculk and chunk-reread code below, because all three
        // reuse this listener.
        blockChangeListener = new ModernBlockChangeListener(activeCapture, arena, foliaServer, plugin, scheduler);
        getServer().getPluginManager().registerEvents(blockChangeListener, plugin);

        getServer().getPluginManager().registerEvents(
                new AutomaticDeathSceneCapture(activeCapture, blockChangeListener, arena,
                        plugin, scheduler, deathTracker, recorder),
                plugin);

        try {
            // Only registered where the server API has BlockReceiveGameEvent.
            Class.forName("org.bukkit.event.block.BlockReceiveGameEvent", false,
                    plugin.getClass().getClassLoader());
            getServer().getPluginManager().registerEvents(
                    new ModernSculkShriekerListener(blockChangeListener), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernSculkShriekerListener", t);
        }
        // The vanished-player mode defaults to "exclude" when the key is absent.
        boolean excludeVanished = RecordingFilters.isExcludedMode(getConfig().getString("recording.vanished-players", "exclude"));

        CaptureSettings privacy = CaptureSettings.fromSection(getConfig().getConfigurationSection("privacy"));
        getServer().getPluginManager().registerEvents(
                new ModernCombatListener(activeCapture, arena, privacy, excludeVanished, playerExemptions, foliaServer), plugin);
        // Optional listeners are wrapped one by one so that a failure to register one leaves the
        // rest in place.
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernChatListener(activeCapture, arena, privacy, excludeVanished, playerExemptions), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernChatListener", t);
        }
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernSystemChatListener(activeCapture, privacy, excludeVanished, playerExemptions), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernSystemChatListener", t);
        }

        getServer().getPluginManager().registerEvents(
                new ModernEntityEventListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);
        getServer().getPluginManager().registerEvents(
                new ModernGameModeListener(activeCapture, excludeVanished, playerExemptions), plugin);
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernPotionEffectListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernPotionEffectListener", t);
        }
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernMountListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernMountListener", t);
        }

        getServer().getPluginManager().registerEvents(
                new ModernSoundListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);
        getServer().getPluginManager().registerEvents(
                new ModernAnvilListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);

        getServer().getPluginManager().registerEvents(
                new ModernProjectileAoeListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);

        try {
            getServer().getPluginManager().registerEvents(
                    new ModernEntityPlaceListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernEntityPlaceListener", t);
        }
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernKnockbackListener(activeCapture, arena, excludeVanished, playerExemptions), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernKnockbackListener", t);
        }
        // These captures are handed the recorder directly, not activeCapture, so on Folia they
        // bypass the buffers. Their output is driven from the periodic tick.
        ScoreboardRecorder scoreboardRecorder = new ScoreboardRecorder(recorder, excludeVanished, playerExemptions);
        ScoreboardSidebarCapture sidebarCapture = new ScoreboardSidebarCapture(recorder);

        BossBarCapture bossBars = new BossBarCapture(recorder);

        final String arenaWorldName = arena.worldName();
        WorldBorderCapture worldBorder = new WorldBorderCapture(recorder,
                () -> getServer().getWorld(arenaWorldName));

        initPacketCapture();

        initPacketListeners();

        TitleActionBarCapture titleActionBar = new TitleActionBarCapture(recorder, excludeVanished, playerExemptions);
        registerTitleActionBarPacketListener(titleActionBar);

        TitleClearCapture titleClear = new TitleClearCapture(recorder, excludeVanished, playerExemptions);
        registerTitleClearPacketListener(titleClear);

        ScoreboardPacketCapture scoreboardCapture = new ScoreboardPacketCapture(recorder, excludeVanished, playerExemptions);
        registerScoreboardPacketListener(scoreboardCapture);
        getServer().getPluginManager().registerEvents(
                new ModernScoreboardLifecycleListener(scoreboardCapture), plugin);
        // Players already online at enable are reset and then snapshotted, so their scoreboard
        // state is in the recording from the start.
        for (Player online : getServer().getOnlinePlayers()) {
            scoreboardCapture.forgetRecipient(online.getUniqueId());
            scoreboardCapture.captureSnapshot(online);
        }

        MapPacketCapture mapCapture = new MapPacketCapture(recorder, excludeVanished, playerExemptions);
        registerMapPacketListener(mapCapture);

        ModernBossEventPacketCapture bossEventCapture = new ModernBossEventPacketCapture(recorder);
        registerBossEventPacketListener(bossEventCapture);

        // A fixed-size list, the same instance the session uses as its index callbacks.
        captureTasks = Arrays.asList(new IndexCallback[]{bossBars, bossEventCapture, worldBorder, scoreboardCapture});

        recorder.getSession().setIndexCallbacks(captureTasks);

        SoundPacketCapture soundCapture = new SoundPacketCapture(recorder, arena);
        registerSoundPacketListener(soundCapture);

        final String chunkWorldName = arena.worldName();
        BlockChangeRecorder blockRecorder = new BlockChangeRecorder(
                new BlockChangeRecorder.ChunkRereadSink() {
                    // Rereads are skipped whenever activeCapture reports that recording is
                    // inactive.
                    @Override public boolean isSinkActive() {
                        return activeCapture.isRecordingActive();
                    }
                    @Override public void rereadBlock(World world, int x, int y, int z) {
                        blockChangeListener.captureBlockAt(world, x, y, z);
                    }
                },
                arena, plugin, scheduler,
                () -> getServer().getWorld(chunkWorldName),
                getConfig().getBoolean("capture.chunk-resend-capture", true));
        registerBlockChangePacketListener(blockRecorder);

        ParticleCapture particleCapture = new ParticleCapture(recorder, arena);
        registerParticlePacketListener(particleCapture);

        try {
            getServer().getPluginManager().registerEvents(
                    new ModernParticleBukkitListener(particleCapture, arena, excludeVanished, playerExemptions), plugin);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerModernParticleBukkitListener", t);
        }

        TpsSampler tpsSampler = new TpsSampler(recorder, getServer());

        PresenceTracker presence = new PresenceTracker();
        getServer().getPluginManager().registerEvents(new ModernPlayerAnimationListener(presence), plugin);

        getServer().getServicesManager().register(KillReplayApi.class, killReplayRegistry, plugin, ServicePriority.Normal);
        String killCommandTemplate = getConfig().getString(
                "integrations.kill-replay-message", "[Click to view replay]");

        integrationManager = new ReplayCoreIntegrationManager(
                plugin, activeCapture, getSlf4jLogger(), killReplayRegistry, killCommandTemplate);

        // The exemption predicate applies the same rule the listeners use: exempt players, plus
        // vanished players when excludeVanished is on. A null UUID resolves to null without a
        // lookup.
        integrationManager.configureAnticheat(anticheatConfig(),
                (flag, ref) -> onAnticheatFlag(flag, ref),

                candidate -> playerExemptions.isExempt(candidate.getUniqueId())
                        || (excludeVanished && RecordingFilters.isVanished(candidate)),
                runnable -> scheduler.runNow(plugin, runnable),
                uuid -> uuid == null ? null : getServer().getPlayer(uuid));

        integrationManager.activateAll();

        startedAt = java.time.Instant.now();
        // The timeline reports false for a null bookmark or when there is no active capture;
        // otherwise it returns whatever emitBookmark returns.
        api = StandardReplayCoreApi.builder()
                .timeline(bookmark -> bookmark != null
                        && activeCapture != null
                        && activeCapture.emitBookmark(convertBookmark(bookmark)))
                .currentSession(this::currentSession)
                .currentTick(this::currentTick)
                .killReplay(killId -> killReplayRegistry.latestKillReplayWithWebUrl(killId)
                        .map(record -> new uk.co.pridenia.replaycore.api.plugin.KillReplay(
                                record.replayId(), record.command(),
                                record.expiresAtMillis(), record.webUrl())))
                .listenerErrorSink(throwable -> getSlf4jLogger().warn(
                        "A ReplayCore developer-API listener threw; it was isolated.", throwable))
                .subjectPrivacy(subjectPrivacy)
                .build();

        getServer().getServicesManager().register(
                ReplayCoreTimelineApi.class, api.timeline(), plugin, ServicePriority.Normal);
        getServer().getServicesManager().register(
                ReplayCoreApi.class, api, plugin, ServicePriority.Normal);
        // The public kill-replay service is registered only when the API exposes one.
        api.killReplay().ifPresent(publicKillReplay -> getServer().getServicesManager()
                .register(uk.co.pridenia.replaycore.api.plugin.KillReplayApi.class, publicKillReplay,
                        plugin, ServicePriority.Normal));
        // The provider is published only after the services above are registered.
        uk.co.pridenia.replaycore.api.plugin.ReplayCoreProvider.set(api);

        RecordingSession startedSession = currentSession();
        // The started event fires only when a current session exists.
        if (startedSession != null) {
            api.fireRecordingStarted(startedSession);
        }

        initCategoryRules();
        initCaptureConfig();
        watchServerConnection();
        initDeathCam();
        setupClips();
        setupNetworkIntegration();
        startWorldEditCapture(arena);

        if (foliaServer) {
            startFoliaCapture(arena, presence, excludeVanished, buffers,
                    scoreboardRecorder, sidebarCapture, bossBars, bossEventCapture,
                    worldBorder, titleActionBar, titleClear, scoreboardCapture,
                    soundCapture, mapCapture, blockRecorder, particleCapture,
                    tpsSampler);
            // header is non-null only on this path, because it is created only when foliaServer is
            // set.
            captureArenaChunks(arena, header, parts.getSession());
            getSlf4jLogger().info(
                    "ReplayCore modern recorder enabled (arena={}); assembling the arena baseline "
                            + "asynchronously (region-safe).",
                    arena);
        } else {
            startBukkitCapture(arena, presence, excludeVanished, scoreboardRecorder,
                    sidebarCapture, bossBars, bossEventCapture, worldBorder, titleActionBar,
                    titleClear, scoreboardCapture, soundCapture, mapCapture, blockRecorder,
                    particleCapture, tpsSampler);
            getSlf4jLogger().info("ReplayCore modern recorder started (arena={}).", arena);
        }
        return true;
    }

    private void startBukkitCapture(Arena arena,
                                    PresenceTracker presence,
                                    boolean excludeVanished,
                                    ScoreboardRecorder scoreboardRecorder,
                                    ScoreboardSidebarCapture sidebarCapture,
                                    BossBarCapture bossBars,
                                    ModernBossEventPacketCapture bossEventCapture,
                                    WorldBorderCapture worldBorder,
                                    TitleActionBarCapture titleActionBar,
                                    TitleClearCapture titleClear,
                                    ScoreboardPacketCapture scoreboardCapture,
                                    SoundPacketCapture soundCapture,
                                    MapPacketCapture mapCapture,
                                    BlockChangeRecorder blockRecorder,
                                    ParticleCapture particleCapture,
                                    TpsSampler tpsSampler) {
        // Hurt entities are collected into the current generation, and the tick advances it once
        // per capture pass.
        GenerationIntSet generation = new GenerationIntSet();
        getServer().getPluginManager().registerEvents(
                new ModernEntityHurtListener(generation::add), plugin);
        registerCombatGate();
        registerExemptListener();

        PlayerSnapshotBuilder playerSnapshots = new PlayerSnapshotBuilder(
                arena, presence, excludeVanished, playerExemptions, generation, subjectPrivacy);
        EntityCollector collector = new EntityCollector(arena, generation, deathTracker);

        // The quit hooks are wired only when the exempt listener exists. The Folia path passes
        // null for the snapshot forget hook because it has no PlayerSnapshotBuilder.
        if (exemptPlayerListener != null) {
            exemptPlayerListener.wireQuitTrackers(
                    playerSnapshots::forget, this::currentRecordingState);
        }

        PlayersOnlyGate playersOnlyGate = PlayersOnlyGate.ofEnabled(
                getConfig().getBoolean("recording.record-only-when-players-online", true));

        // Runs every tick (delay 1, period 1). tickCount is bumped outside the try, so it counts
        // every tick, including ticks where the gates below are closed and ticks that throw.
        periodicTask = scheduler.scheduleRepeating(plugin, () -> {
            tickCount++;
            try {
                // Rotation runs before any gate is checked, so a session can still rotate while
                // recording is paused, no players are online or the tick gate is closed.
                tickRotation();
                stepRotationBaseline();
                // Updated on every tick before any gate, so it reflects the latest count even
                // while capture is skipped.
                int onlinePlayers = getServer().getOnlinePlayers().size();
                lastOnlinePlayers = onlinePlayers;
                boolean recording = captureGate.isRecording();
                boolean captureSnapshots = recording
                        && !playersOnlyGate.shouldSkip(onlinePlayers);
                boolean captureFullState = captureSnapshots
                        && tickGate.get().isOpen(currentTick());
                // Set before the early returns, so scoreboard packet capture is switched off on
                // every tick where full state is not captured.
                scoreboardCapture.setCaptureActive(captureFullState);
                // The three gates narrow in turn: recording, then players online (when that option
                // is on), then the tick gate. A true captureFullState implies the other two.
                if (!recording) {

                    return;
                }
                if (!captureSnapshots) {

                    return;
                }
                if (!captureFullState) {

                    return;
                }

                recorder.setServerState(WorldEnvironmentCapture.sample(
                        getServer().getWorld(arena.worldName())));
                // Snapshots are taken on the scheduler thread, but delivery to the recorder goes
                // through runOnCaptureThread. recordDeathEvent below then reads the same lists.
                List snapshots = playerSnapshots.snapshot();
                List entities = collector.captureTick();
                runOnCaptureThread(() -> recorder.deliverBatches(snapshots, entities));

                scoreboardRecorder.tick();
                sidebarCapture.onTick();
                bossBars.onTick();
                bossEventCapture.flushPending();
                worldBorder.onTick();
                titleActionBar.flush();
                titleClear.flush();
                soundCapture.flush();
                mapCapture.tick();
                blockRecorder.flush();
                particleCapture.flush();
                presence.tick();
                // Advanced after this tick's snapshots and entities have been taken, so hurts
                // added by the listener since the last tick are seen by this tick's capture.
                generation.advanceGeneration();
                tpsSampler.sample();
                if (deathCamController != null) {
                    deathCamController.recordTime(System.currentTimeMillis());
                }
                recordDeathEvent(snapshots, entities);
            } catch (Throwable t) {
                CaptureErrorLog.logError("ModernRecorderRuntime#bukkitCaptureTick", t);
            }
        }, 1L, 1L);
    }

    private void startFoliaCapture(Arena arena, PresenceTracker presence, boolean excludeVanished,
                                   CaptureBuffers buffers,
                                   ScoreboardRecorder scoreboardRecorder,
                                   ScoreboardSidebarCapture sidebarCapture,
                                   BossBarCapture bossBars,
                                   ModernBossEventPacketCapture bossEventCapture,
                                   WorldBorderCapture worldBorder,
                                   TitleActionBarCapture titleActionBar,
                                   TitleClearCapture titleClear,
                                   ScoreboardPacketCapture scoreboardCapture,
                                   SoundPacketCapture soundCapture,
                                   MapPacketCapture mapCapture,
                                   BlockChangeRecorder blockRecorder,
                                   ParticleCapture particleCapture,
                                   TpsSampler tpsSampler) {
        // HurtMemory takes the role of GenerationIntSet on Folia and is advanced once per drain
        // tick.
        final HurtMemory hurtMemory = new HurtMemory();
        getServer().getPluginManager().registerEvents(
                new ModernEntityHurtListener(hurtMemory), plugin);
        registerCombatGate();
        registerExemptListener();

        // Defaults: 2 chunks of sampler margin around the arena and 3 misses before the hysteresis
        // releases.
        int margin = getConfig().getInt("capture.folia.sampler-margin-chunks", 2);
        int hysteresis = getConfig().getInt("capture.folia.sampler-hysteresis-misses", 3);
        final ArenaGate arenaGate = new ArenaGate(arena, margin, hysteresis);

        foliaLifecycle = new FoliaCaptureLifecycle(plugin, scheduler, arena,
                presence, excludeVanished, hurtMemory, buffers, playerExemptions, arenaGate,
                subjectPrivacy);
        getServer().getPluginManager().registerEvents(foliaLifecycle, plugin);

        if (exemptPlayerListener != null) {
            exemptPlayerListener.wireQuitTrackers(null, this::currentRecordingState);
        }

        PlayersOnlyGate playersOnlyGate = PlayersOnlyGate.ofEnabled(
                getConfig().getBoolean("recording.record-only-when-players-online", true));

        // Players and entities that already exist are tracked here, so that capture does not
        // depend on events arriving after enable.
        for (Player online : getServer().getOnlinePlayers()) {
            foliaLifecycle.trackPlayer(online);
        }
        for (World world : getServer().getWorlds()) {
            try {
                for (Entity entity : world.getEntities()) {
                    foliaLifecycle.trackEntity(entity);
                }
            } catch (RuntimeException ex) {

                getSlf4jLogger().warn(
                        "ReplayCore: could not sweep pre-existing entities in world {} at enable "
                                + "({}); entities already in loaded chunks are tracked from their "
                                + "next chunk load.",
                        world.getName(), ex.getMessage());
            }
        }

        periodicTask = scheduler.scheduleRepeating(plugin, () -> {
            tickCount++;
            try {
                // Unlike the Bukkit tick, this loop has no stepRotationBaseline call. Here the
                // baseline is assembled through captureArenaChunks instead.
                tickRotation();
                int onlinePlayers = getServer().getOnlinePlayers().size();
                lastOnlinePlayers = onlinePlayers;
                boolean recording = captureGate.isRecording();
                boolean captureSnapshots = recording
                        && !playersOnlyGate.shouldSkip(onlinePlayers);
                boolean captureFullState = captureSnapshots
                        && tickGate.get().isOpen(currentTick());
                scoreboardCapture.setCaptureActive(captureFullState);
                if (!recording) {

                    return;
                }
                if (!captureSnapshots) {

                    return;
                }
                if (!captureFullState) {

                    return;
                }

                // On Folia, listeners write into the fan-in buffers, and this drain loop moves
                // them into the recorder. recordDeathEvent below reads the batches this flush
                // produced.
                runOnCaptureThread(buffers::flush);

                scoreboardRecorder.tick();
                sidebarCapture.onTick();
                bossBars.onTick();
                bossEventCapture.flushPending();
                worldBorder.onTick();
                titleActionBar.flush();
                titleClear.flush();
                soundCapture.flush();
                mapCapture.tick();
                blockRecorder.flush();
                particleCapture.flush();
                presence.tick();
                hurtMemory.advanceTick();
                tpsSampler.sample();
                if (deathCamController != null) {
                    deathCamController.recordTime(System.currentTimeMillis());
                }
                recordDeathEvent(buffers.getPlayerBatch(), buffers.getEntityBatch());
            } catch (Throwable t) {
                CaptureErrorLog.logError("ModernRecorderRuntime#foliaCaptureTick", t);
            }
        }, 1L, 1L);
    }

    /**
     * Registered as a plugin-identified command so the server attributes it to this plugin. Every
     * invocation is delegated to replaysService.
     */
    private final class ReplayCommand extends Command implements PluginIdentifiableCommand {

        ReplayCommand(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            return replaysService.onCommand(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            return plugin;
        }
    }

}
