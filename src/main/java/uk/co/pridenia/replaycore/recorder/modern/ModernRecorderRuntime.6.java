package uk.co.pridenia.replaycore.recorder.modern;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.kyori.adventure.text.event.ClickEvent;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.api.plugin.ReplayCatalogApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreClipApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreExternalSubjectApi;
import uk.co.pridenia.replaycore.api.plugin.ReplayCoreMatchApi;
import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.CaptureConfigRefresher;
import uk.co.pridenia.replaycore.internal.modern.CaptureGate;
import uk.co.pridenia.replaycore.internal.modern.CaptureStrategy;
import uk.co.pridenia.replaycore.internal.modern.CatalogClient;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;
import uk.co.pridenia.replaycore.internal.modern.ReplayUploadConfig;
import uk.co.pridenia.replaycore.internal.modern.ReplayCoreScopeEventSender;
import uk.co.pridenia.replaycore.internal.modern.RecorderCloudClient;
import uk.co.pridenia.replaycore.internal.modern.LicenseCheck;
import uk.co.pridenia.replaycore.internal.modern.LocalConfigImport;
import uk.co.pridenia.replaycore.internal.modern.OperationOutbox;
import uk.co.pridenia.replaycore.internal.modern.ReplayCatalogClient;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudClient;
import uk.co.pridenia.replaycore.internal.modern.RecordingSession2;
import uk.co.pridenia.replaycore.internal.modern.StaffRegistry;
import uk.co.pridenia.replaycore.internal.modern.StatusReport;
import uk.co.pridenia.replaycore.internal.modern.TickGate;
import uk.co.pridenia.replaycore.internal.modern.UploadSpool;
import uk.co.pridenia.replaycore.internal.modern.ExternalSubjectRuntime;
import uk.co.pridenia.replaycore.internal.modern.EntityStore;
import uk.co.pridenia.replaycore.internal.modern.RotationConfig;
import uk.co.pridenia.replaycore.internal.modern.SessionRunner;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.PromptComponents;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipJobQueue;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipMarkerRegistry;
import uk.co.pridenia.replaycore.recorder.core.clip.CloudClipJobProcessor;
import uk.co.pridenia.replaycore.recorder.core.clip.StandardReplayCoreApi;
import uk.co.pridenia.replaycore.recorder.core.clip.TickWallIndex;
import uk.co.pridenia.replaycore.recorder.core.message.RecorderMessages;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;
import uk.co.pridenia.replaycore.recorder.modern.integrations.AnticheatConfig;
import uk.co.pridenia.replaycore.recorder.modern.integrations.AnticheatFlag;
import uk.co.pridenia.replaycore.recorder.modern.integrations.KillReplayRegistry;
import uk.co.pridenia.replaycore.recorder.modern.integrations.ReplayCoreIntegrationManager;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {

    private final JavaPlugin plugin;

    private final EnvSettings configLock = new EnvSettings();

    private LocalConfigImport captureService;
    private ExecutorService executor;
    private RotatingCaptureCoordinator clipJobQueue;
    private ModernBlockChangeListener blockChangeListener;
    private ReplayCloudClient cloudClient;
    private ReplayUploadConfig activeCloudSettings;
    private UploadSpool localArchiveWriter;
    private RotationConfig filter = RotationConfig.disabled();
    private final CaptureGate captureGate = new CaptureGate();
    private final PlayerExemptions entityLedger = new PlayerExemptions();
    private final StaffRegistry blockRegistry = new StaffRegistry();
    private ExemptPlayerListener exemptPlayerListener;
    private final SubjectPrivacyRegistry subjectPrivacy = new SubjectPrivacyRegistry();
    private final KillReplayRegistry killReplayRegistry = new KillReplayRegistry();
    private CaptureConfigRefresher arenaTracker;
    private final AtomicReference<TickGate> captureMode =
            new AtomicReference<>(TickGate.unconditional());
    private ReplayCoreIntegrationManager integrationManager;
    private TaskScheduler foliaScheduler;
    private ClipCommandCore clipCommand;
    private ClipJobQueue clipJobs;
    private ClipMarkerRegistry clipMarkers;
    private TickWallIndex tickWallIndex;
    private ClipCooldowns clipCooldowns;
    private final java.util.concurrent.ConcurrentHashMap<java.util.UUID, Long> joinTimes =
            new java.util.concurrent.ConcurrentHashMap<>();
    private EntityStore archiveFinaliser;
    private ExternalSubjectRuntime eventSink;
    private OperationOutbox cacheSink;
    private CatalogClient chunkSink;
    private StandardReplayCoreApi api;
    private boolean cloudReady;
    private String evaluationStatus = "not yet evaluated";
    private String lastTenantId = "unknown";
    private String cacheLabel = "unknown";

    private ClipCommandCore.ClipTarget toClipTarget(final Player player) {
        // Players with no recorded join time get -1 as their join wall time.
        final long joinWall = joinTimes.getOrDefault(player.getUniqueId(), -1L);
        return new ClipCommandCore.ClipTarget(player.getUniqueId(), player.getName(), joinWall);
    }

    private ClipCommandCore.ClipTarget toClipTarget(final java.util.UUID uuid) {
        // Returns null when the UUID is null or the player is offline. Every caller treats a null
        // target as "no clip target".
        final Player player = uuid == null ? null : getServer().getPlayer(uuid);
        return player == null ? null : toClipTarget(player);
    }

    private String playerNameOf(final java.util.UUID uuid) {
        final Player player = uuid == null ? null : getServer().getPlayer(uuid);
        // Requesters that are not online players, such as plugins calling through the API, are
        // named "ReplayCore API".
        return player != null ? player.getName() : "ReplayCore API";
    }

    private AnticheatConfig anticheatConfig() {
        final org.bukkit.configuration.ConfigurationSection section =
                getConfig().getConfigurationSection("anticheat");
        // Without an "anticheat" section the defaults apply. With one, "enabled" defaults to true.
        if (section == null) {
            return AnticheatConfig.defaults();
        }
        return AnticheatConfig.parse(
                section.getBoolean("enabled", true),
                section.getMapList("scopes"),
                message -> getSlf4jLogger().warn(message));
    }

    private void onAnticheatFlag(final AnticheatFlag flag, final int clipSeconds) {
        final ClipCommandCore command = clipCommand;
        // Flags are dropped while clips are not set up (clipCommand is still null) and when no
        // flag is given.
        if (command == null || flag == null) {
            return;
        }
        final java.util.UUID player = flag.playerUuid();
        if (player == null) {
            return;
        }
        final ClipCommandCore.ClipTarget target = toClipTarget(player);
        // A flagged player who has gone offline gets no clip.
        if (target == null) {
            return;
        }
        final String reason = "ReplayCore anticheat";
        // The flagged player is both requester and target. The long multiply keeps large second
        // counts from overflowing int, for example 30 seconds becomes 30000 ms.
        command.saveDirect(player, reason, target, clipSeconds * 1000L);
    }

    private void setupClips() {
        // Clips are on unless the config turns them off explicitly.
        if (!getConfig().getBoolean("clip.enabled", true)) {
            getSlf4jLogger().info("ReplayCore on-demand clips are disabled in config (clip.enabled=false).");
            return;
        }
        final ReplayCloudClient cloud = cloudClient;
        // Clip links are minted through the cloud client, so clips are unavailable without it.
        if (cloud == null) {
            getSlf4jLogger().info("ReplayCore on-demand clips need cloud upload; clips are unavailable on this server.");
            return;
        }
        // This has to run before ClipCommandCore is built, because the index is passed into its
        // constructor.
        ensureTickWallIndex();
        // The maximum is at least 1 s and the default is 120 s, which gives 120000 ms. The minimum
        // is at least 0 and the default is 3 s, which gives 3000 ms. Nothing here checks that the
        // minimum stays below the maximum.
        final long maxMs = Math.max(1L, getConfig().getLong("clip.max-duration-seconds", 120L)) * 1000L;
        final long minMs = Math.max(0L, getConfig().getLong("clip.min-duration-seconds", 3L)) * 1000L;
        final long saveCooldownMs = Math.max(0L, getConfig().getLong("clip.cooldown.save-seconds", 15L)) * 1000L;
        final long startCooldownMs = Math.max(0L, getConfig().getLong("clip.cooldown.start-seconds", 5L)) * 1000L;
        final long stopCooldownMs = Math.max(0L, getConfig().getLong("clip.cooldown.stop-seconds", 15L)) * 1000L;
        // Only "target", in any case, selects per-target cooldowns. Any other value, including a
        // typo, falls back to per-requester.
        final ClipCooldowns.Scope cooldownScope = "target".equalsIgnoreCase(
                getConfig().getString("clip.cooldown.scope", "requester"))
                ? ClipCooldowns.Scope.TARGET : ClipCooldowns.Scope.REQUESTER;
        // Both queue limits are floored at 1, so a zero or negative config value cannot disable
        // the queue.
        final int queueCapacity = Math.max(1, getConfig().getInt("clip.queue.capacity", 32));
        final int perRequesterCap = Math.max(1, getConfig().getInt("clip.queue.max-per-requester", 2));
        final boolean replaceOnDoubleStart =
                getConfig().getBoolean("clip.replace-on-double-start", false);
        clipMarkers = new ClipMarkerRegistry(System::currentTimeMillis, replaceOnDoubleStart);
        clipCooldowns = new ClipCooldowns(System::currentTimeMillis, cooldownScope,
                saveCooldownMs, startCooldownMs, stopCooldownMs);
        // A null return means minting failed. The processor then reports a failure to the
        // requester.
        final CloudClipJobProcessor.Minter minter = (sessionId, fromTick, toTick, fromWallMs, toWallMs, target) -> {
            try {
                return cloud.mintClipLink(sessionId, fromTick, toTick, fromWallMs, toWallMs, target);
            } catch (InterruptedException ex) {
                // Restore the interrupt flag so the thread running the job can still see it.
                Thread.currentThread().interrupt();
                return null;
            } catch (Exception ex) {
                getSlf4jLogger().warn("ReplayCore could not mint a clip web link ({}); the requester is told to retry.",
                        ex.getMessage());
                return null;
            }
        };
        final RecorderMessages messages = buildRecorderMessages();
        final CloudClipJobProcessor.Delivery delivery = new CloudClipJobProcessor.Delivery() {
            @Override
            public void deliverLink(final java.util.UUID requester, final String requesterName, final String linkUrl) {
                // The player lookup runs inside the scheduled task, so online status is checked at
                // delivery time rather than when the job finished.
                foliaScheduler.runNow(plugin, () -> {
                    final Player online = getServer().getPlayer(requester);
                    if (online != null) {
                        online.sendMessage(PromptComponents.build(
                                messages.clipSaved(requesterName),
                                ClickEvent.openUrl(linkUrl)));
                    } else {
                        // If the requester has left, the link is only logged to the console.
                        getSlf4jLogger().info("ReplayCore clip of {} ready: {}", requesterName, linkUrl);
                    }
                });
            }

            @Override
            public void deliverFailure(final java.util.UUID requester, final String requesterName) {
                foliaScheduler.runNow(plugin, () -> {
                    final Player online = getServer().getPlayer(requester);
                    if (online != null) {
                        online.sendMessage(PromptComponents.build(
                                messages.clipFailed(requesterName), null));
                    } else {
                        getSlf4jLogger().warn("ReplayCore could not create a watch link for the clip of {}; retry required.",
                                requesterName);
                    }
                });
            }
        };
        final CloudClipJobProcessor.ExpediteHook expediteHook = () -> {
            // The field is re-read on every call, so this uses whichever recording queue is
            // current, and does nothing when there is none.
            final RotatingCaptureCoordinator queue = clipJobQueue;
            if (queue != null) {
                queue.flushIfRequested();
            }
        };
        // "{id}" in the URL is a placeholder for the replay id.
        final String viewerUrl = readStringSetting(
                "replays.web-viewer-url", "https://viewer.example/en/replays/{id}");
        final CloudClipJobProcessor processor =
                new CloudClipJobProcessor(minter, delivery, viewerUrl, expediteHook);
        clipJobs = new ClipJobQueue(
                queueCapacity, perRequesterCap, processor,
                message -> getSlf4jLogger().warn("ReplayCore clip job failed: {}", message));

        // The session is resolved on each call, so clips bind to the session that is live when
        // they are requested. The supplier returns null when no session is running.
        final Supplier<String> sessionIdSupplier = () -> {
            final RotatingCaptureCoordinator queue = clipJobQueue;
            final SessionRecorder session = queue == null ? null : queue.getSession();
            final java.util.UUID captureUuid = session == null ? null : session.sessionUuid();
            return captureUuid == null ? null : captureUuid.toString();
        };
        clipCommand = new ClipCommandCore(
                maxMs, minMs, System::currentTimeMillis, clipJobs, clipMarkers, clipCooldowns,
                sessionIdSupplier, buildCommandMessages(), tickWallIndex);

        final ClipCommandCore command = clipCommand;
        final ReplayCoreClipApi clipApi = new ReplayCoreClipApi() {
            @Override
            public ReplayCoreClipApi.SaveResult saveClip(
                    final java.util.UUID requester, final java.util.UUID target, final java.time.Duration duration) {
                // A null duration becomes 0 and a negative one is clamped to 0. ClipCommandCore
                // decides what a zero duration means.
                final long durationMs = duration == null ? 0L : Math.max(0L, duration.toMillis());
                return ClipCommandCore.toApi(command.saveDirect(
                        requester, playerNameOf(requester), toClipTarget(target), durationMs));
            }

            @Override
            public ReplayCoreClipApi.StartResult startClip(final java.util.UUID requester, final java.util.UUID target) {
                return ClipCommandCore.toApi(command.clipStartDirect(requester, toClipTarget(target)));
            }

            @Override
            public ReplayCoreClipApi.StopResult stopClip(final java.util.UUID requester, final java.util.UUID target) {
                return ClipCommandCore.toApi(command.clipStopDirect(requester, playerNameOf(requester), toClipTarget(target)));
            }
        };
        // The clip API is published as a Bukkit service even when the facade is absent. The facade
        // only gets it if it already exists at this point.
        getServer().getServicesManager().register(
                ReplayCoreClipApi.class, clipApi, plugin, ServicePriority.Normal);
        if (api != null) {
            api.attachClips(clipApi);
        }
        getServer().getPluginManager().registerEvents(new Listener() {
            // MONITOR priority records the join after every other handler has run.
            @EventHandler(priority = EventPriority.MONITOR)
            public void onJoin(final PlayerJoinEvent event) {
                joinTimes.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
            }

            @EventHandler(priority = EventPriority.MONITOR)
            public void onQuit(final PlayerQuitEvent event) {
                final java.util.UUID who = event.getPlayer().getUniqueId();
                // On quit, all per-player clip state is dropped so the maps do not grow. A player
                // who rejoins starts with no cooldowns and no open markers.
                joinTimes.remove(who);
                final ClipCooldowns cooldowns = clipCooldowns;
                final ClipMarkerRegistry markers = clipMarkers;
                if (cooldowns != null) {
                    cooldowns.evict(who);
                }
                if (markers != null) {
                    markers.evictPlayer(who);
                }
            }
        }, plugin);
        // Players already online when clips are enabled get "now" as their join time, so their
        // clips cannot reach back before this moment. putIfAbsent keeps any time the join listener
        // has already stored.
        final long now = System.currentTimeMillis();
        for (final Player online : getServer().getOnlinePlayers()) {
            joinTimes.putIfAbsent(online.getUniqueId(), now);
        }

        getSlf4jLogger().info("ReplayCore on-demand clips enabled (max {}s, cooldowns save/start/stop {}/{}/{}s).",
                maxMs / 1000L, saveCooldownMs / 1000L, startCooldownMs / 1000L, stopCooldownMs / 1000L);
    }

    private void setupNetworkIntegration() {
        if (!getConfig().getBoolean("network-integration.enabled", true)) {
            getSlf4jLogger().info("ReplayCore network-integration match scopes are disabled in config (network-integration.enabled=false).");
            return;
        }
        final ReplayUploadConfig localCloudSettings = activeCloudSettings;
        // Match scopes need the cloud upload settings and are skipped without them.
        if (localCloudSettings == null) {
            getSlf4jLogger().info("ReplayCore network-integration match scopes need cloud upload; they are unavailable on this server.");
            return;
        }
        final ReplayPolicies policies = ReplayPolicies.load(
                getConfig().getConfigurationSection("policies"),
                message -> getSlf4jLogger().warn(message));
        final OperationOutbox outbox = new OperationOutbox(
                getDataFolder().toPath().resolve("scope-outbox"),
                message -> getSlf4jLogger().warn(message));
        outbox.schedulePrune();
        cacheSink = outbox;

        final RecorderCloudClient recorderClient = new RecorderCloudClient(localCloudSettings);
        // The server id is captured once here. Later changes to cacheLabel do not reach the
        // registrar.
        final String serverId = cacheLabel;
        final ScopeRegistrar registrar = new ScopeRegistrar(
                recorderClient, () -> serverId, policies::policyFor);
        // Method references make the clock read live recorder state on each call instead of a
        // snapshot.
        final ReplayTimeSource timeSource = new ReplayTimeSource(
                this::cumulativeTick,
                this::currentArchiveId,
                this::currentSegmentLocalTick,
                this::currentSegmentFirstTick);
        // Every scope limit and worker count is floored at 1.
        final int maxOpenScopes = Math.max(1, getConfig().getInt("network-integration.max-open-scopes", 256));
        final int finaliseWorkers = Math.max(1, getConfig().getInt("network-integration.finalise-workers", 4));
        final int finaliseQueueCapacity = Math.max(1, getConfig().getInt("network-integration.finalise-queue-capacity", 256));
        final int scopeStartWorkers = Math.max(1, getConfig().getInt("network-integration.scope-start-workers", 2));
        final int scopeStartQueueCapacity = Math.max(1, getConfig().getInt("network-integration.scope-start-queue-capacity", 128));
        final EntityStore.Builder scopeBuilder = EntityStore.builder()
                .tickSource(timeSource)
                .coverageRegistrar(registrar)
                .eventTransport(new ReplayCoreScopeEventSender(recorderClient))
                .outbox(outbox)
                .onFinalized(result -> {
                    // The facade is read when the result arrives, so a facade attached after setup
                    // still receives the event.
                    final StandardReplayCoreApi facade = api;
                    if (facade != null) {
                        facade.fireAssetReady(result);
                    }
                })
                .onFinalizeFailed(failure -> {
                    final StandardReplayCoreApi facade = api;
                    if (facade != null) {
                        facade.fireAssetFailed(failure);
                    }
                })
                .rotationRequester(() -> {
                    // Finalising a scope flushes the current recording queue, if one exists.
                    final RotatingCaptureCoordinator queue = clipJobQueue;
                    if (queue != null) {
                        queue.flush();
                    }
                })
                .errorSink(message -> getSlf4jLogger().warn("ReplayCore match scope: {}", message))
                .maxOpenScopes(maxOpenScopes)
                .finalizeWorkers(finaliseWorkers)
                .finalizeQueueCapacity(finaliseQueueCapacity)
                .scopeStartWorkers(scopeStartWorkers)
                .scopeStartQueueCapacity(scopeStartQueueCapacity);
        archiveFinaliser = scopeBuilder.build();
        getServer().getServicesManager().register(
                ReplayCoreMatchApi.class, archiveFinaliser, plugin, ServicePriority.Normal);
        if (api != null) {
            api.attachMatches(archiveFinaliser);
        }

        final RotatingCaptureCoordinator queue = clipJobQueue;
        final SessionRecorder session = queue == null ? null : queue.getSession();
        // External subjects are wired only when both the facade and a live session exist at setup
        // time. A session that starts later does not register them.
        if (api != null && session != null) {
            eventSink = new ExternalSubjectRuntime(
                    archiveFinaliser,
                    session.createPublisher(),
                    () -> {
                        final RotatingCaptureCoordinator liveQueue = clipJobQueue;
                        final SessionRecorder liveSession = liveQueue == null ? null : liveQueue.getSession();
                        // The tick supplier reports 0 while no session is running.
                        return liveSession == null ? 0L : liveSession.currentTick();
                    },
                    recorderClient);
            api.attachExternalSubjects(eventSink);
            getServer().getServicesManager().register(
                    ReplayCoreExternalSubjectApi.class, eventSink, plugin, ServicePriority.Normal);
        }

        final CatalogClient catalog = new CatalogClient(new ReplayCatalogClient(localCloudSettings));
        chunkSink = catalog;
        getServer().getServicesManager().register(
                ReplayCatalogApi.class, catalog, plugin, ServicePriority.Normal);

        getSlf4jLogger().info("ReplayCore network-integration match scopes enabled (max-open-scopes={}, default policy '{}').",
                maxOpenScopes, "post-match");
    }

    private void ensureTickWallIndex() {
        if (tickWallIndex == null) {
            tickWallIndex = new TickWallIndex(36000);
        }
        final RotatingCaptureCoordinator queue = clipJobQueue;
        final SessionRecorder session = queue == null ? null : queue.getSession();
        // The shared index is created once and reused. It is re-attached to the current session on
        // each call, and nothing is attached when there is no session.
        if (session != null) {
            session.setTickWallIndex(tickWallIndex);
        }
    }

    private StatusReport buildStatus() {
        // Queue depth is reported as the number of stranded uploads. It is 0 when there is no
        // local archive writer.
        final int strandedSegments = localArchiveWriter != null
                ? localArchiveWriter.findStrandedUploads().size() : 0;
        final long archiveBytes = StatusReport.archiveSize(
                new File(getDataFolder(), "recordings").toPath());
        return StatusReport.builder()
                .setActive(isPluginEnabled() && captureGate.isEnabled())
                .setCloud(cloudReady)
                .setLicence(evaluationStatus)
                .setTenant(lastTenantId)
                .setServerId(cacheLabel)
                .setQueueDepth(strandedSegments)
                .setArchiveBytes(archiveBytes)
                .build();
    }

    private String reloadConfigMessage() {
        try {
            reloadConfig();
            return buildCommandMessages().line("messages.commands.admin.reload-success");
        } catch (RuntimeException ex) {
            getSlf4jLogger().warn("ReplayCore config reload failed: {}", ex.getMessage());
            return buildCommandMessages().line("messages.commands.admin.reload-failed",
                    Collections.singletonMap("reason", String.valueOf(ex.getMessage())));
        }
    }

    // A decision without a code counts as verified.
    private static String verificationLabel(final LicenseCheck.Decision decision) {
        return decision.getCode() == null ? "verified" : decision.getCode();
    }

    private Arena resolveArenaRegion() {
        // The first world in the server's list is treated as the primary world.
        final String primaryWorldName = getServer().getWorlds().get(0).getName();
        return ConfigResolver.resolveArena(
                createConfigAccessor(), primaryWorldName, m -> getSlf4jLogger().warn(m));
    }

    private CaptureStrategy resolveCaptureStrategy() {
        final boolean wholeWorld = getConfig().getBoolean("arena.whole-world", false);
        // A configured region needs both arena.min and arena.max to be present as sections.
        final boolean hasRegion = getConfig().isConfigurationSection("arena.min")
                && getConfig().isConfigurationSection("arena.max");
        final String configured = getConfig().getString("arena.capture-strategy");
        // An explicit strategy wins, except in these cases: world-allowlist, configured-region
        // without a full region, an unparseable value, or a null parse result. All of these, and
        // an absent or blank setting, fall back to the flags.
        if (configured != null && !configured.trim().isEmpty()) {
            try {
                final CaptureStrategy strategy = CaptureStrategy.parse(configured);
                if (strategy == CaptureStrategy.WORLD_ALLOWLIST) {
                    getSlf4jLogger().warn("ReplayCore arena.capture-strategy 'world-allowlist' is not yet enforced on this server; "
                            + "deriving the strategy from arena.whole-world instead.");
                } else if (strategy == CaptureStrategy.CONFIGURED_REGION && !hasRegion) {
                    getSlf4jLogger().warn("ReplayCore arena.capture-strategy 'configured-region' needs both arena.min and "
                            + "arena.max to be set; deriving the strategy from arena.whole-world instead.");
                } else if (strategy != null) {
                    return strategy;
                }
            } catch (IllegalArgumentException ex) {
                getSlf4jLogger().warn("ReplayCore arena.capture-strategy is invalid ({}); deriving the strategy from "
                        + "arena.whole-world instead.", ex.getMessage());
            }
        }
        return CaptureStrategy.fromFlags(wholeWorld, hasRegion);
    }

    private String buildMotd() {
        return ConfigResolver.resolveMotd(configLock, createConfigAccessor(), getServer().getMotd());
    }

    /**
     * Implementing PluginIdentifiableCommand ties this command to the plugin.
     */
    private final class ReplayCommand extends Command implements PluginIdentifiableCommand {
        ReplayCommand(final String name) {
            super(name);
        }

        @Override
        public boolean execute(final CommandSender sender, final String label, final String[] args) {
            return replaysService.onCommand(sender, args);
        }

        @Override
        public org.bukkit.plugin.Plugin getPlugin() {
            return plugin;
        }
    }

    private final class ActivityGateRequest implements SessionRunner {
        @Override
        public boolean submit(final RecordingSession2 task, final Runnable onTerminated) {
            // Session work is delegated to finaliseSession with its flag set to false, and its
            // result is passed through unchanged.
            return finaliseSession(task, false, onTerminated);
        }
    }
}
