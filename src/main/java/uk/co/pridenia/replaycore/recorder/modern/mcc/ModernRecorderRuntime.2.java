/*
 * Builds and starts the modern recording pipeline for one arena: it checks the configuration
 * authority marker, selects a platform scheduler, builds a session and hands it to the ar
 * coordinator. Every event listener and packet tracker is then wired to that coordinator, either
 * directly or through a bounded Folia fan-in target. Startup order matters: the session, the
 * rotation settings and the capture target must exist before any listener is created, and the
 * developer API is published only after all capture sources are registered. On Folia the arena
 * baseline is assembled asynchronously, while on other servers the session is already started when
 * it is built.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;
import java.io.IOException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Level;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.api.plugin.RecordingSession;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreProvider;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreTimelineApi;
import uk.co.pridenia.replaycore.internal.modern.mcc.dn;
import uk.co.pridenia.replaycore.internal.modern.mcc.hq;
import uk.co.pridenia.replaycore.internal.modern.mcc.hr;
import uk.co.pridenia.replaycore.internal.modern.mcc.hu;
import uk.co.pridenia.replaycore.internal.modern.mcc.ia;
import uk.co.pridenia.replaycore.internal.modern.mcc.ib;
import uk.co.pridenia.replaycore.recorder.core.clip.StandardReplayCoreApi;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;
import uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.KillReplayApi;
import uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.KillReplayRegistry;
import uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.ReplayCoreIntegrationManager;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {

    private final JavaPlugin host;
    /**
     * Created once in startInternal; packet trackers, HUD keyframe sources and the developer API
     * all read from this instance.
     */
    private ar coordinator;
    private ModernBlockChangeListener blockListener;

    /**
     * Shared with AutomaticDeathSceneCapture; the same instance is passed in at registration.
     */
    private final e deathSceneInterest = new e();

    /**
     * Read through managedConfigurationAuthority(); volatile because other threads may read it
     * once it is set.
     */
    private volatile dn managedConfigurationAuthority;

    /**
     * When false at startup, the local configuration import runs before any capture is configured.
     */
    private volatile boolean unifiedManagedConfiguration;

    /**
     * Starts as hr.a() and is replaced by resolveRotationConfig() once a session exists; rotation
     * hooks are installed only when its b() is true.
     */
    private hr rotationConfig = hr.a();

    /**
     * Consulted by every player-facing listener and by the anticheat exemption check, so adding a
     * player UUID here excludes that player from all of those sources at once.
     */
    private final uk.co.pridenia.replaycore.internal.modern.mcc.by exemptPlayers =
            new uk.co.pridenia.replaycore.internal.modern.mcc.by();

    private final SubjectPrivacyRegistry subjectPrivacy = new SubjectPrivacyRegistry();

    private final KillReplayRegistry killReplayRegistry = new KillReplayRegistry();

    private ReplayCoreIntegrationManager integrationManager;

    /**
     * Registered under a chosen name; getPlugin ties the command to the host plugin so Bukkit can
     * tell which plugin owns it.
     */
    private final class ReplaysCommand extends Command implements PluginIdentifiableCommand {
        ReplaysCommand(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // The sender and raw arguments go straight to sourceReplaysCommand.a, and its boolean
            // becomes the command result; the label is not used.
            return sourceReplaysCommand.a(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            return host;
        }
    }

    /**
     * Set from resolveArena() during startup; volatile so that reads made off the main thread see
     * the resolved arena.
     */
    private volatile uk.co.pridenia.replaycore.internal.modern.mcc.c captureArena;

    /**
     * Stays "0" unless startup reaches the world lookup, which replaces it with either a
     * configured hash or the SHA-256 hex of the arena world name.
     */
    private String cloudWorldHash = "0";

    /**
     * Holds exactly four fixed-size entries once startup completes; the same list is handed to the
     * coordinator.
     */
    private List<uk.co.pridenia.replaycore.internal.modern.mcc.v> hudKeyframeSources;

    private ia platformScheduler;

    /**
     * Defaults to PLAYER_CENTRIC until resolveCaptureStrategy() runs after the arena is known.
     */
    private volatile uk.co.pridenia.replaycore.internal.modern.mcc.i captureStrategy =
            uk.co.pridenia.replaycore.internal.modern.mcc.i.PLAYER_CENTRIC;

    private uk.co.pridenia.replaycore.internal.modern.mcc.k combatFidelityConfig =
            uk.co.pridenia.replaycore.internal.modern.mcc.k.a();

    /**
     * Points to the Folia fan-in target on Folia and to the coordinator elsewhere; all Bukkit
     * event listeners write through it, so they never need to know which platform is active.
     */
    private ad captureTarget;

    private StandardReplayCoreApi devApi;

    /**
     * Stamped just before the developer API is built.
     */
    private volatile Instant recordingStartedAt;

    /**
     * Copied from platformScheduler.a() and then used to choose every Folia-specific branch.
     */
    private boolean folia;

    /**
     * Returns false only when the authority marker cannot be read or configureCloudUploader()
     * fails. Every other early exit, including an idle start without PacketEvents and a failed
     * session build, returns true.
     */
    private boolean startInternal() {
        saveDefaultConfig();

        // An IOException here disables recording entirely, because it is not known which
        // configuration source is authoritative.
        try {
            unifiedManagedConfiguration = managedConfigurationAuthority().a();
        } catch (IOException authorityError) {
            getLogger().log(Level.SEVERE,
                    "ReplayCore could not verify the Dashboard configuration authority marker. "
                            + "Recording is DISABLED. [RC-CONFIG-AUTHORITY]", authorityError);
            return false;
        }

        // The scheduler has to be chosen before anything that schedules work, and its result
        // decides the folia flag for the rest of startup.
        platformScheduler = ib.a(getServer());
        folia = platformScheduler.a();
        if (!unifiedManagedConfiguration) {
            captureLocalConfigurationImport();
        }
        if (folia) {
            getSLF4JLogger().info(
                    "ReplayCore: Folia detected; using region-safe capture (GlobalRegionScheduler drain "
                            + "loop, per-entity samplers, concurrent fan-in buffers)."
            );
        }
        // The cloud uploader and the admin command are set up even when PacketEvents is
        // unavailable, so they still work while the recorder stays idle.
        if (!configureCloudUploader()) {
            return false;
        }
        configureAdminCommand();

        // Without PacketEvents none of the WAL, finalise, retention or arena steps run, and no
        // listeners are registered.
        if (!initPacketEvents()) {
            getLogger().info("ReplayCore modern recorder idle (PacketEvents not ready).");
            return true;
        }

        configureWalService();
        configureFinaliseExecutor();
        configureSourceReplaysCommand();
        configureRetentionAndRescan();
        configureUpdateNotify();

        uk.co.pridenia.replaycore.internal.modern.mcc.c arena = resolveArena();
        captureArena = arena;
        captureStrategy = resolveCaptureStrategy();
        getSLF4JLogger().debug("ReplayCore capture strategy resolved to {}.", captureStrategy);
        combatFidelityConfig = resolveCombatFidelityConfig();
        if (combatFidelityConfig.b()) {
            getSLF4JLogger().debug("ReplayCore combat-HD capture tier enabled ({}).", combatFidelityConfig);
        }
        // The world is looked up by the arena's name. A missing world still lets recording start,
        // but with empty baseline snapshots.
        final World world = getServer().getWorld(arena.a());
        if (world == null) {
            getSLF4JLogger().warn(
                    "World '{}' not found at session start; baseline snapshots will be empty.",
                    arena.a()
            );
            // With no loaded world, the hash falls back to the SHA-256 hex of the arena world name
            // instead of a configured value.
            cloudWorldHash = sha256Hex(arena.a());
        } else {
            cloudWorldHash = configuredWorldHashOrDefault(world);
        }

        // Stays null on non-Folia servers; on Folia it is built together with the unstarted
        // session and used later when the baseline capture begins.
        uk.co.pridenia.replaycore.internal.modern.mcc.ai matchMetadata = null;
        ar.e session;
        try {
            // On Folia the session is built but not started, and its baseline is filled in later
            // on region threads; elsewhere buildStartedSession(arena, false) returns a session
            // that is already running.
            if (folia) {
                matchMetadata = buildMatchMetadata(arena);
                session = buildUnstartedFoliaSession(arena);
            } else {
                session = buildStartedSession(arena, false);
            }
        } catch (IOException startError) {
            getSLF4JLogger().error("Failed to start recording session: {}", startError.getMessage());
            return true;
        }

        // Resolved only after a session exists, because the coordinator needs it at construction.
        rotationConfig = resolveRotationConfig();
        final hu archiveSink = new ArchiveUploadHook();
        // The second argument supplies rotation sessions: on non-Folia servers it builds and
        // starts a fresh session synchronously with the flag set to true, and on Folia it refers
        // to rejectSynchronousFoliaRotationBuild instead. Info and warn messages from the
        // coordinator are routed to the plugin's SLF4J logger.
        coordinator = new ar(
                session,
                folia ? this::rejectSynchronousFoliaRotationBuild
                        : () -> buildStartedSession(arena, true),
                archiveSink,
                rotationConfig,
                message -> getSLF4JLogger().info(message),
                message -> getSLF4JLogger().warn(message)
        );
        // trackScopeRotation is registered on every platform; the Folia rotation hook below is
        // added only when rotation is enabled.
        coordinator.a(this::trackScopeRotation);
        if (folia && rotationConfig.b()) {
            coordinator.a(new FoliaRotationHook(arena));
        }
        if (rotationConfig.b()) {
            getSLF4JLogger().debug("ReplayCore session rotation enabled ({}).", rotationConfig);
            if (folia) {
                getSLF4JLogger().info(
                        "ReplayCore session rotation is enabled on Folia (recording.rotation.folia-regionised); "
                                + "each cut rebuilds the arena baseline on the owning region threads."
                );
            }
        }

        // Stays null on non-Folia servers and is passed to startFoliaCapture only on Folia.
        j foliaTarget = null;
        if (folia) {
            final String worldName = arena.a();
            // Queue capacities and per-tick limits have defaults of 65,536 block entries, 8,192
            // events, 1,024 players and 20,000 entities, each of which can be overridden in the
            // capture section of the configuration.
            final int blockQueueCapacity = getConfig().getInt("capture.folia-block-queue-capacity", 65_536);
            final int eventQueueCapacity = getConfig().getInt("capture.folia-event-queue-capacity", 8_192);
            final int maxPlayersPerTick = getConfig().getInt("capture.max-players-per-tick", 1_024);
            final int maxEntitiesPerTick = getConfig().getInt("capture.max-entities-per-tick", 20_000);
            // The world supplier looks the world up by name on each call instead of holding a
            // World reference.
            foliaTarget = new j(
                    coordinator,
                    message -> getSLF4JLogger().warn(message),
                    () -> bk.a(getServer().getWorld(worldName)),
                    blockQueueCapacity,
                    eventQueueCapacity,
                    maxPlayersPerTick,
                    maxEntitiesPerTick
            );
            captureTarget = foliaTarget;
        } else {
            captureTarget = coordinator;
        }
        // The block listener is created before the other listeners because the death-scene,
        // sculk-shrieker and block-packet hooks all call into it.
        blockListener = new ModernBlockChangeListener(
                captureTarget, arena, folia, host, platformScheduler);
        getServer().getPluginManager().registerEvents(blockListener, host);
        getServer().getPluginManager().registerEvents(
                new AutomaticDeathSceneCapture(
                        captureTarget, blockListener, arena, host, platformScheduler, deathSceneInterest, coordinator),
                host
        );

        // initialize is false, so the class is only checked for presence and not loaded further;
        // on servers without BlockReceiveGameEvent the shrieker listener is skipped and the
        // Throwable goes to ac.a with a call-site label.
        try {
            Class.forName(
                    "org.bukkit.event.block.BlockReceiveGameEvent",
                    false, host.getClass().getClassLoader()
            );
            getServer().getPluginManager().registerEvents(new ModernSculkShriekerListener(blockListener), host);
        } catch (Throwable sculkError) {
            ac.a("ModernRecorderRuntime#registerModernSculkShriekerListener", sculkError);
        }

        // The "recording.vanished-players" string, defaulting to "exclude", becomes one boolean
        // that every player-facing listener and tracker receives.
        final boolean excludeVanished = bx.a(
                getConfig().getString("recording.vanished-players", "exclude")
        );
        final bo privacy = bo.a(getConfig().getConfigurationSection("privacy"));
        getServer().getPluginManager().registerEvents(
                new ModernCombatListener(captureTarget, arena, privacy, excludeVanished, exemptPlayers, folia), host);
        // Optional listeners like this one are wrapped so that any Throwable during construction
        // or registration is passed to ac.a and startup carries on; listeners without a wrapper
        // let a failure stop startup.
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernChatListener(captureTarget, arena, privacy, excludeVanished, exemptPlayers), host);
        } catch (Throwable chatError) {
            ac.a("ModernRecorderRuntime#registerModernChatListener", chatError);
        }
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernSystemChatListener(captureTarget, privacy, excludeVanished, exemptPlayers), host);
        } catch (Throwable systemChatError) {
            ac.a("ModernRecorderRuntime#registerModernSystemChatListener", systemChatError);
        }
        getServer().getPluginManager().registerEvents(
                new ModernEntityEventListener(captureTarget, arena, excludeVanished, exemptPlayers), host);
        getServer().getPluginManager().registerEvents(
                new ModernGameModeListener(captureTarget, excludeVanished, exemptPlayers), host);
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernPotionEffectListener(captureTarget, arena, excludeVanished, exemptPlayers), host);
        } catch (Throwable potionError) {
            ac.a("ModernRecorderRuntime#registerModernPotionEffectListener", potionError);
        }
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernMountListener(captureTarget, arena, excludeVanished, exemptPlayers), host);
        } catch (Throwable mountError) {
            ac.a("ModernRecorderRuntime#registerModernMountListener", mountError);
        }
        getServer().getPluginManager().registerEvents(
                new ModernSoundListener(captureTarget, arena, excludeVanished, exemptPlayers), host);
        getServer().getPluginManager().registerEvents(
                new ModernAnvilListener(captureTarget, arena, excludeVanished, exemptPlayers), host);
        getServer().getPluginManager().registerEvents(
                new ModernProjectileAoeListener(captureTarget, arena, excludeVanished, exemptPlayers), host);
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernEntityPlaceListener(captureTarget, arena, excludeVanished, exemptPlayers), host);
        } catch (Throwable entityPlaceError) {
            ac.a("ModernRecorderRuntime#registerModernEntityPlaceListener", entityPlaceError);
        }
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernKnockbackListener(captureTarget, arena, excludeVanished, exemptPlayers),
                    host
            );
        } catch (Throwable knockbackError) {
            ac.a("ModernRecorderRuntime#registerModernKnockbackListener", knockbackError);
        }

        // The trackers from here on receive the coordinator directly instead of captureTarget.
        final ak playerStateTracker = new ak(coordinator, excludeVanished, exemptPlayers);

        final az inventoryTracker = new az(coordinator);

        final z hudTracker = new z(coordinator);
        final String worldNameRef = arena.a();
        final bi bossTracker = new bi(
                coordinator, () -> getServer().getWorld(worldNameRef));

        if (initPacketEvents()) {
            registerClientSettingsPacketListener();
        }

        final bc titleActionBarPackets =
                new bc(coordinator, excludeVanished, exemptPlayers);
        registerTitleActionBarPacketListener(titleActionBarPackets);

        final be titleClearPackets =
                new be(coordinator, excludeVanished, exemptPlayers);
        registerTitleClearPacketListener(titleClearPackets);

        final au scoreboardPackets =
                new au(coordinator, excludeVanished, exemptPlayers);
        registerScoreboardPacketListener(scoreboardPackets);
        getServer().getPluginManager()
                .registerEvents(new ModernScoreboardLifecycleListener(scoreboardPackets), host);
        // Players who are already online at startup are passed to both a(UUID) and a(Player) on
        // the scoreboard tracker.
        for (Player player : getServer().getOnlinePlayers()) {
            scoreboardPackets.a(player.getUniqueId());
            scoreboardPackets.a(player);
        }

        final ai mapPackets =
                new ai(coordinator, excludeVanished, exemptPlayers);
        registerMapPacketListener(mapPackets);

        final aa bossEventPackets = new aa(coordinator);
        registerBossEventPacketListener(bossEventPackets);

        // Arrays.asList returns a fixed-size list, so it cannot grow or shrink after this point.
        hudKeyframeSources = Arrays.asList(
                hudTracker, bossEventPackets, bossTracker, scoreboardPackets
        );
        coordinator.a().a(hudKeyframeSources);

        final ba soundPackets =
                new ba(coordinator, arena);
        registerSoundPacketListener(soundPackets);

        final String worldNameForBlocks = arena.a();
        final w blockChangePackets =
                new w(new w.a() {
                    // This reads the captureTarget field on each call, so it reports whatever
                    // target is current at that moment.
                    @Override
                    public boolean a() {
                        return captureTarget.isRecordingActive();
                    }

                    // Each block position reported by the packet tracker is sent back through
                    // blockListener.captureBlockAt, which is the same path that Bukkit block
                    // events use.
                    @Override
                    public void a(
                            World world, int x, int y, int z) {
                        blockListener.captureBlockAt(world, x, y, z);
                    }
                }, arena, host, platformScheduler,
                        () -> getServer().getWorld(worldNameForBlocks),
                        getConfig().getBoolean("capture.chunk-resend-capture", true));
        registerBlockChangePacketListener(blockChangePackets);

        final am particlePackets =
                new am(coordinator, arena);
        registerParticlePacketListener(particlePackets);
        try {
            getServer().getPluginManager().registerEvents(
                    new ModernParticleBukkitListener(particlePackets, arena, excludeVanished, exemptPlayers),
                    host
            );
        } catch (Throwable particleError) {
            ac.a("ModernRecorderRuntime#registerModernParticleBukkitListener", particleError);
        }

        final ax serverTracker = new ax(coordinator, getServer());
        final bt animationTracker = new bt();
        getServer().getPluginManager().registerEvents(new ModernPlayerAnimationListener(animationTracker), host);

        // The internal KillReplayRegistry is published under the integration KillReplayApi type;
        // further down, a developer-API view of it may be registered under the separate plugin API
        // type.
        getServer().getServicesManager().register(KillReplayApi.class, killReplayRegistry, host, ServicePriority.Normal);
        final String killReplayMessage = getConfig().getString(
                "integrations.kill-replay-message", "[Click to view replay]"
        );
        integrationManager = new ReplayCoreIntegrationManager(
                host, captureTarget, getSLF4JLogger(), killReplayRegistry, killReplayMessage);
        // A player counts as exempt when their UUID is in exemptPlayers, or when vanished
        // exclusion is on and bx.a accepts them. Tasks run through platformScheduler.a with the
        // host plugin, and a null UUID resolves to a null player without calling the server.
        integrationManager.configureAnticheat(
                parseAnticheatConfig(),
                (flag, flagIndex) -> triggerAnticheatClip(flag, flagIndex),
                player -> exemptPlayers.a(player.getUniqueId())
                        || (excludeVanished && bx.a(player)),
                task -> platformScheduler.a(host, task),
                uuid -> uuid == null ? null : getServer().getPlayer(uuid));
        integrationManager.activateAll();

        recordingStartedAt = Instant.now();
        // A timeline bookmark is rejected (false) when it is null or no capture target exists;
        // otherwise the result of emitBookmark is returned. Kill replays are mapped field by field
        // into the public KillReplay type.
        devApi = StandardReplayCoreApi.builder()
                .timeline(bookmark -> bookmark != null && captureTarget != null
                        && captureTarget.emitBookmark(toModernBookmark(bookmark)))
                .currentSession(this::snapshotRecordingSession)
                .currentTick(this::resolveCurrentTick)
                .killReplay(playerId -> killReplayRegistry.latestKillReplayWithWebUrl(playerId)
                        .map(replay -> new uk.co.pridenia.replaycore.api.plugin.KillReplay(
                                replay.replayId(), replay.command(), replay.expiresAtMillis(), replay.webUrl()
                        )))
                .listenerErrorSink(listenerError -> getSLF4JLogger().warn(
                        "A ReplayCore developer-API listener threw; it was isolated.", listenerError))
                .subjectPrivacy(subjectPrivacy)
                .build();
        // The timeline view and the full API are registered separately, so consumers can look up
        // either type.
        getServer().getServicesManager()
                .register(ReplayCoreTimelineApi.class, devApi.timeline(), host, ServicePriority.Normal);
        getServer().getServicesManager().register(ReplayCoreApi.class, devApi, host, ServicePriority.Normal);
        // The plugin-level KillReplayApi service exists only when the built API exposes a
        // kill-replay view.
        devApi.killReplay().ifPresent(api -> getServer().getServicesManager()
                .register(uk.co.pridenia.replaycore.api.plugin.KillReplayApi.class,
                        api, host, ServicePriority.Normal));
        ReplayCoreProvider.set(devApi);
        // The recording-started event fires only when a session snapshot is available, so
        // listeners never receive a null session.
        final RecordingSession session2 = snapshotRecordingSession();
        if (session2 != null) {
            devApi.fireRecordingStarted(session2);
        }

        // These steps run after the developer API is published and before capture starts;
        // WorldEdit capture receives the arena directly.
        configureCategoryTriggers();
        configureCaptureConfigPolling();
        configureServerResolvedConfigRefresh();
        configureDeathCam();
        configureClips();
        configureMatchScopes();
        configureWorldEditCapture(arena);

        // Both start paths take the same trackers. The Folia path also gets the fan-in target and
        // then begins baseline capture with the match metadata and session.a().
        if (folia) {
            startFoliaCapture(arena, animationTracker, excludeVanished, foliaTarget,
                    playerStateTracker, inventoryTracker, hudTracker, bossEventPackets,
                    bossTracker, titleActionBarPackets, titleClearPackets,
                    scoreboardPackets, soundPackets, mapPackets, blockChangePackets,
                    particlePackets, serverTracker);
            beginFoliaBaselineCapture(arena, matchMetadata, session.a());
            getSLF4JLogger().info(
                    "ReplayCore modern recorder enabled (arena={}); assembling the arena baseline "
                            + "asynchronously (region-safe).",
                    arena
            );
        } else {
            startBukkitCapture(arena, animationTracker, excludeVanished,
                    playerStateTracker, inventoryTracker, hudTracker, bossEventPackets,
                    bossTracker, titleActionBarPackets, titleClearPackets,
                    scoreboardPackets, soundPackets, mapPackets, blockChangePackets,
                    particlePackets, serverTracker);
            getSLF4JLogger().info("ReplayCore modern recorder started (arena={}).", arena);
        }
        return true;
    }

    /**
     * Installed only on Folia when rotation is enabled. It lets at most one rotation baseline
     * capture run at a time, which is tracked through foliaRotationBaselineCapture.
     */
    private final class FoliaRotationHook implements ar.a {
        private final uk.co.pridenia.replaycore.internal.modern.mcc.c arena;

        FoliaRotationHook(uk.co.pridenia.replaycore.internal.modern.mcc.c arena) {
            this.arena = arena;
        }

        /**
         * Reports true while foliaRotationBaselineCapture is set.
         */
        @Override
        public boolean a() {
            return foliaRotationBaselineCapture != null;
        }

        /**
         * Returns false without doing anything if a capture is already set. Otherwise it starts a
         * region-side baseline for the same arena, passes onReady so the new session can be
         * delivered later, and returns true.
         */
        @Override
        public boolean a(Consumer<ar.e> onReady) {
            if (foliaRotationBaselineCapture != null) {
                return false;
            }
            beginFoliaRotationBaseline(arena, onReady);
            return true;
        }
    }

    /**
     * Every archive handed to the coordinator goes to writeAndUploadArchive with the flag false,
     * and its success callback and boolean result are passed through unchanged.
     */
    private final class ArchiveUploadHook implements hu {
        @Override
        public boolean a(hq archive, Runnable onSuccess) {
            return writeAndUploadArchive(archive, false, onSuccess);
        }
    }
}
