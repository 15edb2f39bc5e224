/*
 * Starts a recorder: it checks the managed-configuration marker, detects the platform scheduler,
 * configures upload, commands and packet handling, then builds the first session and a rotating
 * coordinator around it. Event listeners and packet sources all feed one capture target, which is
 * the coordinator itself on ordinary servers or a bounded buffer in front of it on Folia. After
 * registration, the developer API is published through the services manager and the provider, and
 * the capture loops for the detected platform start. Several fields assigned here are read later
 * from lambdas and inner classes registered during the same start-up.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;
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
import uk.co.pridenia.replaycore.internal.modern.mcb.dn;
import uk.co.pridenia.replaycore.internal.modern.mcb.hq;
import uk.co.pridenia.replaycore.internal.modern.mcb.hr;
import uk.co.pridenia.replaycore.internal.modern.mcb.hu;
import uk.co.pridenia.replaycore.internal.modern.mcb.ia;
import uk.co.pridenia.replaycore.internal.modern.mcb.ib;
import uk.co.pridenia.replaycore.recorder.core.clip.StandardReplayCoreApi;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;
import uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.KillReplayApi;
import uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.KillReplayRegistry;
import uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.ReplayCoreIntegrationManager;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {

    private final JavaPlugin host;

    private volatile dn managedConfigurationAuthority;

    private ar coordinator;
    private List<uk.co.pridenia.replaycore.internal.modern.mcb.v> hudKeyframeSources;
    private ModernBlockChangeListener blockListener;
    private ad captureTarget;

    /**
     * Shared with the automatic death-scene listener registered during start-up.
     */
    private final e deathSceneInterest = new e();

    /**
     * Set from the configuration authority check; when false, start-up also imports the local
     * configuration.
     */
    private volatile boolean unifiedManagedConfiguration;

    private hr rotationConfig = hr.a();

    /**
     * Passed to most listeners and packet sources, and consulted by the anticheat exemption
     * predicate by player UUID.
     */
    private final uk.co.pridenia.replaycore.internal.modern.mcb.by exemptPlayers =
            new uk.co.pridenia.replaycore.internal.modern.mcb.by();

    private final SubjectPrivacyRegistry subjectPrivacy = new SubjectPrivacyRegistry();

    private final KillReplayRegistry killReplayRegistry = new KillReplayRegistry();

    private ReplayCoreIntegrationManager integrationManager;

    private volatile uk.co.pridenia.replaycore.internal.modern.mcb.c captureArena;

    /**
     * Holds "0" until start-up replaces it with a hash for the arena world.
     */
    private String cloudWorldHash = "0";

    private ia platformScheduler;

    /**
     * Overwritten by resolveCaptureStrategy during start-up; volatile so other threads read the
     * resolved value.
     */
    private volatile uk.co.pridenia.replaycore.internal.modern.mcb.i captureStrategy =
            uk.co.pridenia.replaycore.internal.modern.mcb.i.PLAYER_CENTRIC;

    private uk.co.pridenia.replaycore.internal.modern.mcb.k combatFidelityConfig =
            uk.co.pridenia.replaycore.internal.modern.mcb.k.a();

    private StandardReplayCoreApi devApi;

    /**
     * Stamped just before the developer API is built.
     */
    private volatile Instant recordingStartedAt;
    /**
     * Taken from the platform scheduler; it selects the Folia or Bukkit branch at every fork in
     * start-up.
     */
    private boolean folia;

    /** Starts a Folia rotation baseline unless one is already being captured. */
    private final class d implements ar.a {
        /**
         * The arena whose baseline is rebuilt on each Folia rotation cut.
         */
        private final uk.co.pridenia.replaycore.internal.modern.mcb.c arena;

        d(uk.co.pridenia.replaycore.internal.modern.mcb.c arena) {
            this.arena = arena;
        }

        @Override
        public boolean a() {
            // Reports whether a Folia baseline capture is already in progress.
            return foliaRotationBaselineCapture != null;
        }

        @Override
        public boolean a(Consumer<ar.e> consumer) {
            // Only one baseline capture may run at a time; returning false tells the coordinator
            // that no new capture began.
            if (foliaRotationBaselineCapture != null) {
                return false;
            }
            beginFoliaRotationBaseline(arena, consumer);
            return true;
        }
    }

    private final class b implements hu {

        @Override
        public boolean a(hq archive, Runnable callback) {
            // Archives passed by the coordinator are written and uploaded with the flag set to
            // false, and the callback is forwarded unchanged.
            return writeAndUploadArchive(archive, false, callback);
        }
    }

    private final class c extends Command implements PluginIdentifiableCommand {
        c(String name) { super(name); }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            // All argument handling is delegated to the source-replays command handler.
            return sourceReplaysCommand.a(sender, args);
        }

        @Override
        public Plugin getPlugin() { return host; }
    }

    /**
     * Returns false only when the configuration authority cannot be verified or the cloud uploader
     * fails to configure; an unready PacketEvents or a failed session build returns true and
     * leaves the recorder idle.
     */
    private boolean startInternal() {
        // Defaults are written before any configuration value is read below.
        saveDefaultConfig();

        try {
            // An IOException here disables recording entirely, before any scheduler, listener or
            // session exists.
            unifiedManagedConfiguration = managedConfigurationAuthority().a();
        } catch (IOException ex) {
            getLogger()
                    .log(Level.SEVERE, "ReplayCore could not verify the Dashboard configuration authority"
                            + " marker. Recording is DISABLED. [RC-CONFIG-AUTHORITY]", ex);
            return false;
        }

        platformScheduler = ib.a(getServer());
        folia = platformScheduler.a();
        // Local configuration is imported only when the Dashboard does not manage configuration.
        if (!unifiedManagedConfiguration) {
            captureLocalConfigurationImport();
        }
        if (folia) {
            getSLF4JLogger().info("ReplayCore: Folia detected; using region-safe capture"
                    + " (GlobalRegionScheduler drain loop, per-entity samplers, concurrent fan-in buffers).");
        }

        if (!configureCloudUploader()) {
            return false;
        }

        configureAdminCommand();

        // Without PacketEvents, start-up stops here, so no session, coordinator or listeners are
        // created.
        if (!initPacketEvents()) {
            getLogger().info("ReplayCore modern recorder idle (PacketEvents not ready).");
            return true;
        }

        configureWalService();

        configureFinaliseExecutor();

        configureSourceReplaysCommand();
        configureRetentionAndRescan();
        configureUpdateNotify();

        // The arena is stored in a volatile field so later readers see the resolved value.
        uk.co.pridenia.replaycore.internal.modern.mcb.c arena = resolveArena();
        captureArena = arena;
        captureStrategy = resolveCaptureStrategy();
        getSLF4JLogger().debug("ReplayCore capture strategy resolved to {}.", captureStrategy);
        combatFidelityConfig = resolveCombatFidelityConfig();
        if (combatFidelityConfig.b()) {
            getSLF4JLogger().debug("ReplayCore combat-HD capture tier enabled ({}).", combatFidelityConfig);
        }

        // A missing world still yields a deterministic hash derived from the world name.
        World hashWorld = getServer().getWorld(arena.a());
        if (hashWorld == null) {
            getSLF4JLogger().warn("World '{}' not found at session start; baseline snapshots will be empty.",
                    arena.a());
            // The hash is taken from the arena's world name alone, so the same name always yields
            // the same value.
            cloudWorldHash = sha256Hex(arena.a());
        } else {
            // A loaded world may carry a configured hash; otherwise a default is chosen by that
            // helper.
            cloudWorldHash = configuredWorldHashOrDefault(hashWorld);
        }

        // On Folia the session is built unstarted; its baseline is captured asynchronously further below.
        uk.co.pridenia.replaycore.internal.modern.mcb.ai matchMetadata = null;
        ar.e initialSession;
        try {
            // On Folia both the match metadata and an unstarted session are built here; they are
            // handed to beginFoliaBaselineCapture at the end of start-up.
            if (folia) {
                matchMetadata = buildMatchMetadata(arena);
                initialSession = buildUnstartedFoliaSession(arena);
            } else {
                initialSession = buildStartedSession(arena, false);
            }
        } catch (IOException ex) {
            // Returning true here keeps the plugin enabled but skips the coordinator, listeners
            // and API registration.
            getSLF4JLogger().error("Failed to start recording session: {}", ex.getMessage());
            return true;
        }

        rotationConfig = resolveRotationConfig();
        b archiveWriter = new b();
        // The rotation builder differs by platform: Folia rejects synchronous rebuilds, while
        // Bukkit builds a started session with the flag set to true, unlike the initial build,
        // which passes false.
        coordinator = new ar(initialSession,
                folia ? this::rejectSynchronousFoliaRotationBuild : () -> buildStartedSession(arena, true),
                archiveWriter, rotationConfig, message -> getSLF4JLogger().info(message),
                message -> getSLF4JLogger().warn(message));
        coordinator.a(this::trackScopeRotation);
        // The Folia baseline starter is attached only when rotation is enabled, so Folia rotation
        // cuts can rebuild the baseline.
        if (folia && rotationConfig.b()) {
            coordinator.a(new d(arena));
        }
        if (rotationConfig.b()) {
            getSLF4JLogger().debug("ReplayCore session rotation enabled ({}).", rotationConfig);
            if (folia) {
                getSLF4JLogger().info("ReplayCore session rotation is enabled on Folia"
                        + " (recording.rotation.folia-regionised); each cut rebuilds the arena baseline on the"
                        + " owning region threads.");
            }
        }

        // Folia buffers region-thread capture in front of the coordinator.
        j foliaBuffer = null;
        if (folia) {
            String foliaWorldName = arena.a();
            // Defaults when unset: 65536 block entries, 8192 events, 1024 players and 20000
            // entities per tick.
            int blockQueueCapacity = getConfig().getInt("capture.folia-block-queue-capacity", 65536);
            int eventQueueCapacity = getConfig().getInt("capture.folia-event-queue-capacity", 8192);
            int maxPlayersPerTick = getConfig().getInt("capture.max-players-per-tick", 1024);
            int maxEntitiesPerTick = getConfig().getInt("capture.max-entities-per-tick", 20000);
            // The world is looked up by name on each call, so the buffer works with whatever world
            // is loaded at that time.
            foliaBuffer = new j(coordinator, message -> getSLF4JLogger().warn(message),
                    () -> bk.a(getServer().getWorld(foliaWorldName)), blockQueueCapacity, eventQueueCapacity,
                    maxPlayersPerTick, maxEntitiesPerTick);
            // Every listener below writes to captureTarget, so on Folia all capture goes through
            // the buffer before it reaches the coordinator.
            captureTarget = foliaBuffer;
        } else {
            captureTarget = coordinator;
        }

        // The block listener is also passed to the death-scene and sculk listeners, so it must
        // exist before they are registered.
        blockListener = new ModernBlockChangeListener(captureTarget, arena, folia, host, platformScheduler);
        getServer().getPluginManager().registerEvents(blockListener, host);
        getServer().getPluginManager()
                .registerEvents(new AutomaticDeathSceneCapture(captureTarget, blockListener, arena, host,
                        platformScheduler, deathSceneInterest, coordinator), host);
        try {
            // The sculk shrieker listener needs an event that older servers do not have.
            Class.forName("org.bukkit.event.block.BlockReceiveGameEvent", false, host.getClass().getClassLoader());
            getServer().getPluginManager().registerEvents(new ModernSculkShriekerListener(blockListener), host);
        } catch (Throwable throwable) {
            ac.a("ModernRecorderRuntime#registerModernSculkShriekerListener", throwable);
        }

        // Read from recording.vanished-players, which defaults to "exclude".
        boolean excludeVanished = bx.a(getConfig().getString("recording.vanished-players", "exclude"));
        bo privacyConfig = bo.a(getConfig().getConfigurationSection("privacy"));
        getServer().getPluginManager()
                .registerEvents(new ModernCombatListener(captureTarget, arena, privacyConfig, excludeVanished,
                        exemptPlayers, folia), host);
        // Listeners in try blocks are optional: a failure is reported through ac.a and the rest
        // still register.
        try {
            getServer().getPluginManager()
                    .registerEvents(new ModernChatListener(captureTarget, arena, privacyConfig, excludeVanished,
                            exemptPlayers), host);
        } catch (Throwable throwable) {
            ac.a("ModernRecorderRuntime#registerModernChatListener", throwable);
        }
        try {
            getServer().getPluginManager()
                    .registerEvents(new ModernSystemChatListener(captureTarget, privacyConfig, excludeVanished,
                            exemptPlayers), host);
        } catch (Throwable throwable) {
            ac.a("ModernRecorderRuntime#registerModernSystemChatListener", throwable);
        }
        getServer().getPluginManager()
                .registerEvents(new ModernEntityEventListener(captureTarget, arena, excludeVanished, exemptPlayers),
                        host);
        getServer().getPluginManager()
                .registerEvents(new ModernGameModeListener(captureTarget, excludeVanished, exemptPlayers), host);
        try {
            getServer().getPluginManager()
                    .registerEvents(new ModernPotionEffectListener(captureTarget, arena, excludeVanished,
                            exemptPlayers), host);
        } catch (Throwable throwable) {
            ac.a("ModernRecorderRuntime#registerModernPotionEffectListener", throwable);
        }
        try {
            getServer().getPluginManager()
                    .registerEvents(new ModernMountListener(captureTarget, arena, excludeVanished, exemptPlayers),
                            host);
        } catch (Throwable throwable) {
            ac.a("ModernRecorderRuntime#registerModernMountListener", throwable);
        }
        getServer().getPluginManager()
                .registerEvents(new ModernSoundListener(captureTarget, arena, excludeVanished, exemptPlayers), host);
        getServer().getPluginManager()
                .registerEvents(new ModernAnvilListener(captureTarget, arena, excludeVanished, exemptPlayers), host);
        getServer().getPluginManager()
                .registerEvents(new ModernProjectileAoeListener(captureTarget, arena, excludeVanished,
                        exemptPlayers), host);
        try {
            getServer().getPluginManager()
                    .registerEvents(new ModernEntityPlaceListener(captureTarget, arena, excludeVanished,
                            exemptPlayers), host);
        } catch (Throwable throwable) {
            ac.a("ModernRecorderRuntime#registerModernEntityPlaceListener", throwable);
        }
        try {
            getServer().getPluginManager()
                    .registerEvents(new ModernKnockbackListener(captureTarget, arena, excludeVanished,
                            exemptPlayers), host);
        } catch (Throwable throwable) {
            ac.a("ModernRecorderRuntime#registerModernKnockbackListener", throwable);
        }

        // These sources talk to the coordinator directly, not to captureTarget, so they bypass the
        // Folia buffer.
        ak entityMetaSource = new ak(coordinator, excludeVanished, exemptPlayers);
        az movementSource = new az(coordinator);
        z hudStateSource = new z(coordinator);
        String hudWorldName = arena.a();
        // Looks up the world by name each time it is asked, so the source never holds a World
        // reference.
        bi playerStateSource = new bi(coordinator, () -> getServer().getWorld(hudWorldName));

        // The client settings listener is registered only if PacketEvents reports ready again at
        // this point.
        if (initPacketEvents()) {
            registerClientSettingsPacketListener();
        }

        bc titleActionBarSource = new bc(coordinator, excludeVanished, exemptPlayers);
        registerTitleActionBarPacketListener(titleActionBarSource);
        be titleClearSource = new be(coordinator, excludeVanished, exemptPlayers);
        registerTitleClearPacketListener(titleClearSource);

        au scoreboardSource = new au(coordinator, excludeVanished, exemptPlayers);
        registerScoreboardPacketListener(scoreboardSource);
        getServer().getPluginManager().registerEvents(new ModernScoreboardLifecycleListener(scoreboardSource), host);
        // Seed the scoreboard source with players who are already online.
        for (Player player : getServer().getOnlinePlayers()) {
            scoreboardSource.a(player.getUniqueId());
            scoreboardSource.a(player);
        }

        ai mapSource = new ai(coordinator, excludeVanished, exemptPlayers);
        registerMapPacketListener(mapSource);

        aa bossEventSource = new aa(coordinator);
        registerBossEventPacketListener(bossEventSource);

        // The four HUD sources are handed to the coordinator in this order for keyframe
        // collection.
        hudKeyframeSources = Arrays.asList(hudStateSource, bossEventSource, playerStateSource, scoreboardSource);
        coordinator.a().a(hudKeyframeSources);

        ba soundSource = new ba(coordinator, arena);
        registerSoundPacketListener(soundSource);

        String blockWorldName = arena.a();
        w blockSource = new w(
                new w.a() {
                    @Override
                    public boolean a() {
                        // Reads the captureTarget field at call time, so block capture follows
                        // whatever target start-up assigned.
                        return captureTarget.isRecordingActive();
                    }

                    @Override
                    public void a(World world, int x, int y, int z) {
                        blockListener.captureBlockAt(world, x, y, z);
                    }
                }, arena, host, platformScheduler,
                () -> getServer().getWorld(blockWorldName), getConfig().getBoolean("capture.chunk-resend-capture", true));
        registerBlockChangePacketListener(blockSource);

        am particleSource = new am(coordinator, arena);
        registerParticlePacketListener(particleSource);
        try {
            getServer().getPluginManager()
                    .registerEvents(new ModernParticleBukkitListener(particleSource, arena, excludeVanished,
                            exemptPlayers), host);
        } catch (Throwable throwable) {
            ac.a("ModernRecorderRuntime#registerModernParticleBukkitListener", throwable);
        }

        ax swingPoller = new ax(coordinator, getServer());
        bt packetSwingSource = new bt();
        // Swing animations reach the packet swing source through a Bukkit listener; the poller
        // samples the coordinator separately.
        getServer().getPluginManager().registerEvents(new ModernPlayerAnimationListener(packetSwingSource), host);

        // The kill-replay registry is published so other plugins can obtain it through the
        // services manager.
        getServer().getServicesManager().register(KillReplayApi.class, killReplayRegistry, host, ServicePriority.Normal);

        String linkTemplate = getConfig().getString("integrations.kill-replay-message", "[Click to view replay]");
        integrationManager = new ReplayCoreIntegrationManager(host, captureTarget, getSLF4JLogger(), killReplayRegistry,
                linkTemplate);
        // A player counts as exempt when their UUID is in exemptPlayers, or when vanished players
        // are excluded and that player is vanished; a null UUID resolves to no player.
        integrationManager.configureAnticheat(parseAnticheatConfig(),
                this::triggerAnticheatClip,
                player -> exemptPlayers.a(player.getUniqueId())
                        || excludeVanished && bx.a(player),
                task -> platformScheduler.a(host, task),
                uuid -> uuid == null ? null : getServer().getPlayer(uuid));
        // Integrations are activated only after anticheat is configured, so the clip trigger and
        // exemption rules are in place first.
        integrationManager.activateAll();

        recordingStartedAt = Instant.now();
        devApi = StandardReplayCoreApi.builder()
                .timeline(bookmark -> bookmark != null && captureTarget != null && captureTarget.emitBookmark(toModernBookmark(bookmark)))
                .currentSession(this::snapshotRecordingSession).currentTick(this::resolveCurrentTick)
                .killReplay(victim -> killReplayRegistry.latestKillReplayWithWebUrl(victim).map(replay -> new uk.co.pridenia.replaycore.api.plugin.KillReplay(replay.replayId(), replay.command(),
                        replay.expiresAtMillis(), replay.webUrl()))).listenerErrorSink(failure -> getSLF4JLogger()
                        .warn("A ReplayCore developer-API listener threw; it was isolated.", failure))
                .subjectPrivacy(subjectPrivacy).build();
        // The timeline and the full API are registered separately, so callers can look up either
        // interface.
        getServer().getServicesManager().register(ReplayCoreTimelineApi.class, devApi.timeline(), host, ServicePriority.Normal);
        getServer().getServicesManager().register(ReplayCoreApi.class, devApi, host, ServicePriority.Normal);
        // The public kill-replay service is registered only when the developer API provides one.
        devApi.killReplay().ifPresent(linkService -> getServer().getServicesManager().register(uk.co.pridenia.replaycore.api.plugin.KillReplayApi.class, linkService,
                host, ServicePriority.Normal));
        // The provider is set before the started event fires, so listeners can already reach the
        // API through it.
        ReplayCoreProvider.set(devApi);
        RecordingSession confirmedSession = snapshotRecordingSession();
        // The started event fires only when a session snapshot is available.
        if (confirmedSession != null) devApi.fireRecordingStarted(confirmedSession);

        // These steps run after the API is published, so they can use the coordinator, capture
        // target and integrations already in place.
        configureCategoryTriggers();
        configureCaptureConfigPolling();
        configureServerResolvedConfigRefresh();
        configureDeathCam();
        configureClips();
        configureMatchScopes();
        configureWorldEditCapture(arena);
        // Folia starts region-safe capture with the buffer and then assembles the baseline
        // asynchronously from the unstarted session; Bukkit starts capture on the already-started
        // session.
        if (folia) {
            startFoliaCapture(arena, packetSwingSource, excludeVanished, foliaBuffer, entityMetaSource, movementSource,
                    hudStateSource, bossEventSource, playerStateSource, titleActionBarSource, titleClearSource,
                    scoreboardSource, soundSource, mapSource, blockSource, particleSource, swingPoller);
            beginFoliaBaselineCapture(arena, matchMetadata, initialSession.a());
            getSLF4JLogger().info(
                    "ReplayCore modern recorder enabled (arena={}); assembling the arena baseline asynchronously (region-safe).",
                    arena);
        } else {
            startBukkitCapture(arena, packetSwingSource, excludeVanished, entityMetaSource, movementSource,
                    hudStateSource, bossEventSource, playerStateSource, titleActionBarSource, titleClearSource,
                    scoreboardSource, soundSource, mapSource, blockSource, particleSource, swingPoller);
            getSLF4JLogger().info("ReplayCore modern recorder started (arena={}).", arena);
        }
        return true;
    }
}
