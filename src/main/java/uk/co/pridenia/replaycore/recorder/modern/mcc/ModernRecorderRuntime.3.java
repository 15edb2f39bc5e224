package uk.co.pridenia.replaycore.recorder.modern.mcc;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.internal.modern.mcc.en;
import uk.co.pridenia.replaycore.internal.modern.mcc.hq;
import uk.co.pridenia.replaycore.internal.modern.mcc.hu;
import uk.co.pridenia.replaycore.internal.modern.mcc.ia;
import uk.co.pridenia.replaycore.internal.modern.mcc.ic;
import uk.co.pridenia.replaycore.internal.modern.mcc.im;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

/**
 * The recorder runtime for current Paper and Folia servers. It implements the
 * {@link RecorderRuntime} contract; packet-based capture goes through
 * {@link PacketEventsPresence} and stays dormant when PacketEvents is not ready.
 */
public final class ModernRecorderRuntime implements RecorderRuntime {

    private final JavaPlugin host;
    /** Write-ahead log service; {@code null} until {@link #configureWalService()} runs. */
    private im walService;
    /** Bounded finalisation pool; {@code null} until {@link #configureFinaliseExecutor()} runs. */
    private ExecutorService finaliseExecutor;
    /** Extra-world terrain-serialisation pool, made of low-priority daemon threads. */
    private ExecutorService extraWorldSerialiseExecutor;
    private ar coordinator;
    /** HUD keyframe sources handed to each session shell when present. */
    private List<uk.co.pridenia.replaycore.internal.modern.mcc.v> hudKeyframeSources;
    /** Death-scene interest shared with every entity tracker. */
    private final e deathSceneInterest = new e();
    /** Spool of written archives awaiting upload. */
    private en uploadSpool;
    /** Recorder pause / arm controls. */
    private final uk.co.pridenia.replaycore.internal.modern.mcc.bw captureControls =
            new uk.co.pridenia.replaycore.internal.modern.mcc.bw();
    /** Players exempt from recording. */
    private final uk.co.pridenia.replaycore.internal.modern.mcc.by exemptPlayers =
            new uk.co.pridenia.replaycore.internal.modern.mcc.by();
    /** Quit handling for exempt players. */
    private ExemptPlayerListener exemptListener;
    /** Subject privacy registry, shared by the Bukkit and the Folia capture paths. */
    private final SubjectPrivacyRegistry subjectPrivacy = new SubjectPrivacyRegistry();
    /** The capture gate consulted on every tick before any frame is captured. */
    private final AtomicReference<uk.co.pridenia.replaycore.internal.modern.mcc.u> captureGate =
            new AtomicReference<>(uk.co.pridenia.replaycore.internal.modern.mcc.u.a());
    /** Optional death-cam flow, advanced on every captured tick. */
    private uk.co.pridenia.replaycore.recorder.modern.mcc.deathcam.b deathCamFlow;
    /** Tick-to-wall-clock index for clips; {@code null} when not set. */
    private TickWallIndex clipTickWallIndex;
    /** The scheduler abstraction in use (Folia regional or Bukkit). */
    private ia platformScheduler;
    private ic tickTask;
    /** Incremented on every executed capture tick. */
    private volatile long captureTickCounter;
    /** Latest online player count seen by the capture tick. */
    private volatile int cachedOnlinePlayerCount = -1;
    /** Folia capture lifecycle; set by {@link #startFoliaCapture}. */
    private FoliaCaptureLifecycle foliaLifecycle;
    /** True when running on Folia (regional scheduling). */
    private boolean folia;
    /** True once {@link #initPacketEvents()} found PacketEvents ready. */
    private boolean packetEventsReady;
    /** Guards the one-time PacketEvents probe. */
    private boolean packetEventsProbed;

    /** Combat fidelity configuration, combined with the capture controls' arm state per session. */
    private uk.co.pridenia.replaycore.internal.modern.mcc.k combatFidelityConfig =
            uk.co.pridenia.replaycore.internal.modern.mcc.k.a();

    /** Adapts {@link #writeAndUploadArchive(hq, boolean, Runnable)} to the {@link hu} callback. */
    private final class ArchiveSaver implements hu {
        @Override
        public boolean a(hq archive, Runnable onPublished) {
            // The saver always passes false as the second argument.
            return writeAndUploadArchive(archive, false, onPublished);
        }
    }

    /** Command that delegates to the replays command handler. */
    private final class ReplayCommand extends Command implements PluginIdentifiableCommand {
        ReplayCommand(String name) {
            super(name);
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            return sourceReplaysCommand.a(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            // Returning host ties the command to this plugin.
            return host;
        }
    }

    /**
     * Registers the Bukkit capture listeners and schedules the capture task that
     * drives every sampler once per tick.
     */
    private void startBukkitCapture(uk.co.pridenia.replaycore.internal.modern.mcc.c c, bt hurtSub,
        boolean track, ak scoreboard, az hud,
        z inventory, aa bossBar,
        bi title, bc titleDelivery,
        be titleClear, au stateSink,
        ba sound, ai mapSampler,
        w blockChange, am particle,
        ax border) {
        uk.co.pridenia.replaycore.internal.modern.mcc.x hurtSampler =
            new uk.co.pridenia.replaycore.internal.modern.mcc.x();
        getServer().getPluginManager()
            .registerEvents(new ModernEntityHurtListener(hurtSampler::b), host);
        registerCaptureGateListener();
        registerExemptListener();
        ao tracker = new ao(c, hurtSub, track, this.exemptPlayers, hurtSampler, subjectPrivacy);
        ag entityTracker = new ag(c, hurtSampler, this.deathSceneInterest);
        if (this.exemptListener != null) {
            this.exemptListener.wireQuitTrackers(tracker::c, this::currentVitalsDeltaTracker);
        }
        final uk.co.pridenia.replaycore.internal.modern.mcc.ax playersGate =
            uk.co.pridenia.replaycore.internal.modern.mcc.ax
                .a(getConfig().getBoolean("recording.record-only-when-players-online", true));
        // The task runs with a one-tick delay and a one-tick period, so every sampler below is
        // driven once per server tick. The counter goes up before the try, so it counts every run,
        // including ticks where capture is gated off or a sampler throws.
        this.tickTask = this.platformScheduler.a(this.host, () -> {
            this.captureTickCounter++;
            try {
                // These two steps run before any gate is checked, so they keep progressing while
                // capture is paused or no players are online.
                retryExternalSubjectSegment();
                advancePendingRotationBaseline();
                final int playerCount = getServer().getOnlinePlayers().size();
                // The cached count is refreshed on every tick before gating, so readers see a
                // current value even while capture is held back.
                cachedOnlinePlayerCount = playerCount;
                // Capture runs only when the controls allow it, the players-online
                // gate is open and the capture gate releases this tick.
                final boolean policyAllows = this.captureControls.e();
                // The players-online gate is open only when the controls allow capture and
                // playersGate.a returns false for this count.
                final boolean gate =
                    policyAllows && !playersGate.a(playerCount);
                // Because of the short-circuit, resolveCurrentTick and the capture gate are
                // consulted only on ticks that already passed both earlier checks.
                final boolean release = gate
                    && this.captureGate.get().b(resolveCurrentTick());
                // The state sink is told the outcome before the early returns below, so it also
                // sees the ticks that do not release.
                stateSink.a(release);
                if (!policyAllows) {
                    return;
                }
                if (!gate) {
                    return;
                }
                if (!release) {
                    return;
                }
                // The coordinator's world is updated before the trackers are read, so the frame
                // built next uses the world of this tick.
                this.coordinator.a(bk.a(getServer().getWorld(c.a())));
                // Players and entities are read once per tick and reused by the death-cam feed
                // below, so both consumers see the same snapshot.
                final List<uk.co.pridenia.replaycore.internal.modern.mcc.ao> players = tracker.a();
                final List<uk.co.pridenia.replaycore.internal.modern.mcc.q> entities = entityTracker.a();
                trackScopeRotation(() -> this.coordinator.a(players, entities));
                scoreboard.a();
                hud.a();
                inventory.a();
                bossBar.a();
                title.a();
                titleDelivery.a();
                titleClear.a();
                sound.a();
                mapSampler.a();
                blockChange.d();
                particle.a();
                hurtSub.a();
                hurtSampler.a();
                border.a();
                if (this.deathCamFlow != null) {
                    // The death-cam flow is advanced with wall-clock millis rather than the tick
                    // counter.
                    this.deathCamFlow.a(System.currentTimeMillis());
                }
                feedDeathCamFrame(players, entities);
            } catch (Throwable t) {
                ac.a("ModernRecorderRuntime#bukkitCaptureTick", t);
            }
        }, 1L, 1L);
    }

    /**
     * Starts region-bound capture on Folia: builds the {@link FoliaCaptureLifecycle},
     * tracks the players and entities already present, and schedules the per-tick
     * capture task.
     */
    private void startFoliaCapture(uk.co.pridenia.replaycore.internal.modern.mcc.c c,
        bt hurtSub, boolean track,
        j playerSource, ak scoreboard,
        az hud, z inventory,
        aa bossBar, bi title,
        bc titleDelivery,
        be titleClear,
        au stateSink,
        ba sound, ai mapSampler,
        w blockChange, am particle,
        ax border) {
        final p hurtSampler = new p();
        getServer().getPluginManager()
            .registerEvents(new ModernEntityHurtListener(hurtSampler), host);
        registerCaptureGateListener();
        registerExemptListener();
        // The margin defaults to 2 chunks and the hysteresis to 3 misses when the settings are
        // absent.
        final int foliaMargin = getConfig().getInt("capture.folia.sampler-margin-chunks", 2);
        final int foliaHysteresis = getConfig().getInt("capture.folia.sampler-hysteresis-misses", 3);
        final l bounds =
            new l(c, foliaMargin, foliaHysteresis);
        this.foliaLifecycle = new FoliaCaptureLifecycle(
            this.host, this.platformScheduler, c, hurtSub, track, hurtSampler,
            playerSource, this.exemptPlayers, bounds, subjectPrivacy);
        getServer().getPluginManager().registerEvents(this.foliaLifecycle, this.host);
        if (this.exemptListener != null) {
            // No player quit tracker is passed here because the Folia path builds no ao tracker;
            // only the vitals tracker is wired.
            this.exemptListener.wireQuitTrackers(null, this::currentVitalsDeltaTracker);
        }
        final uk.co.pridenia.replaycore.internal.modern.mcc.ax playersGate =
            uk.co.pridenia.replaycore.internal.modern.mcc.ax
                .a(getConfig().getBoolean("recording.record-only-when-players-online", true));
        // Players already online are tracked explicitly.
        for (final Player p : getServer().getOnlinePlayers()) {
            this.foliaLifecycle.trackPlayer(p);
        }
        // Entities already in loaded chunks get an explicit sweep here.
        for (final World world : getServer().getWorlds()) {
            // Each world has its own try, so a world whose entity list cannot be read does not
            // stop the sweep of the remaining worlds.
            try {
                for (final Entity existing : world.getEntities()) {
                    this.foliaLifecycle.trackEntity(existing);
                }
            } catch (final RuntimeException ex) {
                // Such entities are tracked from their next chunk load instead.
                getSLF4JLogger().warn("ReplayCore: could not sweep pre-existing entities in world {} at enable ({}); entities already in loaded chunks are tracked from their next chunk load.",
                    world.getName(), ex.getMessage());
            }
        }
        // The Folia tick keeps the Bukkit tick's gating order, but it neither sets a coordinator
        // world nor advances a rotation baseline. Players and entities come from playerSource.
        this.tickTask = this.platformScheduler.a(this.host, () -> {
            this.captureTickCounter++;
            try {
                retryExternalSubjectSegment();
                final int playerCount2 = getServer().getOnlinePlayers().size();
                this.cachedOnlinePlayerCount = playerCount2;
                // Capture runs only when the controls allow it, the players-online
                // gate is open and the capture gate releases this tick.
                final boolean policyAllows2 = this.captureControls.e();
                final boolean gate =
                    policyAllows2 && !playersGate.a(playerCount2);
                final boolean release = gate
                    && this.captureGate.get().b(resolveCurrentTick());
                stateSink.a(release);
                if (!policyAllows2) {
                    return;
                }
                if (!gate) {
                    return;
                }
                if (!release) {
                    return;
                }
                trackScopeRotation(playerSource::a);
                scoreboard.a();
                hud.a();
                inventory.a();
                bossBar.a();
                title.a();
                titleDelivery.a();
                titleClear.a();
                sound.a();
                mapSampler.a();
                blockChange.d();
                particle.a();
                hurtSub.a();
                hurtSampler.a();
                border.a();
                if (this.deathCamFlow != null) {
                    this.deathCamFlow.a(System.currentTimeMillis());
                }
                // The death-cam frame is fed from the player source's own lists instead of a
                // per-tick snapshot.
                feedDeathCamFrame(playerSource.b(), playerSource.c());
            } catch (Throwable t) {
                ac.a("ModernRecorderRuntime#foliaCaptureTick", t);
            }
        }, 1L, 1L);
    }

    /**
     * Probes the external PacketEvents plugin once and records whether it is ready.
     * Later calls return the cached result.
     *
     * @return {@code true} when PacketEvents is ready and the packet recorders can attach
     */
    private boolean initPacketEvents() {
        if (this.packetEventsProbed) {
            return this.packetEventsReady;
        }
        // The probe is marked as done before it runs, so a probe that throws is never retried.
        // Later calls return the cached false.
        this.packetEventsProbed = true;
        try {
            final var result = PacketEventsPresence.probe(this.host, true);
            if (result.status() == PacketEventsPresence.Status.READY) {
                this.packetEventsReady = true;
                getLogger().info(
                    "ReplayCore: PacketEvents %s ready (external plugin)."
                        .formatted(result.installedVersion()));
                return true;
            }
            this.packetEventsReady = false;
            final String detail = result.detail();
            // A null or empty detail falls back to the generic waiting message, so a not-ready
            // result is never logged as a blank line.
            final String reason = detail == null || detail.isEmpty()
                ? "ReplayCore: PacketEvents is not ready; modern recording is waiting."
                : detail;
            getLogger().severe(reason);
            return false;
        } catch (final Throwable t) {
            this.packetEventsReady = false;
            ac.a("ModernRecorderRuntime#initPacketEvents", t);
            getLogger().severe("ReplayCore: PacketEvents is present but not ready. [RC-PACKETEVENTS-002]");
            return false;
        }
    }

    /**
     * Registers the title / action-bar packet listener on PacketEvents and logs
     * whether it attached; the capture stays dormant when it did not.
     */
    private void registerTitleActionBarPacketListener(final bc titleSampler) {
        // Each packet listener registration catches its own Throwable, so one listener that fails
        // to attach does not stop the others from registering.
        try {
            if (bv.a(titleSampler)) {
                getSLF4JLogger().info("ReplayCore: title / action-bar packet capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised on this server; title / action-bar capture is dormant until a PacketEvents bootstrap is present (boss bars + world border are unaffected).");
            }
        } catch (final Throwable t) {
            ac.a("ModernRecorderRuntime#registerTitleActionBarPacketListener", t);
        }
    }

    /**
     * Registers the client-settings packet listener on PacketEvents and logs
     * whether it attached; the capture stays dormant when it did not.
     */
    private void registerClientSettingsPacketListener() {
        try {
            if (uk.co.pridenia.replaycore.recorder.modern.mcc.d.a()) {
                getSLF4JLogger().info("ReplayCore: client-settings packet capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised; client-settings capture is dormant.");
            }
        } catch (final Throwable t) {
            ac.a("ModernRecorderRuntime#registerClientSettingsPacketListener", t);
        }
    }

    /**
     * Registers the per-player scoreboard packet listener on PacketEvents and logs
     * whether it attached; the capture stays dormant when it did not.
     */
    private void registerScoreboardPacketListener(final au scoreboardSampler) {
        try {
            if (br.a(scoreboardSampler)) {
                getSLF4JLogger().info("ReplayCore: per-player scoreboard packet capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised on this server; per-player scoreboard capture is dormant until a PacketEvents bootstrap is present (the whole-server sidebar capture is unaffected).");
            }
        } catch (final Throwable t) {
            ac.a("ModernRecorderRuntime#registerScoreboardPacketListener", t);
        }
    }

    /**
     * Registers the filled-map packet listener on PacketEvents and logs whether it
     * attached; the capture stays dormant when it did not.
     */
    private void registerMapPacketListener(final ai mapSampler) {
        try {
            if (t.a(mapSampler)) {
                getSLF4JLogger().info("ReplayCore: filled-map packet capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised; filled-map content capture is dormant.");
            }
        } catch (final Throwable t) {
            ac.a("ModernRecorderRuntime#registerMapPacketListener", t);
        }
    }

    /**
     * Registers the sound packet listener on PacketEvents and logs whether it
     * attached; the capture stays dormant when it did not.
     */
    private void registerSoundPacketListener(final ba soundSampler) {
        try {
            if (bs.a(soundSampler)) {
                getSLF4JLogger().info("ReplayCore: packet sound capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised on this server; packet sound capture is dormant until a PacketEvents bootstrap is present (the curated event-derived sound capture is unaffected).");
            }
        } catch (final Throwable t) {
            ac.a("ModernRecorderRuntime#registerSoundPacketListener", t);
        }
    }

    /**
     * Registers the block-change packet listener on PacketEvents and logs whether
     * it attached; the capture stays dormant when it did not.
     */
    private void registerBlockChangePacketListener(final w blockChange) {
        try {
            if (uk.co.pridenia.replaycore.recorder.modern.mcc.a.a(blockChange)) {
                getSLF4JLogger().info("ReplayCore: packet block-change capture registered (PacketEvents); WorldEdit/FAWE and direct block writes are now recorded.");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised on this server; packet block-change capture is dormant until a PacketEvents bootstrap is present (the Bukkit-event block capture and the WorldEdit-API hook are unaffected).");
            }
        } catch (final Throwable t) {
            ac.a("ModernRecorderRuntime#registerBlockChangePacketListener", t);
        }
    }

    /**
     * Registers the vanilla boss-bar packet listener on PacketEvents and logs
     * whether it attached; the capture stays dormant when it did not.
     */
    private void registerBossEventPacketListener(final aa bossBarSampler) {
        try {
            if (uk.co.pridenia.replaycore.recorder.modern.mcc.c.a(bossBarSampler)) {
                getSLF4JLogger().info("ReplayCore: vanilla boss-bar packet capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised on this server; vanilla boss-bar packet capture is dormant until a PacketEvents bootstrap is present (the keyed-bar registry capture is unaffected).");
            }
        } catch (final Throwable t) {
            ac.a("ModernRecorderRuntime#registerBossEventPacketListener", t);
        }
    }

    /**
     * Registers the title-clear packet listener on PacketEvents and logs whether
     * it attached; the capture stays dormant when it did not.
     */
    private void registerTitleClearPacketListener(final be titleClearSampler) {
        try {
            if (bw.a(titleClearSampler)) {
                getSLF4JLogger().info("ReplayCore: title-clear packet capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised on this server; title-clear capture is dormant until a PacketEvents bootstrap is present (the title / action-bar capture is unaffected).");
            }
        } catch (final Throwable t) {
            ac.a("ModernRecorderRuntime#registerTitleClearPacketListener", t);
        }
    }

    /**
     * Registers the particle packet listener on PacketEvents and logs whether it
     * attached; the capture stays dormant when it did not.
     */
    private void registerParticlePacketListener(final am particleSampler) {
        try {
            if (bn.a(particleSampler)) {
                getSLF4JLogger().info("ReplayCore: particle packet capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised on this server; particle capture is dormant until a PacketEvents bootstrap is present.");
            }
        } catch (final Throwable t) {
            ac.a("ModernRecorderRuntime#registerParticlePacketListener", t);
        }
    }

    /**
     * Builds the upload spool and the recovery publisher and constructs
     * {@link #walService}. Recovered recordings go to a {@code recovered}
     * subdirectory of the WAL directory.
     */
    private void configureWalService() {
        final Path walDir = new File(getDataFolder(), "wal").toPath();
        final Path walRecoveryDir = new File(getDataFolder(), "wal" + File.separator + "recovered").toPath();
        final Path recordingsDir = new File(getDataFolder(), "recordings").toPath();
        // The upload spool has to exist before the recovery enqueuer, which is handed this spool.
        this.uploadSpool = new en(recordingsDir, msg -> getSLF4JLogger().warn(msg));
        final aq recoveryEnqueue = new aq(recordingsDir, this.uploadSpool, getSLF4JLogger());
        // The WAL service gets the recovery publisher, the enqueuer and the minimum duration
        // together. Recovered recordings are written under the recovered subdirectory, and the
        // enqueuer writes under recordings.
        this.walService = im.a(walDir, new bh(getSLF4JLogger(), walRecoveryDir), recoveryEnqueue, configuredRecoveryMinimumDurationMillis());
        getSLF4JLogger().info("ReplayCore WAL durable at {} (crash recovery enabled; recovered recordings are rebuilt into uploadable archives).", walDir.toAbsolutePath());
    }

    /** Minimum recovered-recording duration in millis; a negative setting disables the guard. */
    private long configuredRecoveryMinimumDurationMillis() {
        // With the default of 10 seconds this returns 10000 ms. Zero also yields 0 ms, the same
        // value a negative setting is clamped to.
        final int seconds = getConfig().getInt("recording.recovery.minimum-duration-seconds", 10);
        if (seconds < 0) {
            getSLF4JLogger().warn("recording.recovery.minimum-duration-seconds={} is negative; disabling the short-recovery guard.", seconds);
            return 0L;
        }
        return java.util.concurrent.TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * Builds the bounded finalisation pool (queue of 16, non-daemon threads) and the
     * extra-world terrain-serialisation pool (daemon threads below normal priority).
     */
    private void configureFinaliseExecutor() {
        // Both pools use this same worker count.
        final int workers = ModernRecorderPlugin.finalisePoolSize(Runtime.getRuntime().availableProcessors());
        final AtomicInteger threadCounter = new AtomicInteger();
        final ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                // Thread names are numbered from 1 upward.
                final Thread t = new Thread(r, "replaycore-modern-finalise-" + threadCounter.incrementAndGet());
                // These are non-daemon threads, so the JVM does not exit while one is alive. The
                // pool has to be shut down for the server to stop cleanly.
                t.setDaemon(false);
                return t;
            }
        };
        // Core and maximum size are equal, so the pool never grows past workers. With the default
        // abort policy, a submission made while every worker is busy and 16 tasks are queued
        // throws RejectedExecutionException.
        this.finaliseExecutor = new ThreadPoolExecutor(
            workers, workers, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(16),
            factory
        );
        getSLF4JLogger().debug("ReplayCore finalisation pool sized {} (spec 6.4, queue 16).", workers);
        final AtomicInteger terrainCounter = new AtomicInteger();
        // The pool comes from newFixedThreadPool, which has an unbounded queue, so terrain work is
        // queued and never rejected.
        this.extraWorldSerialiseExecutor = Executors.newFixedThreadPool(workers, new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                final Thread t = new Thread(r, "replaycore-terrain-modern-" + terrainCounter.incrementAndGet());
                // As daemons, these threads do not hold the JVM open, so queued terrain work can
                // be dropped at shutdown.
                t.setDaemon(true);
                // One step below normal priority, so terrain serialisation yields to the
                // finalisation and server threads.
                t.setPriority(Thread.NORM_PRIORITY - 1);
                return t;
            }
        });
        getSLF4JLogger().debug("ReplayCore extra-world terrain serialise pool sized {} (P1.1-pt2).", workers);
    }

    /**
     * Builds the per-match metadata: a random match id, tenant, server name, game
     * mode, map name (falling back to the arena world), start time and plugin
     * version, tagged with the protocol of the running Minecraft version.
     */
    private uk.co.pridenia.replaycore.internal.modern.mcc.ai buildMatchMetadata(
            final uk.co.pridenia.replaycore.internal.modern.mcc.c c) {
        // A fresh random match id is drawn on every call, so each call describes a new match.
        return new uk.co.pridenia.replaycore.internal.modern.mcc.ai(
            UUID.randomUUID(),
            configuredTenantId(),
            resolveServerName(),
            firstNonBlank(stringSetting("arena.game-mode", "unknown"), "unknown"),
            firstNonBlank(stringSetting("arena.map-name", ""), c.a()),
            System.currentTimeMillis(),
            resolvePluginVersion(),
            null
        ).a(modernProtocolFor(resolveMinecraftVersion()));
    }

    /**
     * Builds the {@link ar.e} session shell, wired with the clip index, WAL
     * service, extra-world recorder, HUD keyframe sources and combat fidelity
     * policy. Folia uses the Folia dispatcher; Bukkit uses the Bukkit one.
     */
    private ar.e buildSessionShell(final uk.co.pridenia.replaycore.internal.modern.mcc.c c) {
        final ap sessionBuilder = new ap();
        // The clip index and the WAL service are optional. When either is null the builder simply
        // does not receive it.
        if (this.clipTickWallIndex != null) {
            sessionBuilder.a(this.clipTickWallIndex);
        }
        if (this.walService != null) {
            sessionBuilder.a(this.walService);
        }
        final bj xstrm;
        // The defaults are 6 chunks of radius, 16384 chunks per tick and a 96 MB capture budget.
        final int radiusChunks = getConfig().getInt("arena.extra-world-radius-chunks", 6);
        final int maxCellsPerTick = getConfig().getInt("arena.extra-world-max-chunks", 16384);
        final int xstrmByteBudgetMb = getConfig().getInt("arena.capture-byte-budget-mb", 96);
        // The two builds differ only in the dispatcher and the sixth argument, which is false on
        // Folia and true on Bukkit.
        if (this.folia) {
            xstrm = new bj(
                c,
                getLogger(),
                radiusChunks,
                maxCellsPerTick,
                foliaExtraWorldDispatcher(),
                false,
                xstrmByteBudgetMb
            );
        } else {
            xstrm = new bj(
                c,
                getLogger(),
                radiusChunks,
                maxCellsPerTick,
                bukkitExtraWorldDispatcher(),
                true,
                xstrmByteBudgetMb
            );
        }
        // This xstrm instance goes both to the builder and to the session shell, so both hold the
        // same extra-world recorder.
        sessionBuilder.a(xstrm);
        if (this.hudKeyframeSources != null) {
            sessionBuilder.a(this.hudKeyframeSources);
        }
        // The effective fidelity policy combines the configured claim with the
        // capture controls' arm state.
        final boolean fidelityArmed = this.captureControls.a(this.combatFidelityConfig.b());
        sessionBuilder.a(this.combatFidelityConfig.a(fidelityArmed));
        return new ar.e(sessionBuilder, xstrm);
    }

}
