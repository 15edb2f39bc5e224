package uk.co.pridenia.replaycore.recorder.modern;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.CaptureConfigRefresher;
import uk.co.pridenia.replaycore.internal.modern.CaptureConfig;
import uk.co.pridenia.replaycore.internal.modern.CaptureGate;
import uk.co.pridenia.replaycore.internal.modern.ConfigApplyResult;
import uk.co.pridenia.replaycore.internal.modern.ConfigSnapshot;
import uk.co.pridenia.replaycore.internal.modern.ConfigurationCache;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.internal.modern.LocalConfigImport;
import uk.co.pridenia.replaycore.internal.modern.ManagedConfigCoordinator;
import uk.co.pridenia.replaycore.internal.modern.RecordingSession2;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudClient;
import uk.co.pridenia.replaycore.internal.modern.ReplayFormatException;
import uk.co.pridenia.replaycore.internal.modern.ReplayUploadConfig;
import uk.co.pridenia.replaycore.internal.modern.SchematicCapture;
import uk.co.pridenia.replaycore.internal.modern.SessionRunner;
import uk.co.pridenia.replaycore.internal.modern.TaskHandle;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.TimedTask;
import uk.co.pridenia.replaycore.internal.modern.WatchLinkMinter;
import uk.co.pridenia.replaycore.internal.modern.DeathCamFrameUploader;
import uk.co.pridenia.replaycore.internal.modern.RotationHold;
import uk.co.pridenia.replaycore.internal.modern.WriteAheadLog;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.CloudClipJobProcessor;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.core.clip.WatchLinkMintResult;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamBukkitListener;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamPoller;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamRecorder;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamSettings;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.SessionClient;
import uk.co.pridenia.replaycore.recorder.modern.integrations.KillReplayRegistry;
import uk.co.pridenia.replaycore.recorder.modern.replays.ModernReplaysGuiHandler;
import uk.co.pridenia.replaycore.recorder.modern.replays.ReplaysCommandHandler;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

/**
 * The recorder runtime for modern servers.
 */
public final class ModernRecorderRuntime implements RecorderRuntime {

    private final JavaPlugin plugin;

    private WriteAheadLog storage;
    private SchematicCapture chunkIndex;
    private TaskScheduler foliaScheduler;
    private boolean foliaServer;
    private ModernEventSink activeCapture;
    private ExemptPlayerListener exemptPlayerListener;
    /**
     * Receives the managed values to publish, or {@code null} when no managed values apply.
     */
    private volatile Consumer<Map<String, Object>> liveConfigSink = ignored -> {
    };
    private volatile boolean captureConfigLoaded;
    private volatile boolean cloudActive;
    private volatile ManagedConfigCoordinator archiveWriter2;
    private LocalConfigImport captureService;
    private CaptureConfigRefresher arenaTracker;
    private volatile Arena activeSession;
    private ClipRequester clipRequester;
    private volatile long lastFlushTime;
    private BlockChangePacketRegistrar clipJobQueue;
    private ReplaysCommandHandler replaysService;
    private ModernReplaysGuiHandler replaysGui;
    private DeathCamRecorder deathCamController;
    private DeathCamPoller deathCamState;
    private DeathCamBukkitListener deathCamListener;
    private volatile boolean authorityClaimed;
    private volatile Map<String, Object> configSnapshot = Collections.emptyMap();
    private volatile boolean active;
    private ExecutorService executor;
    private final CaptureGate captureGate = new CaptureGate();
    private TickWallIndex tickWallIndex;
    private ConfigCredentialStore archiveWriter;
    private ModernBlockChangeListener blockChangeListener;
    private ClipCooldowns clipCooldowns;
    private final SettingLookup configLock = new SettingLookup();
    private ReplayCloudClient cloudClient;
    private final KillReplayRegistry killReplayRegistry = new KillReplayRegistry();
    private TaskHandle taskHandle;

    private final class ActivityGateRequest implements SessionRunner {

        @Override
        public boolean submit(RecordingSession2 session, Runnable onDispatch) {
            return finaliseSession(session, false, onDispatch);
        }
    }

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

    private void configureDeathCam(DeathCamSettings deathCam, boolean reapply) {
        // The old listener is unregistered and the old recorder stopped first, so reconfiguring
        // never leaves two death handlers registered.
        if (deathCamListener != null) {
            PlayerDeathEvent.getHandlerList().unregister(deathCamListener);
            deathCamListener = null;
        }
        if (deathCamController != null) {
            deathCamController.stop();
        }
        deathCamController = null;
        // A disabled death-cam returns only after teardown. The log line appears only when the
        // change comes from a reapply.
        if (!deathCam.isEnabled()) {
            if (reapply) {
                getSlf4jLogger().info("ReplayCore death-cam disabled from the panel.");
            }
            return;
        }
        // A replay-host is optional; without one, death links play the uploaded cloud recording.
        if (cloudClient != null) {
            ensureTickWallIndex();
        }
        // Local replay means a non-blank shared secret. Only then is a SessionClient created and
        // the continuous frame feed started below.
        boolean localReplay = !deathCam.getSharedSecret().trim().isEmpty();
        deathCamController = new DeathCamRecorder(deathCam, activeCapture,
                localReplay ? new SessionClient(deathCam) : null);
        if (!localReplay) {
            getSlf4jLogger().info("ReplayCore death-cam running in cloud mode: death links play the uploaded "
                    + "recording (no replay-host configured).");
        }
        // Continuous frame feed, centred on the arena (or the origin for a whole-world arena).
        Arena arenaStart = activeSession;
        if (arenaStart != null && !deathCam.getSharedSecret().trim().isEmpty()) {
            boolean wholeWorld = arenaStart.isWholeWorld();
            // floorDiv rounds toward negative infinity, so minX -10 and maxX 5 give centre -3, not
            // -2.
            int feedCx = wholeWorld ? 0 : Math.floorDiv(arenaStart.minX() + arenaStart.maxX(), 2);
            int feedCz = wholeWorld ? 0 : Math.floorDiv(arenaStart.minZ() + arenaStart.maxZ(), 2);
            deathCamController.start(new DeathCamFrameUploader(deathCam.getReplayHostApiBaseUri(),
                            deathCam.getSharedSecret()), feedCx, feedCz, "modern", 20, 256,
                    message -> getSlf4jLogger().warn(message));
            getSlf4jLogger().info("ReplayCore death-cam continuous frame feed active ({}, "
                    + "centre {},{}).",
                    wholeWorld ? "whole-world follow-death" : "bounded arena", feedCx, feedCz);
        }
        // Without a cloud client there is no web link minter.
        final ReplayCloudClient cloud = cloudClient;
        WatchLinkMinter linkMinter = cloud == null ? null : new WatchLinkMinter() {
            @Override
            public WatchLinkMintResult mintWatchLink(UUID deadPlayer, long eventId, long deathTick,
                    long afterTicks) {
                try {
                    return cloud.mintDeathcamLink(deadPlayer.toString(), eventId, deathTick,
                            afterTicks, deathCam.getCameraDefault(), deathCam.isShowKillerHud(),
                            deathCam.isShowVictimHud(), deathCam.getChatReplayMode());
                } catch (InterruptedException error) {
                    // The interrupt flag is restored, and null means no web link.
                    Thread.currentThread().interrupt();
                    return null;
                } catch (Exception error) {
                    // Any other failure is logged and yields null, so the death prompt falls back
                    // to the relay.
                    getSlf4jLogger().warn("ReplayCore could not mint a death-cam web link ({}); "
                            + "the in-game death prompt falls back to the relay.", error.getMessage());
                    return null;
                }
            }

            @Override
            public boolean supportsNamedWatchLink(UUID deadPlayer, String eventKey, long eventId,
                    long deathTick, long afterTicks) {
                // The field is read on each call. Without an index, or without a resolved window,
                // no named link is offered.
                TickWallIndex wallIndex = tickWallIndex;
                if (wallIndex == null) {
                    return false;
                }
                TickWallIndex.Window window = wallIndex.resolveBoundedWindow(
                        deathTick, eventId, afterTicks, 1_000L);
                if (window == null) {
                    return false;
                }
                try {
                    return cloud.sendDeathcamWindow(deadPlayer.toString(), eventKey,
                            window.startTick(), window.anchorTick(), window.endTick());
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    return false;
                } catch (Exception error) {
                    getSlf4jLogger().warn(
                            "ReplayCore could not finalise a death-cam window ({}).", error.getMessage());
                    return false;
                }
            }
        };
        // Lets a clip job ask the current recorder to flush early.
        CloudClipJobProcessor.ExpediteHook clipExpedite = () -> {
            // The current recorder is read when the hook runs, so hooks follow recorder restarts
            // and do nothing while none exists.
            BlockChangePacketRegistrar session = clipJobQueue;
            if (session != null) {
                session.flushIfRequested();
            }
        };
        // Forwards rotation-hold requests to the current recorder, if any.
        RotationHold rotationHold = new RotationHold() {
            @Override
            public void hold(Object deadPlayer, long atTick) {
                BlockChangePacketRegistrar session = clipJobQueue;
                if (session != null) {
                    session.recordAt(deadPlayer, atTick);
                }
            }

            @Override
            public void refresh(Object deadPlayer, long ageTicks) {
                BlockChangePacketRegistrar session = clipJobQueue;
                if (session != null) {
                    session.recordRelative(deadPlayer, ageTicks);
                }
            }

            @Override
            public void release(Object deadPlayer) {
                BlockChangePacketRegistrar session = clipJobQueue;
                if (session != null) {
                    session.recordNow(deadPlayer);
                }
            }
        };
        // The watch-link wait is twice the request timeout. For example, a 5000 ms request timeout
        // gives 10000 ms.
        long watchLinkTimeoutMillis = 2L * readLongSetting(
                "cloud-advanced.request-timeout-ms", "cloud.request-timeout-ms",
                ReplayUploadConfig.DEFAULT_REQUEST_TIMEOUT.toMillis());
        deathCamListener = new DeathCamBukkitListener(plugin, foliaScheduler, deathCam,
                deathCamController, () -> clipJobQueue == null
                ? null : clipJobQueue.getSession().getRecordingKey(),
                killReplayRegistry::record, linkMinter, clipExpedite, rotationHold,
                watchLinkTimeoutMillis, buildRecorderMessages());
        getServer().getPluginManager().registerEvents(deathCamListener, plugin);
        getSlf4jLogger().info("ReplayCore death-cam {} for KitPvP/Practice deaths "
                        + "(before={}, after={}).", reapply ? "reconfigured" : "enabled",
                deathCam.getDurationBeforeDeath(), deathCam.getDurationAfterDeath());
    }

    private RecorderMessages buildRecorderMessages() {
        // Messages are read from the configuration object obtained at this call.
        final FileConfiguration config = getConfig();
        return RecorderMessages.fromSource(new RecorderMessages.Source() {
            @Override
            public String getString(String key) {
                return config.getString(key);
            }
            @Override
            public boolean getBoolean(String key, boolean def) {
                return config.getBoolean(key, def);
            }
        });
    }

    /** Binds or refreshes the managed Dashboard configuration; returns whether a usable binding exists. */
    private synchronized boolean applyManagedConfig(String secretInput, String serverIdInput,
            boolean reload) {
        if (captureGate.isDisabled()) {
            // The failure listener can clear or replace this field at any time, so it is only
            // nulled if it still holds the coordinator that was just closed.
            ManagedConfigCoordinator stale = archiveWriter2;
            if (stale != null) {
                stale.close();
                if (archiveWriter2 == stale) {
                    archiveWriter2 = null;
                }
            }
            cloudActive = false;
            return false;
        }
        if (archiveWriter2 != null) {
            if (archiveWriter2.hasFailure()) {
                return false;
            }
            ConfigSnapshot current = archiveWriter2.getCurrentConfiguration();
            // An existing binding is never moved to a different server id. A mismatch, or a
            // missing current configuration, reports no usable binding.
            if (current == null || !current.getVariant().equals(serverIdInput)) {
                return false;
            }
            if (captureConfigLoaded && !cloudActive) {
                // This passes the inverse of reload, so a non-reload call refreshes synchronously
                // before polling resumes, while a reload call goes straight to reporting and
                // polling.
                if (!retryCachedConfig(archiveWriter2, !reload)) {
                    return false;
                }
            } else if (captureConfigLoaded && cloudActive && !reload) {
                try {
                    archiveWriter2.refreshAsync();
                } catch (IllegalStateException error) {
                    if (captureGate.isDisabled()) {
                        cloudActive = false;
                        return false;
                    }
                    throw error;
                }
            }
            return true;
        }
        // A new binding needs a cloud client plus a non-blank secret and a non-blank server id.
        if (cloudClient == null || secretInput == null || secretInput.trim().isEmpty()
                || serverIdInput == null || serverIdInput.trim().isEmpty()) {
            return false;
        }
        // Insertion order is kept in the capability map. pluginMessages and menus report whether
        // the runtime is active at bind time.
        Map<String, Object> capabilities = new LinkedHashMap<String, Object>();
        capabilities.put("lane", "modern");
        capabilities.put("folia", foliaServer);
        capabilities.put("recorderMessages", true);
        capabilities.put("pluginMessages", active);
        capabilities.put("menus", active);
        capabilities.put("cloudAuthorityV1", true);
        ManagedConfigCoordinator coordinator = new ManagedConfigCoordinator(cloudClient,
                new ConfigurationCache(getDataFolder().toPath(), archiveWriter),
                secretInput, serverIdInput, pluginVersion(),
                valueOrDefault(minecraftVersion(), "unknown"), capabilities,
                new ManagedConfigCoordinator.ConfigurationApplier() {
                    @Override
                    public ConfigApplyResult apply(ConfigSnapshot snapshot,
                            ConfigSnapshot previousApplied, ConfigSnapshot current,
                            boolean inRotationLoop) throws Exception {
                        return fetchManagedConfig(snapshot, previousApplied, current, inRotationLoop);
                    }

                    @Override
                    public void rollback(ConfigSnapshot snapshot, ConfigSnapshot previousApplied,
                            ConfigSnapshot current, boolean inRotationLoop) throws Exception {
                        restoreManagedConfig(snapshot, previousApplied, current, inRotationLoop);
                    }
                },
                warning -> getSlf4jLogger().warn(warning));
        // The failure listener is attached before the coordinator is published or refreshed, so a
        // terminal failure during the first refresh still disables capture.
        watchConfigTerminal(coordinator);
        archiveWriter2 = coordinator;
        // The gate may have been disabled between the checks above and publishing the coordinator.
        // In that case the new binding is dropped at once.
        if (captureGate.isDisabled()) {
            if (archiveWriter2 == coordinator) {
                archiveWriter2 = null;
            }
            coordinator.close();
            cloudActive = false;
            return false;
        }
        // On reload, a failed refresh is survivable only when a validated last-known-good copy
        // exists. Without local capture config, that copy is the only source.
        if (reload) {
            ConfigSnapshot lkg;
            try {
                lkg = coordinator.loadLastKnownGood();
            } catch (IOException error) {
                if (archiveWriter2 == coordinator) {
                    archiveWriter2 = null;
                }
                coordinator.close();
                getSlf4jLogger().error("ReplayCore could not validate its cached Dashboard "
                        + "configuration. Recording is DISABLED until the connection is repaired. "
                        + "[RC-CONFIG-CACHE]");
                return false;
            }
            if (captureConfigLoaded) {
                coordinator.importLocalConfiguration(captureService);
            }
            // refreshAtStartup runs only when capture config is loaded. The binding is rejected
            // only if that refresh fails and there is also no last-known-good copy.
            if (captureConfigLoaded && !coordinator.refreshAtStartup() && lkg == null) {
                if (archiveWriter2 == coordinator) {
                    archiveWriter2 = null;
                }
                coordinator.close();
                getSlf4jLogger().error("ReplayCore could not obtain a Dashboard configuration and "
                        + "has no validated last-known-good copy. Recording is DISABLED. "
                        + "[RC-CONFIG-STARTUP]");
                return false;
            }
            if (!captureConfigLoaded && lkg == null) {
                if (archiveWriter2 == coordinator) {
                    archiveWriter2 = null;
                }
                coordinator.close();
                getSlf4jLogger().error("ReplayCore cannot use an outage fallback without a "
                        + "validated last-known-good Dashboard configuration. [RC-CONFIG-LKG]");
                return false;
            }
        } else {
            // A non-reload bind needs loaded capture config. It then fetches synchronously so the
            // decision below sees the result.
            if (!captureConfigLoaded) {
                if (archiveWriter2 == coordinator) {
                    archiveWriter2 = null;
                }
                coordinator.close();
                return false;
            }
            coordinator.refreshNow();
        }
        // The refresh may have triggered the failure listener, which disables the gate and
        // unbinds. The identity check also catches a binding replaced meanwhile.
        if (captureGate.isDisabled() || archiveWriter2 != coordinator || coordinator.hasFailure()) {
            if (archiveWriter2 == coordinator) {
                archiveWriter2 = null;
            }
            coordinator.close();
            cloudActive = false;
            return false;
        }
        // Polling starts only when capture config is loaded. A reload that relied on
        // last-known-good alone returns true without polling.
        if (captureConfigLoaded && !retryCachedConfig(coordinator, false)) {
            if (archiveWriter2 == coordinator) {
                archiveWriter2 = null;
            }
            coordinator.close();
            return false;
        }
        return true;
    }

    private boolean retryCachedConfig(ManagedConfigCoordinator coordinator, boolean reload) {
        if (captureGate.isDisabled() || coordinator.hasFailure()) {
            return false;
        }
        try {
            if (reload) {
                coordinator.refreshNow();
                if (captureGate.isDisabled() || coordinator.hasFailure()) {
                    return false;
                }
            }
            // Report the local configuration before polling starts; a failed report is retried later.
            if (!coordinator.importLocalConfiguration(captureService)) {
                getSlf4jLogger().warn("ReplayCore will retry reporting existing local configuration before "
                        + "its next managed fetch. [RC-CONFIG-IMPORT]");
            }
            // cloudActive is set before polling starts. The return value re-checks the gate and
            // failure flag, since the first poll may fail straight away.
            cloudActive = true;
            // The managed configuration is polled every 60 seconds.
            coordinator.startPolling(Duration.ofSeconds(60));
            return !captureGate.isDisabled() && !coordinator.hasFailure();
        } catch (IllegalStateException error) {
            if (captureGate.isDisabled() || coordinator.hasFailure()) {
                cloudActive = false;
                return false;
            }
            throw error;
        }
    }

    private void watchConfigTerminal(final ManagedConfigCoordinator coordinator) {
        // The failure listener does not hold this object's lock. It disables the gate before
        // anything else so a concurrent applyManagedConfig sees the disabled gate at its next
        // check. It then closes and unbinds the coordinator and stops capture until restart.
        coordinator.setFailureListener(failure -> {
            captureGate.disable();
            coordinator.close();
            if (archiveWriter2 == coordinator) {
                archiveWriter2 = null;
            }
            cloudActive = false;
            boolean authFailure = failure.getKind()
                    == ManagedConfigCoordinator.FailureKind.IDENTITY_UNAVAILABLE;
            if (authFailure) {
                reportError("ReplayCore lost the verified Dashboard configuration connection. "
                        + "Recording is being stopped to protect server identity. "
                        + "[RC-CONFIG-AUTH-TERMINAL]");
            } else {
                reportError("ReplayCore could not restore the last verified Dashboard configuration. "
                        + "Recording is being stopped until a clean server restart. "
                        + "[RC-CONFIG-INTEGRITY-TERMINAL]");
            }
            stopCapture(authFailure ? "RC-CONFIG-AUTH-SHUTDOWN" : "RC-CONFIG-INTEGRITY-SHUTDOWN");
        });
    }

    /** Applies directly in the rotation loop; otherwise hands off to the scheduler and waits up to ten seconds. */
    private ConfigApplyResult fetchManagedConfig(final ConfigSnapshot snapshot,
            final ConfigSnapshot previousApplied, final ConfigSnapshot current,
            boolean inRotationLoop) throws Exception {
        if (inRotationLoop) {
            // Inside the rotation loop the snapshot is applied on the calling thread. Otherwise it
            // is handed to the scheduler and awaited for up to 10 seconds.
            return applyConfigSnapshot(snapshot, previousApplied, current, true);
        }
        TimedTask<ConfigApplyResult> converge = new TimedTask<ConfigApplyResult>(() ->
                applyConfigSnapshot(snapshot, previousApplied, current, false));
        foliaScheduler.runNow(plugin, converge);
        return converge.awaitResult(10, TimeUnit.SECONDS);
    }

    private void restoreManagedConfig(final ConfigSnapshot snapshot,
            final ConfigSnapshot previousApplied, final ConfigSnapshot current,
            boolean inRotationLoop) throws Exception {
        // The first-commit case is when the working configuration already has a committed revision
        // but the rollback target has none (null or revision zero or below). Authority was claimed
        // for that commit and cannot be taken back.
        boolean claimedFirstCommit = current.getRevision() > 0L && (snapshot == null || snapshot.getRevision() <= 0L);
        try {
            if (inRotationLoop) {
                rollbackConfig(snapshot, previousApplied, current.getVariant());
            } else {
                TimedTask<Void> rollback = new TimedTask<Void>(() -> {
                    rollbackConfig(snapshot, previousApplied, current.getVariant());
                    return null;
                });
                foliaScheduler.runNow(plugin, rollback);
                rollback.awaitResult(10, TimeUnit.SECONDS);
            }
        } catch (ReplayFormatException failure) {
            throw failure;
        } catch (Exception | LinkageError failure) {
            throw new ReplayFormatException("the previous managed configuration could not be restored",
                    failure);
        } finally {
            // This runs whether or not the restore threw, so the first-commit case always leaves
            // capture disabled.
            if (claimedFirstCommit) {
                captureGate.disable();
                getSlf4jLogger().error("ReplayCore could not persist its first Dashboard configuration. "
                        + "Recording is DISABLED until a validated configuration is available. "
                        + "[RC-CONFIG-FIRST-COMMIT]");
            }
        }
        // Even after a successful restore, the first-commit case still fails, because the durable
        // authority marker written when authority was claimed stays in place.
        if (claimedFirstCommit) {
            throw new ReplayFormatException("the first managed configuration could not be persisted after authority "
                    + "was claimed", new IOException("the durable managed configuration authority marker cannot be rolled back"));
        }
    }

    private ConfigApplyResult applyConfigSnapshot(ConfigSnapshot snapshot, ConfigSnapshot previousApplied,
            ConfigSnapshot currentConfig, boolean startup) throws IOException {
        Set<String> changed = snapshot.changedValueKeys(previousApplied);
        // A null working configuration always counts as different. Otherwise the revision, the
        // fallback flag and the content hash must all match for it to count as the same.
        boolean differsFromWorking = currentConfig == null
                || snapshot.getRevision() != currentConfig.getRevision()
                || snapshot.isFallback() != currentConfig.isFallback()
                || !snapshot.getContentHash().equals(currentConfig.getContentHash());
        if (startup) {
            try {
                // Authority is claimed before the file is reloaded, so clearManagedConfig below
                // already applies on the first managed revision.
                if (snapshot.getRevision() > 0L && !authorityClaimed) {
                    claimAuthority();
                }
                reloadConfig();
                // Once authority is claimed, managed values are cleared before the snapshot is copied in.
                if (authorityClaimed) {
                    clearManagedConfig();
                }
                if (snapshot.isFallback()) {
                    for (Map.Entry<String, Object> entry : snapshot.getValues().entrySet()) {
                        getConfig().set(entry.getKey(), entry.getValue());
                    }
                    importMessages(snapshot);
                    liveConfigSink.accept(snapshot.getDocument());
                } else {
                    liveConfigSink.accept(null);
                }
                applyCloudSettings(snapshot.getVariant(), snapshot.isFallback());
                if (authorityClaimed) {
                    applyRecordingSettings();
                    closeConfigResources();
                }
                return ConfigApplyResult.applied();
            } catch (RuntimeException | LinkageError applyFailure) {
                try {
                    // The rollback target is the previously applied snapshot, with the working
                    // configuration as its predecessor.
                    rollbackConfig(previousApplied, currentConfig, snapshot.getVariant());
                } catch (RuntimeException | LinkageError rollbackFailure) {
                    ReplayFormatException failure = new ReplayFormatException(
                            "the startup managed configuration could not be rolled back safely", rollbackFailure);
                    // A failed rollback is reported as the primary error, with the original apply
                    // failure attached as suppressed.
                    failure.addSuppressed(applyFailure);
                    throw failure;
                }
                throw applyFailure;
            }
        }
        // The first revision above zero must claim authority even when its content matches the
        // working configuration.
        boolean firstCloudAuthority = snapshot.getRevision() > 0L && !authorityClaimed;
        if (!differsFromWorking && !firstCloudAuthority) {
            return ConfigApplyResult.applied();
        }
        if (firstCloudAuthority) {
            claimAuthority();
        }
        // A null previous snapshot counts as an opt-in change, and so does a flip of the fallback
        // flag.
        boolean cloudOptInChanged = previousApplied == null
                || snapshot.isFallback() != previousApplied.isFallback();
        // Recorder settings are compared with the last applied snapshot, but live plugin settings
        // are compared with the working configuration, which is what is published now.
        boolean recorderSettingsChanged = hasPrefixedDifference(snapshot, previousApplied, "recorder.");
        boolean liveSettingsChanged = hasPrefixedDifference(snapshot, currentConfig, "plugin.");
        boolean menusChanged = currentConfig == null
                || !Objects.equals(snapshot.getMenus(), currentConfig.getMenus())
                || snapshot.isFallback() != currentConfig.isFallback();
        if (liveSettingsChanged || menusChanged) {
            // Without an active runtime, live changes cannot be published. The result is
            // restart-required, listing only the changed value keys.
            if (!active) {
                return ConfigApplyResult.restartRequired(changed);
            }
            try {
                liveConfigSink.accept(snapshot.isFallback() ? snapshot.getDocument() : null);
            } catch (RuntimeException | LinkageError publishFailure) {
                // If publishing fails, the working configuration's document is republished, or
                // null when it is not a fallback, and then the publish error is rethrown.
                try {
                    liveConfigSink.accept(currentConfig != null && currentConfig.isFallback()
                            ? currentConfig.getDocument() : null);
                } catch (RuntimeException | LinkageError rollbackFailure) {
                    ReplayFormatException failure = new ReplayFormatException(
                            "the previous live managed configuration could not be restored", rollbackFailure);
                    failure.addSuppressed(publishFailure);
                    throw failure;
                }
                throw publishFailure;
            }
        }
        // The restart list merges changed value keys with changed recorder message keys, and the
        // set drops duplicates. Message-key changes alone do not make a restart required.
        Set<String> restartRequired = new LinkedHashSet<String>(changed);
        restartRequired.addAll(snapshot.changedMessageKeys(previousApplied, "recorder."));
        boolean recorderRestart = !changed.isEmpty() || recorderSettingsChanged || firstCloudAuthority || cloudOptInChanged;
        return recorderRestart
                ? ConfigApplyResult.restartRequired(restartRequired)
                : ConfigApplyResult.applied();
    }

    private void rollbackConfig(ConfigSnapshot snapshot, ConfigSnapshot previousApplied,
            String fallbackVariant) {
        reloadConfig();
        if (authorityClaimed) {
            clearManagedConfig();
        }
        if (snapshot != null && snapshot.isFallback()) {
            for (Map.Entry<String, Object> entry : snapshot.getValues().entrySet()) {
                getConfig().set(entry.getKey(), entry.getValue());
            }
            importMessages(snapshot);
        }
        // The live document comes from the previously applied snapshot when there is one,
        // otherwise from the snapshot itself.
        ConfigSnapshot source = previousApplied != null ? previousApplied : snapshot;
        liveConfigSink.accept(source != null && source.isFallback() ? source.getDocument() : null);
        // The variant is taken from the snapshot, then from the source, then from fallbackVariant.
        // A null or blank variant skips applyCloudSettings.
        String variant = snapshot != null ? snapshot.getVariant()
                : source == null ? fallbackVariant : source.getVariant();
        if (variant != null && !variant.trim().isEmpty()) {
            applyCloudSettings(variant, snapshot != null && snapshot.isFallback());
        }
        if (authorityClaimed) {
            applyRecordingSettings();
            closeConfigResources();
        }
    }

    private void claimAuthority() throws IOException {
        // If activation throws, authorityClaimed stays false and the gate is not activated. The
        // flag is set only here and never reset.
        getDataStore().ensureMarker();
        authorityClaimed = true;
        captureGate.activate();
        closeConfigResources();
    }

    private void applyRecordingSettings() {
        // Defaults when a key is absent: recording on, combat fidelity off, capture mode "always",
        // an 8 second trigger window, and the exempt permission off.
        CaptureConfig capture = new CaptureConfig(
                getConfig().getBoolean("recording.enabled", true),
                getConfig().getBoolean("recording.combat-fidelity.enabled", false),
                getConfig().getString("recording.capture-mode", "always"),
                getConfig().getInt("recording.event-trigger-window-seconds", 8),
                getConfig().getBoolean("recording.exempt-permission-enabled", false));
        // The gate receives the settings before the capture mode and exempt listeners are applied.
        captureGate.apply(capture);
        applyCaptureMode(capture);
        applyExemptSettings(capture);
    }

    private void closeConfigResources() {
        // Fields are nulled after closing, so repeated calls close nothing twice.
        if (chunkIndex != null) {
            chunkIndex.close();
            chunkIndex = null;
        }
        if (deathCamState != null) {
            deathCamState.close();
            deathCamState = null;
        }
    }

}
