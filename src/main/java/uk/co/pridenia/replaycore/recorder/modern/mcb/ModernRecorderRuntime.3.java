/*
 * Sets up the capture side of the modern recorder. It starts a repeating capture tick on either
 * the Bukkit or the Folia path, registers the PacketEvents packet listeners, builds the durable
 * WAL, the archive spool and the worker pools, and assembles per-session match metadata and the
 * session shell. Both ticks gate the same way: bump the tick counter, cache the online-player
 * count, then return early unless capture is enabled, the online gate admits that count and the
 * capture gate opens for the current tick. configureWalService must run before buildSessionShell,
 * or no WAL is attached to the shell.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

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
import uk.co.pridenia.replaycore.internal.modern.mcb.en;
import uk.co.pridenia.replaycore.internal.modern.mcb.hq;
import uk.co.pridenia.replaycore.internal.modern.mcb.hu;
import uk.co.pridenia.replaycore.internal.modern.mcb.ia;
import uk.co.pridenia.replaycore.internal.modern.mcb.ic;
import uk.co.pridenia.replaycore.internal.modern.mcb.im;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

/**
 * Keeps the state that the capture ticks, listeners and session builders share; the capture ticks
 * run on the platform scheduler, so the fields they read are written before the task is scheduled
 * or are volatile or atomic.
 */
public final class ModernRecorderRuntime implements RecorderRuntime {

    /**
     * Owner plugin used when registering listeners and scheduling the tick task, and reported as
     * the owner of SourceReplaysCommand.
     */
    private final JavaPlugin host;

    /** The durable capture WAL; {@code null} until {@link #configureWalService()} runs. */
    private im walService;

    /** Bounded archive-finalisation pool built by {@link #configureFinaliseExecutor()}. */
    private ExecutorService finaliseExecutor;
    /** Worker pool for extra-world terrain serialisation; shares the finalisation pool's size. */
    private ExecutorService extraWorldSerialiseExecutor;
    /**
     * Receives the world snapshot and then the entity and death-scene lists on every Bukkit
     * capture tick that passes all gates; the Folia tick does not call it.
     */
    private ar coordinator;
    /** HUD keyframe rows pinned into each session shell by {@link #buildSessionShell}. */
    private List<uk.co.pridenia.replaycore.internal.modern.mcb.v> hudKeyframeSources;

    /** Death-scene interest shared with the death-scene sampler of the Bukkit capture tick. */
    private final e deathSceneInterest = new e();

    /** On-disk spool of finalised archives; {@code null} until {@link #configureWalService()} runs. */
    private en uploadSpool;

    /**
     * Its e() is the master enable checked first on each capture tick, and its a(...) decides
     * whether combat fidelity is on when a session shell is built.
     */
    private final uk.co.pridenia.replaycore.internal.modern.mcb.bw captureControls =
            new uk.co.pridenia.replaycore.internal.modern.mcb.bw();

    /**
     * Same instance goes to the Bukkit entity sampler and to the Folia lifecycle, so both
     * platforms consult one exemption set.
     */
    private final uk.co.pridenia.replaycore.internal.modern.mcb.by exemptPlayers =
            new uk.co.pridenia.replaycore.internal.modern.mcb.by();
    /**
     * May still be null when capture starts; both start methods check it before wiring the quit
     * trackers.
     */
    private ExemptPlayerListener exemptListener;

    /**
     * One registry shared with the entity sampler on Bukkit and with FoliaCaptureLifecycle on
     * Folia.
     */
    private final SubjectPrivacyRegistry subjectPrivacy = new SubjectPrivacyRegistry();
    /**
     * Held in an AtomicReference so the gate can be swapped while ticks run; each tick calls get()
     * afresh and then b(currentTick) on the result.
     */
    private final AtomicReference<uk.co.pridenia.replaycore.internal.modern.mcb.u> captureGate =
            new AtomicReference<>(uk.co.pridenia.replaycore.internal.modern.mcb.u.a());

    /** The death-cam flow; the capture ticks skip it while it is {@code null}. */
    private uk.co.pridenia.replaycore.recorder.modern.mcb.deathcam.b deathCamFlow;

    /** The platform scheduler the capture tick is dispatched through. */
    private ia platformScheduler;

    /**
     * Handle returned by the platform scheduler for whichever capture tick was started last.
     */
    private ic tickTask;

    /** Incremented at the start of every capture tick. */
    private volatile long captureTickCounter;

    /** The online-player count sampled by the capture tick; {@code -1} until the first tick. */
    private volatile int cachedOnlinePlayerCount = -1;

    /** Set only by {@link #startFoliaCapture}. */
    private FoliaCaptureLifecycle foliaLifecycle;

    /**
     * Optional; buildSessionShell attaches it only when it is non-null.
     */
    private TickWallIndex clipTickWallIndex;

    /**
     * Picks the extra-world chunk dispatcher and writer flag in buildSessionShell.
     */
    private boolean folia;

    /** PacketEvents is probed once; later calls reuse the stored result. */
    private boolean packetEventsReady;
    /**
     * Set to true before the probe runs, so a probe that throws is not retried and
     * packetEventsReady stays false.
     */
    private boolean packetEventsProbed;

    /**
     * Starts from the defaults of k.a(); buildSessionShell reads b() to decide enablement, then
     * derives the per-session settings with a(enabled).
     */
    private uk.co.pridenia.replaycore.internal.modern.mcb.k combatFidelityConfig =
            uk.co.pridenia.replaycore.internal.modern.mcb.k.a();

    /** Writes and uploads an archive without the flag the direct callers pass. */
    private final class ArchiveWriteHook implements hu {
        @Override
        public boolean a(hq archive, Runnable callback) {
            // Always passes false as the middle argument; the callback and the boolean result pass
            // straight through.
            return ModernRecorderRuntime.this.writeAndUploadArchive(archive, false, callback);
        }
    }

    /** Command that forwards to the source-replays command handler. */
    private final class SourceReplaysCommand extends Command implements PluginIdentifiableCommand {
        SourceReplaysCommand(String name) {
            super(name);
        }

        public boolean execute(CommandSender sender, String label, String[] args) {
            // The label is ignored; only the sender and arguments reach the handler, and its
            // result is returned as the command result.
            return ModernRecorderRuntime.this.sourceReplaysCommand.a(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            // Lets the server attribute this command to the host plugin.
            return ModernRecorderRuntime.this.host;
        }
    }

    /**
     * Bukkit path: samples entities and death scenes in this plugin's own tick and hands them to
     * the coordinator, while the other samplers are polled in a fixed order once all gates pass.
     */
    private void startBukkitCapture(uk.co.pridenia.replaycore.internal.modern.mcb.c context, bt btSampler,
            boolean captureOption, ak akSampler, az azSampler, z zSampler, aa bossBarSampler, bi biSampler,
            bc titleSampler, be titleClearSampler, au scoreboardSampler, ba soundSampler, ai mapSampler,
            w blockChangeSampler, am particleSampler, ax axSampler) {
        // One hurt tracker is fed by the damage listener through b, read by both entity samplers,
        // and advanced by a() near the end of each open tick.
        uk.co.pridenia.replaycore.internal.modern.mcb.x hurtTracker = new uk.co.pridenia.replaycore.internal.modern.mcb.x();
        getServer().getPluginManager().registerEvents(new ModernEntityHurtListener(hurtTracker::b), host);
        // The gate and exemption listeners are registered before the samplers that depend on them
        // are built.
        registerCaptureGateListener();
        registerExemptListener();
        ao entitySampler = new ao(context, btSampler, captureOption, exemptPlayers, hurtTracker, subjectPrivacy);
        ag deathSceneSampler = new ag(context, hurtTracker, deathSceneInterest);
        // Wires the entity sampler's c as a quit tracker together with the vitals-delta tracker
        // lookup, but only if the exemption listener exists.
        if (exemptListener != null) {
            exemptListener.wireQuitTrackers(entitySampler::c, this::currentVitalsDeltaTracker);
        }
        // Reads recording.record-only-when-players-online, default true; the tick uses it to veto
        // capture by online-player count.
        uk.co.pridenia.replaycore.internal.modern.mcb.ax onlineGate = uk.co.pridenia.replaycore.internal.modern.mcb.ax.a(
                getConfig().getBoolean("recording.record-only-when-players-online", true));
        // The task body runs on each scheduler period; the trailing 1L, 1L are the delay and
        // period handed to the platform scheduler.
        tickTask = platformScheduler.a(host, () -> {
            // Incremented before the try and before any gate, so skipped and failing ticks are
            // counted too.
            captureTickCounter += 1L;
            try {
                // These maintenance steps run ahead of the gates, so they still happen while
                // capture is disabled or the gate is closed.
                retryExternalSubjectSegment();
                advancePendingRotationBaseline();
                int size = getServer().getOnlinePlayers().size();
                // Cached before the gates so the count stays current even on ticks that record
                // nothing.
                cachedOnlinePlayerCount = size;
                boolean enabled = captureControls.e();
                // Short-circuits: when capture is disabled the online gate is not consulted and
                // onlineAllowed is false; onlineGate.a(size) returning true vetoes the tick.
                boolean onlineAllowed = enabled && !onlineGate.a(size);
                // The capture gate is asked only when the first two checks pass, so b is not
                // called on disabled or vetoed ticks.
                boolean gateOpen = onlineAllowed && captureGate.get().b(resolveCurrentTick());
                // Runs before the early returns, so the scoreboard sampler learns the gate state
                // on every tick, including skipped ones.
                scoreboardSampler.a(gateOpen);
                // The three returns below leave everything after this point unrun; the
                // finally-free try means no sampler is touched on a skipped tick.
                if (!enabled) {
                    return;
                }
                if (!onlineAllowed) {
                    return;
                }
                if (!gateOpen) {
                    return;
                }
                // The coordinator's world snapshot comes first, built from the world named by the
                // capture context, before the entity lists for the same tick.
                coordinator.a(bk.a(getServer().getWorld(context.a())));
                // Both lists are taken before the lambda below so the coordinator and the
                // death-cam feed see the same frame.
                List entities = entitySampler.a();
                List deathScenes = deathSceneSampler.a();
                // The coordinator call is wrapped by trackScopeRotation.
                trackScopeRotation(() -> coordinator.a(entities, deathScenes));
                akSampler.a();
                azSampler.a();
                zSampler.a();
                bossBarSampler.a();
                biSampler.a();
                titleSampler.a();
                titleClearSampler.a();
                soundSampler.a();
                mapSampler.a();
                blockChangeSampler.d();
                particleSampler.a();
                btSampler.a();
                hurtTracker.a();
                axSampler.a();
                // The death-cam flow is optional; when it is set it gets the wall-clock time in
                // milliseconds.
                if (deathCamFlow != null) {
                    deathCamFlow.a(System.currentTimeMillis());
                }
                // Reuses the entity and death-scene lists from this tick rather than sampling
                // again.
                feedDeathCamFrame(entities, deathScenes);
            } catch (Throwable t) {
                // Any throwable, errors included, is reported with the tick's tag instead of
                // escaping the scheduled task.
                ac.a("ModernRecorderRuntime#bukkitCaptureTick", t);
            }
        }, 1L, 1L);
    }

    /**
     * Folia path: entity capture is event-driven through FoliaCaptureLifecycle and the region
     * sampler, so the tick pulls frames from frameSource instead of sampling entities itself, and
     * it does not advance the rotation baseline.
     */
    private void startFoliaCapture(uk.co.pridenia.replaycore.internal.modern.mcb.c context, bt btSampler,
            boolean captureOption, j frameSource, ak akSampler, az azSampler, z zSampler, aa bossBarSampler,
            bi biSampler, bc titleSampler, be titleClearSampler, au scoreboardSampler, ba soundSampler,
            ai mapSampler, w blockChangeSampler, am particleSampler, ax axSampler) {
        // This tracker is handed to the listener as an object rather than through a method
        // reference.
        p hurtTracker = new p();
        getServer().getPluginManager().registerEvents(new ModernEntityHurtListener(hurtTracker), host);
        registerCaptureGateListener();
        registerExemptListener();
        // Config defaults are 2 margin chunks and 3 hysteresis misses; both go straight to the
        // region sampler.
        int samplerMarginChunks = getConfig().getInt("capture.folia.sampler-margin-chunks", 2);
        int samplerHysteresisMisses = getConfig().getInt("capture.folia.sampler-hysteresis-misses", 3);
        l regionSampler = new l(context, samplerMarginChunks, samplerHysteresisMisses);
        // The lifecycle is also registered as an event listener so it keeps tracking players and
        // entities after enable.
        foliaLifecycle = new FoliaCaptureLifecycle(host, platformScheduler, context, btSampler, captureOption,
                hurtTracker, frameSource, exemptPlayers, regionSampler, subjectPrivacy);
        getServer().getPluginManager().registerEvents(foliaLifecycle, host);
        if (exemptListener != null) {
            // Passes null for the entity quit tracker, since this path builds no entity sampler.
            exemptListener.wireQuitTrackers(null, this::currentVitalsDeltaTracker);
        }
        uk.co.pridenia.replaycore.internal.modern.mcb.ax onlineGate = uk.co.pridenia.replaycore.internal.modern.mcb.ax.a(
                getConfig().getBoolean("recording.record-only-when-players-online", true));
        // Seeds tracking with everyone already online, because join events for them have already
        // fired.
        for (Player player : getServer().getOnlinePlayers()) {
            foliaLifecycle.trackPlayer(player);
        }
        // Sweeps entities already present in every world; a RuntimeException in one world is
        // logged and the sweep moves on to the next world.
        for (World world : getServer().getWorlds()) {
            try {
                for (Entity entity : world.getEntities()) {
                    foliaLifecycle.trackEntity(entity);
                }
            } catch (RuntimeException e) {
                getSLF4JLogger()
                        .warn("ReplayCore: could not sweep pre-existing entities in world {} at enable ({}); entities already in loaded chunks are tracked from their next chunk load.",
                        world.getName(), e.getMessage());
            }
        }
        // Same gate order and sampler order as the Bukkit tick, minus the coordinator and the
        // rotation-baseline step.
        tickTask = platformScheduler.a(host, () -> {
            captureTickCounter += 1L;
            try {
                retryExternalSubjectSegment();
                int size = getServer().getOnlinePlayers().size();
                cachedOnlinePlayerCount = size;
                boolean enabled = captureControls.e();
                boolean onlineAllowed = enabled && !onlineGate.a(size);
                boolean gateOpen = onlineAllowed && captureGate.get().b(resolveCurrentTick());
                scoreboardSampler.a(gateOpen);
                if (!enabled) {
                    return;
                }
                if (!onlineAllowed) {
                    return;
                }
                if (!gateOpen) {
                    return;
                }
                // The frame source's a() runs inside trackScopeRotation where the Bukkit tick
                // calls the coordinator.
                trackScopeRotation(frameSource::a);
                akSampler.a();
                azSampler.a();
                zSampler.a();
                bossBarSampler.a();
                biSampler.a();
                titleSampler.a();
                titleClearSampler.a();
                soundSampler.a();
                mapSampler.a();
                blockChangeSampler.d();
                particleSampler.a();
                btSampler.a();
                hurtTracker.a();
                axSampler.a();
                if (deathCamFlow != null) {
                    deathCamFlow.a(System.currentTimeMillis());
                }
                // Feeds the death cam from frameSource.b() and c() in place of freshly sampled
                // lists.
                feedDeathCamFrame(frameSource.b(), frameSource.c());
            } catch (Throwable t) {
                // Reported under the Folia tag so failures from the two ticks can be told apart.
                ac.a("ModernRecorderRuntime#foliaCaptureTick", t);
            }
        }, 1L, 1L);
    }

    /**
     * Probes the external PacketEvents plugin once and remembers the result; later calls
     * return the stored result without probing again.
     */
    private boolean initPacketEvents() {
        // Every call after the first returns the stored result, whatever the first call ended
        // with.
        if (packetEventsProbed) {
            return packetEventsReady;
        }
        packetEventsProbed = true;
        try {
            PacketEventsPresence.Result presence = PacketEventsPresence.probe(this.host, true);
            // Only READY counts as ready; any other status falls through to the severe log and
            // returns false.
            if (presence.status() == PacketEventsPresence.Status.READY) {
                packetEventsReady = true;
                getLogger().info("ReplayCore: PacketEvents " + presence.installedVersion()
                        + " ready (external plugin).");
                return true;
            }
            packetEventsReady = false;
            String detail = presence.detail();
            // Uses the fallback text when the probe gives a null or empty detail.
            if (detail == null || detail.isEmpty()) {
                detail = "ReplayCore: PacketEvents is not ready; modern recording is waiting.";
            }
            getLogger().severe(detail);
            return false;
        } catch (Throwable t) {
            // A throwing probe is stored as not ready, so later calls return false without
            // probing.
            packetEventsReady = false;
            ac.a("ModernRecorderRuntime#initPacketEvents", t);
            getLogger().severe("ReplayCore: PacketEvents is present but not ready. [RC-PACKETEVENTS-002]");
            return false;
        }
    }

    /** Registers the PacketEvents title / action-bar capture listener and logs whether it is active. */
    private void registerTitleActionBarPacketListener(bc bcSampler) {
        // Each register method follows this shape: the registration call returns whether
        // PacketEvents was ready, false is logged at info level as dormant capture, and any
        // throwable is reported without stopping enable.
        try {
            boolean ready = bv.a(bcSampler);
            if (ready) {
                getSLF4JLogger().info("ReplayCore: title / action-bar packet capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised on this server; "
                        + "title / action-bar capture is dormant until a PacketEvents bootstrap is present "
                        + "(boss bars + world border are unaffected).");
            }
        } catch (Throwable t) {
            ac.a("ModernRecorderRuntime#registerTitleActionBarPacketListener", t);
        }
    }

    /** Registers the PacketEvents client-settings capture listener and logs whether it is active. */
    private void registerClientSettingsPacketListener() {
        try {
            // Takes no sampler argument, unlike the other packet registrations.
            boolean ready = uk.co.pridenia.replaycore.recorder.modern.mcb.d.a();
            if (ready) {
                getSLF4JLogger().info("ReplayCore: client-settings packet capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised; client-settings capture is dormant.");
            }
        } catch (Throwable t) {
            ac.a("ModernRecorderRuntime#registerClientSettingsPacketListener", t);
        }
    }

    /**
     * Registers per-player scoreboard packet capture for the given sampler; readiness is logged
     * and any throwable is reported.
     */
    private void registerScoreboardPacketListener(au scoreboardSampler) {
        try {
            boolean ready = br.a(scoreboardSampler);
            if (ready) {
                getSLF4JLogger().info("ReplayCore: per-player scoreboard packet capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised on this server; "
                        + "per-player scoreboard capture is dormant until a PacketEvents bootstrap is present "
                        + "(the whole-server sidebar capture is unaffected).");
            }
        } catch (Throwable t) {
            ac.a("ModernRecorderRuntime#registerScoreboardPacketListener", t);
        }
    }

    /**
     * Registers filled-map packet capture for the given sampler; readiness is logged and any
     * throwable is reported.
     */
    private void registerMapPacketListener(ai mapSampler) {
        try {
            boolean ready = t.a(mapSampler);
            if (ready) {
                getSLF4JLogger().info("ReplayCore: filled-map packet capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised; filled-map content capture is dormant.");
            }
        } catch (Throwable t) {
            ac.a("ModernRecorderRuntime#registerMapPacketListener", t);
        }
    }

    /**
     * Registers packet sound capture for the given sampler; readiness is logged and any throwable
     * is reported.
     */
    private void registerSoundPacketListener(ba soundSampler) {
        try {
            boolean ready = bs.a(soundSampler);
            if (ready) {
                getSLF4JLogger().info("ReplayCore: packet sound capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised on this server; "
                        + "packet sound capture is dormant until a PacketEvents bootstrap is present "
                        + "(the curated event-derived sound capture is unaffected).");
            }
        } catch (Throwable t) {
            ac.a("ModernRecorderRuntime#registerSoundPacketListener", t);
        }
    }

    /**
     * Registers packet block-change capture for the given sampler; readiness is logged and any
     * throwable is reported.
     */
    private void registerBlockChangePacketListener(w blockChangeSampler) {
        try {
            boolean ready = uk.co.pridenia.replaycore.recorder.modern.mcb.a.a(blockChangeSampler);
            if (ready) {
                getSLF4JLogger().info("ReplayCore: packet block-change capture registered (PacketEvents); "
                        + "WorldEdit/FAWE and direct block writes are now recorded.");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised on this server; "
                        + "packet block-change capture is dormant until a PacketEvents bootstrap is present "
                        + "(the Bukkit-event block capture and the WorldEdit-API hook are unaffected).");
            }
        } catch (Throwable t) {
            ac.a("ModernRecorderRuntime#registerBlockChangePacketListener", t);
        }
    }

    /**
     * Registers vanilla boss-bar packet capture for the given sampler; readiness is logged and any
     * throwable is reported.
     */
    private void registerBossEventPacketListener(aa bossBarSampler) {
        try {
            boolean ready = uk.co.pridenia.replaycore.recorder.modern.mcb.c.a(bossBarSampler);
            if (ready) {
                getSLF4JLogger().info("ReplayCore: vanilla boss-bar packet capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised on this server; "
                        + "vanilla boss-bar packet capture is dormant until a PacketEvents bootstrap is present "
                        + "(the keyed-bar registry capture is unaffected).");
            }
        } catch (Throwable t) {
            ac.a("ModernRecorderRuntime#registerBossEventPacketListener", t);
        }
    }

    /**
     * Registers title-clear packet capture for the given sampler; readiness is logged and any
     * throwable is reported.
     */
    private void registerTitleClearPacketListener(be titleClearSampler) {
        try {
            boolean ready = bw.a(titleClearSampler);
            if (ready) {
                getSLF4JLogger().info("ReplayCore: title-clear packet capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised on this server; "
                        + "title-clear capture is dormant until a PacketEvents bootstrap is present "
                        + "(the title / action-bar capture is unaffected).");
            }
        } catch (Throwable t) {
            ac.a("ModernRecorderRuntime#registerTitleClearPacketListener", t);
        }
    }

    /**
     * Registers particle packet capture for the given sampler; readiness is logged and any
     * throwable is reported.
     */
    private void registerParticlePacketListener(am particleSampler) {
        try {
            boolean ready = bn.a(particleSampler);
            if (ready) {
                getSLF4JLogger().info("ReplayCore: particle packet capture registered (PacketEvents).");
            } else {
                getSLF4JLogger().info("ReplayCore: PacketEvents not initialised on this server; "
                        + "particle capture is dormant until a PacketEvents bootstrap is present.");
            }
        } catch (Throwable t) {
            ac.a("ModernRecorderRuntime#registerParticlePacketListener", t);
        }
    }

    // ------------------------------------------------------------------
    // Modern recorder WAL capture (the crash-recovery seam).
    // ------------------------------------------------------------------

    /**
     * Builds the durable capture path ({@link im} &rarr; {@link aq} &rarr; {@link en})
     * under the plugin data folder, with recovered recordings kept under {@code wal/recovered}
     * and archives under {@code recordings}. Recovery applies the configured minimum duration
     * from {@link #configuredRecoveryMinimumDurationMillis()}.
     */
    private void configureWalService() {
        Path wal = new File(getDataFolder(), "wal").toPath();
        // The recovered directory sits inside the wal directory, for example
        // dataFolder/wal/recovered.
        Path recovered = new File(getDataFolder(), "wal" + File.separator + "recovered").toPath();
        Path recordingsDir = new File(getDataFolder(), "recordings").toPath();
        // The spool is built first because the recorder below needs it; its warnings go to the
        // plugin's warn log.
        this.uploadSpool = new en(recordingsDir, warning -> getSLF4JLogger().warn(warning));
        aq recorder = new aq(recordingsDir, uploadSpool, getSLF4JLogger());
        // The WAL is assigned last, so walService and uploadSpool are both non-null only after
        // this method finishes.
        this.walService = im.a(wal, new bh(getSLF4JLogger(), recovered),
                recorder, configuredRecoveryMinimumDurationMillis());
        getSLF4JLogger().info("ReplayCore WAL durable at {} (crash recovery enabled; recovered recordings "
                + "are rebuilt into uploadable archives).", wal.toAbsolutePath());
    }

    /**
     * Reads {@code recording.recovery.minimum-duration-seconds} (default 10) and converts it
     * to milliseconds. A negative value is logged and treated as 0, which disables the guard.
     */
    private long configuredRecoveryMinimumDurationMillis() {
        // Examples: 30 gives 30000 ms; 0 gives 0 without a warning; -5 logs a warning and also
        // gives 0.
        int seconds = getConfig().getInt("recording.recovery.minimum-duration-seconds", 10);
        if (seconds < 0) {
            getSLF4JLogger().warn("recording.recovery.minimum-duration-seconds={} is negative; "
                    + "disabling the short-recovery guard.", seconds);
            return 0L;
        }
        return TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * Builds the bounded {@link #finaliseExecutor} (core-scaled, queue 16, non-daemon threads)
     * and the {@link #extraWorldSerialiseExecutor}, a fixed pool of the same size with daemon
     * threads at below-normal priority.
     */
    private void configureFinaliseExecutor() {
        // Pool size comes from the plugin's sizing rule applied to the CPU count and is reused for
        // both pools.
        int workers = ModernRecorderPlugin.finalisePoolSize(
                Runtime.getRuntime().availableProcessors());
        AtomicInteger counter = new AtomicInteger();
        // Threads are named with a running count starting at 1.
        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable,
                        "replaycore-modern-finalise-" + counter.incrementAndGet());
                // Non-daemon threads keep the JVM alive while they run.
                thread.setDaemon(false);
                return thread;
            }
        };
        // Core and maximum size are equal and the queue holds 16; once every worker is busy and 16
        // tasks are queued, further submissions are rejected by the default abort policy with
        // RejectedExecutionException.
        this.finaliseExecutor = new ThreadPoolExecutor(workers, workers, 0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(16), factory);
        getSLF4JLogger().debug("ReplayCore finalisation pool sized {} (spec 6.4, queue 16).", workers);

        AtomicInteger extraWorldCounter = new AtomicInteger();
        // A fixed pool from Executors queues without bound, so unlike the finalisation pool it
        // never rejects for capacity.
        this.extraWorldSerialiseExecutor = Executors.newFixedThreadPool(workers, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable,
                        "replaycore-terrain-modern-" + extraWorldCounter.incrementAndGet());
                // Daemon threads at one below normal priority do not hold the JVM open.
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY - 1);
                return thread;
            }
        });
        getSLF4JLogger().debug("ReplayCore extra-world terrain serialise pool sized {} (P1.1-pt2).", workers);
    }

    /**
     * Builds the match metadata: a fresh recording id, the tenant and server identity, the
     * configured game mode (falling back to {@code "unknown"}) and map name (falling back to the
     * capture context's name), the current wall-clock time, the plugin version, and the protocol
     * resolved from the Minecraft version.
     */
    private uk.co.pridenia.replaycore.internal.modern.mcb.ai buildMatchMetadata(uk.co.pridenia.replaycore.internal.modern.mcb.c context) {
        // The last argument is null; the protocol is applied afterwards through a(protocol).
        uk.co.pridenia.replaycore.internal.modern.mcb.ai untyped = new uk.co.pridenia.replaycore.internal.modern.mcb.ai(
                UUID.randomUUID(),
                configuredTenantId(),
                resolveServerName(),
                firstNonBlank(stringSetting("arena.game-mode", "unknown"), "unknown"),
                firstNonBlank(stringSetting("arena.map-name", ""), context.a()),
                System.currentTimeMillis(),
                resolvePluginVersion(),
                null);
        // The protocol is derived from the resolved Minecraft version, and a(protocol) returns the
        // metadata actually used.
        int protocol = modernProtocolFor(resolveMinecraftVersion());
        return untyped.a(protocol);
    }

    /**
     * Builds the {@link ar.e} session shell: the optional tick-wall index, WAL and HUD keyframe
     * rows, the platform-specific extra-world writer, and the combat-fidelity settings.
     */
    private ar.e buildSessionShell(uk.co.pridenia.replaycore.internal.modern.mcb.c context) {
        // Optional parts are attached only when they exist, so a shell built before
        // configureWalService has no WAL.
        ap shell = new ap();
        if (clipTickWallIndex != null) {
            shell.a(clipTickWallIndex);
        }
        if (this.walService != null) {
            shell.a(this.walService);
        }
        // Config defaults are a radius of 6 chunks, a cap of 16384 chunks and a 96 MB capture byte
        // budget.
        int extraWorldRadiusChunks = getConfig().getInt("arena.extra-world-radius-chunks", 6);
        int extraWorldMaxChunks = getConfig().getInt("arena.extra-world-max-chunks", 16384);
        int captureByteBudgetMb = getConfig().getInt("arena.capture-byte-budget-mb", 96);
        // Folia and Bukkit use different chunk dispatchers for the extra-world writer.
        bj extraWorldWriter = folia
                ? new bj(context, getLogger(), extraWorldRadiusChunks,
                extraWorldMaxChunks, foliaExtraWorldDispatcher(), false, captureByteBudgetMb)
                : new bj(context, getLogger(), extraWorldRadiusChunks,
                extraWorldMaxChunks, bukkitExtraWorldDispatcher(), true, captureByteBudgetMb);
        // The same writer instance goes into the shell and into the returned pair.
        shell.a(extraWorldWriter);
        if (this.hudKeyframeSources != null) {
            shell.a(this.hudKeyframeSources);
        }
        // Combat is enabled only as far as captureControls.a allows the configured default from
        // b().
        boolean combatEnabled = captureControls.a(combatFidelityConfig.b());
        // The per-session combat settings are derived from that decision rather than stored back
        // into combatFidelityConfig.
        shell.a(combatFidelityConfig.a(combatEnabled));
        return new ar.e(shell, extraWorldWriter);
    }
}
