package uk.co.pridenia.replaycore.recorder.modern;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginIdentifiableCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;
import uk.co.pridenia.replaycore.internal.modern.ConfigStateStore;
import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.CaptureConfig;
import uk.co.pridenia.replaycore.internal.modern.CategoryDescriptor;
import uk.co.pridenia.replaycore.internal.modern.CaptureConfigRefresher;
import uk.co.pridenia.replaycore.internal.modern.CaptureGate;
import uk.co.pridenia.replaycore.internal.modern.CategoryPoller;
import uk.co.pridenia.replaycore.internal.modern.ConfigCache;
import uk.co.pridenia.replaycore.internal.modern.ConfigCredentialStore;
import uk.co.pridenia.replaycore.internal.modern.EntityDefinition;
import uk.co.pridenia.replaycore.internal.modern.InstanceLimitException;
import uk.co.pridenia.replaycore.internal.modern.ManagedConfigCoordinator;
import uk.co.pridenia.replaycore.internal.modern.MarkerBuilder;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudClient;
import uk.co.pridenia.replaycore.internal.modern.ReplayCloudUploader;
import uk.co.pridenia.replaycore.internal.modern.ReplayMetadata;
import uk.co.pridenia.replaycore.internal.modern.ReplayUploadConfig;
import uk.co.pridenia.replaycore.internal.modern.RotationConfig;
import uk.co.pridenia.replaycore.internal.modern.SchematicCapture;
import uk.co.pridenia.replaycore.internal.modern.SessionRunner;
import uk.co.pridenia.replaycore.internal.modern.StaffRegistry;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.internal.modern.TickGate;
import uk.co.pridenia.replaycore.internal.modern.TriggerTracker;
import uk.co.pridenia.replaycore.internal.modern.WriteAheadLog;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCommandCore;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipCooldowns;
import uk.co.pridenia.replaycore.recorder.core.clip.ClipMarkerRegistry;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamBukkitListener;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamPoller;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamRecorder;
import uk.co.pridenia.replaycore.recorder.modern.deathcam.DeathCamSettings;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {
    private final JavaPlugin plugin;
    private volatile boolean active;
    private volatile Map<String, Object> configSnapshot = Collections.emptyMap();
    private volatile boolean booted;
    private WriteAheadLog storage;
    private RotatingCaptureCoordinator clipJobQueue;
    private ModernBlockChangeListener blockChangeListener;
    private ReplayCloudUploader cloudUploader;
    private ReplayCloudClient cloudClient;
    private volatile ManagedConfigCoordinator archiveWriter2;
    private volatile boolean cloudActive;
    private String managedConfigTarget;
    private ConfigCredentialStore archiveWriter;
    private ReplayUploadConfig cloudSettings;
    private ConfigStateStore compressor;
    private volatile boolean captureConfigLoaded;
    private volatile boolean authorityClaimed;
    private CategoryPoller categoryRules;
    private TriggerTracker categoryListener;
    private RotationConfig filter = RotationConfig.disabled();
    private final CaptureGate captureGate = new CaptureGate();
    private final PlayerExemptions entityLedger = new PlayerExemptions();
    private final StaffRegistry blockRegistry = new StaffRegistry();
    private ExemptPlayerListener exemptPlayerListener;
    private CaptureConfigRefresher arenaTracker;
    private final AtomicReference<TickGate> captureMode = new AtomicReference<>(TickGate.unconditional());
    private DeathCamRecorder deathCamController;
    private final MarkerBuilder clockSource = new MarkerBuilder();
    private DeathCamBukkitListener deathCamListener;
    private DeathCamPoller deathCamState;
    private volatile Arena activeSession;
    private static final int EVENT_QUEUE_CAPACITY = 256;
    private static final int WRITE_QUEUE_CAPACITY = 256;
    private SchematicCapture chunkIndex;
    private TaskScheduler foliaScheduler;
    private volatile long lastSnapshotTime;
    private ClipCommandCore clipCommand;
    private ClipMarkerRegistry clipMarkers;
    private ClipCooldowns clipCooldowns;
    private String cacheLabel = "unknown";
    /**
     * Category metadata waiting to be attached, keyed by session UUID.
     */
    private final ConcurrentHashMap<UUID, List<CategoryDescriptor>> pendingEvents = new ConcurrentHashMap<>();
    private ModernEventSink activeCapture;

    /**
     * Passes false as the second argument to finaliseSession for every session it runs.
     */
    private final class ActivityGateRequest implements SessionRunner {
        @Override
        public boolean submit(uk.co.pridenia.replaycore.internal.modern.RecordingSession2 session, Runnable runnable) {
            return finaliseSession(session, false, runnable);
        }
    }

    /**
     * getPlugin ties the command to the owning plugin.
     */
    private final class ReplayCommand extends Command implements PluginIdentifiableCommand {
        ReplayCommand(String name) {
            super(name);
        }

        public boolean execute(CommandSender sender, String label, String[] args) {
            return replaysService.onCommand(sender, args);
        }

        @Override
        public Plugin getPlugin() {
            return plugin;
        }
    }

    /**
     * Does nothing without a queue and a sink. The listener keeps the sink and arena given here,
     * so later changes to activeCapture do not affect it.
     */
    private void startWorldEditCapture(Arena arena) {
        if (clipJobQueue == null || activeCapture == null) {
            return;
        }
        // Defaults to 200,000 blocks when the key is not set.
        int maxBlocks = getConfig().getInt("arena.worldedit-max-blocks", 200_000);
        final ModernEventSink sink = activeCapture;
        final Arena arenaRef = arena;
        try {
            chunkIndex = SchematicCapture.attach(
                    plugin,
                    change -> {
                        if (!sink.isRecordingActive()) {
                            return;
                        }
                        // Block changes outside the arena bounds are dropped before they reach the
                        // sink.
                        if (!arenaRef.contains(change.blockX(), change.blockY(), change.blockZ())) {
                            return;
                        }
                        sink.addListener(change);
                    },
                    maxBlocks);
        } catch (LinkageError e) {
            getSlf4jLogger().info("ReplayCore: WorldEdit API unavailable or incompatible ({}); schematic capture disabled.", e.getClass().getSimpleName());
        }
    }

    private static uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark convertBookmark(IntegrationBookmark bookmark) {
        return new uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark(
                bookmark.source(),
                bookmark.type(),
                convertSeverity(bookmark.severity()),
                bookmark.playerUuid(),
                bookmark.playerName(),
                bookmark.arenaId(),
                bookmark.message(),
                bookmark.metadata());
    }

    private static uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark.Severity convertSeverity(IntegrationBookmark.Severity severity) {
        // Any severity other than RED or WARNING maps to INFO. A null severity makes the switch
        // throw NullPointerException.
        switch (severity) {
            case RED:
                return uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark.Severity.RED;
            case WARNING:
                return uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark.Severity.WARNING;
            default:
                return uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark.Severity.INFO;
        }
    }

    /**
     * Needs the cloud client, the uploader and the session queue. Without any of them no category
     * rules are set up.
     */
    private void initCategoryRules() {
        if (cloudClient == null || cloudUploader == null || clipJobQueue == null) {
            return;
        }
        categoryListener = new TriggerTracker(cloudUploader::getServerIdentity, this::currentTick);
        ConfigCache cache = createReplayCache(false);
        categoryRules = new CategoryPoller(
                cloudClient::fetchReplayCategories,
                categoryListener,
                text -> cache.writeCache("replay-categories", text),
                text -> getSlf4jLogger().info(text),
                text -> getSlf4jLogger().warn(text));
        // Cached rules are applied before the first cloud fetch so triggers work while the refresh
        // is pending.
        String cached = cache.readCache("replay-categories");
        if (cached != null && categoryRules.applyResponse(cached)) {
            getSlf4jLogger().info("ReplayCore loaded the last-known recording rules while refreshing the cloud copy.");
        }
        categoryRules.scheduleInitial();
        try {
            getServer().getPluginManager().registerEvents(
                    new CategoryChatListener(
                            categoryListener,
                            match -> foliaScheduler.runNow(plugin, () -> handleCategoryEvent(match))
                    ),
                    plugin
            );
            getSlf4jLogger().debug("ReplayCore chat-trigger categories enabled (refresh about every minute).");
        } catch (Throwable e) {
            CaptureErrorLog.logError("ModernRecorderRuntime#registerCategoryChatListener", e);
        }
    }

    /**
     * Skipped when authority is claimed or there is no cloud client.
     */
    private void initCaptureConfig() {
        if (authorityClaimed || cloudClient == null) {
            return;
        }
        // Without an uploader the fetch is made with a null server identity.
        Supplier<String> supplier = cloudUploader == null ? () -> null : cloudUploader::getServerIdentity;
        ConfigCache cache = createReplayCache(true);
        arenaTracker = new CaptureConfigRefresher(
                () -> cloudClient.fetchCaptureConfig(supplier.get()),
                captureGate,
                this::applyRuntimeSettings,
                text -> cache.writeCache("capture-config", text),
                text -> getSlf4jLogger().info(text),
                text -> getSlf4jLogger().warn(text));
        String cached = cache.readCache("capture-config");
        if (cached != null && arenaTracker.applyResponse(cached)) {
            getSlf4jLogger().info("ReplayCore applied the last-known capture controls while refreshing the cloud copy.");
        }
        arenaTracker.refresh();
    }

    private void watchServerConnection() {
        ReplayCloudUploader uploader = cloudUploader;
        if (uploader == null) {
            return;
        }
        listenForServerEvents(uploader);
    }

    private void listenForServerEvents(ReplayCloudUploader uploader) {
        uploader.setErrorListener(error -> {
            // Once booted is set, uploader errors are ignored here.
            if (booted) {
                return;
            }
            boolean limited = error instanceof InstanceLimitException;
            captureGate.reset();
            ManagedConfigCoordinator coordinator = archiveWriter2;
            if (coordinator != null) {
                coordinator.close();
                // The field is cleared only if it still holds the coordinator that was just
                // closed, so a replacement installed meanwhile is kept.
                if (archiveWriter2 == coordinator) {
                    archiveWriter2 = null;
                }
            }
            cloudActive = false;
            // Both branches end in a plugin shutdown. Only the message and the shutdown label
            // differ.
            if (limited) {
                reportError("ReplayCore can no longer connect this server because the workspace server limit has been reached. Recording is being stopped; existing local archives remain untouched. [RC-LIMIT]");
                stopCapture("RC-LIMIT-SHUTDOWN");
            } else {
                reportError("ReplayCore lost the verified Dashboard server connection. Recording is being stopped to protect server identity. [RC-ID-TERMINAL]");
                stopCapture("RC-ID-SHUTDOWN");
            }
        });
        // The identity listener is installed only while capture config has not been loaded yet.
        if (!captureConfigLoaded) {
            uploader.setIdentityListener(identity -> {
                // The pollers refresh only after this uploader is still current and its identity
                // has been verified.
                if (!booted && cloudUploader == uploader && verifyServerIdentity(uploader, identity)) {
                    CategoryPoller poller = categoryRules;
                    CaptureConfigRefresher refresher = arenaTracker;
                    if (poller != null) {
                        poller.refreshNow();
                    }
                    if (refresher != null) {
                        refresher.refreshNow();
                    }
                }
            });
        }
    }

    private boolean verifyServerIdentity(ReplayCloudUploader uploader, String identity) {
        if (booted || captureGate.isBlocked() || cloudUploader != uploader) {
            return false;
        }
        // This is the coordinator present before verification, so a rejected attempt closes only
        // one it opened itself.
        ManagedConfigCoordinator previous = archiveWriter2;
        try {
            ConfigStateStore.Snapshot registration = compressor.loadLastKnownGood(cloudSettings, archiveWriter);
            if (registration == null) {
                compressor.persist(cloudSettings, archiveWriter, identity);
            } else if (!registration.getContentHash().equals(identity)) {
                throw new IOException("registered server identity changed");
            }
            // The state is checked again after registration because booted, the gate or the
            // current uploader may have changed while it ran.
            if (booted || captureGate.isBlocked() || cloudUploader != uploader) {
                return false;
            }
            // The flag is set before the managed config is applied and stays set even if that step
            // throws.
            captureConfigLoaded = true;
            if (!applyManagedConfig(managedConfigTarget, identity, false)) {
                throw new IOException("managed configuration target changed");
            }
            if (booted || captureGate.isBlocked() || cloudUploader != uploader) {
                // Only close a coordinator that was opened during this verification.
                ManagedConfigCoordinator current = archiveWriter2;
                if (previous == null && current != null) {
                    current.close();
                    if (archiveWriter2 == current) {
                        archiveWriter2 = null;
                    }
                }
                cloudActive = false;
                return false;
            }
            return true;
        } catch (IOException e) {
            // On any integrity failure the gate is reset, any coordinator is closed, cloud mode is
            // dropped and the plugin is asked to disable itself.
            captureGate.reset();
            ManagedConfigCoordinator current = archiveWriter2;
            if (current != null) {
                current.close();
                if (archiveWriter2 == current) {
                    archiveWriter2 = null;
                }
            }
            cloudActive = false;
            reportError("ReplayCore received a different or invalid server connection while running. Recording is being stopped to protect replay identity. [RC-ID-INTEGRITY]");
            stopCapture("RC-ID-INTEGRITY-SHUTDOWN");
            return false;
        }
    }

    /**
     * Logging failures are swallowed so the caller can still go on to stop capture.
     */
    private void reportError(String message) {
        try {
            getSlf4jLogger().error(message);
        } catch (RuntimeException | LinkageError ignored) {
            // Last-resort diagnostics must not prevent the fail-closed shutdown below.
        }
    }

    /**
     * If scheduling the disable fails, an error with the label is logged and the plugin stays
     * enabled.
     */
    private void stopCapture(String label) {
        try {
            foliaScheduler.runNow(plugin, () -> plugin.getServer().getPluginManager().disablePlugin(plugin));
        } catch (RuntimeException | LinkageError ignored) {
            reportError("ReplayCore capture is stopped, but automatic plugin shutdown could not be scheduled. Disable ReplayCore before repairing the connection or restarting. [" + label + "]");
        }
    }

    /**
     * The namespace is the tenant id, plus ":" and the trimmed label when includeLabel is set. A
     * label of " lobby " gives "<tenant>:lobby", and a null label gives "<tenant>:unknown".
     */
    private ConfigCache createReplayCache(boolean includeLabel) {
        String namespace = getTenantId().toString();
        if (includeLabel) {
            namespace = namespace + ":" + (cacheLabel == null ? "unknown" : cacheLabel.trim());
        }
        return new ConfigCache(
                getDataFolder().toPath().resolve("cache"),
                namespace,
                message -> getSlf4jLogger().warn(message)
        );
    }

    private void applyRuntimeSettings(CaptureConfig settings) {
        // Cloud-delivered settings are ignored once authority has been claimed.
        if (authorityClaimed) {
            return;
        }
        applyCaptureMode(settings);
        applyExemptSettings(settings);
    }

    private void applyExemptSettings(CaptureConfig settings) {
        // The old state is kept so the log line appears only when the flag actually changes.
        boolean previous = entityLedger.isEnabled();
        entityLedger.setEnabled(settings.isExemptEnabled());
        if (exemptPlayerListener != null) {
            ExemptPlayerListener listener = exemptPlayerListener;
            // Each online player is refreshed on that player's own entity scheduler, and the loop
            // itself runs through runNow.
            foliaScheduler.runNow(plugin, () -> {
                for (Player player : getServer().getOnlinePlayers()) {
                    foliaScheduler.runForEntity(plugin, player, () -> listener.refresh(player));
                }
            });
        }
        if (settings.isExemptEnabled() != previous) {
            getSlf4jLogger().info("ReplayCore replay-exempt feature is now {} ({} player(s) exempt).",
                    settings.isExemptEnabled() ? "enabled" : "disabled", entityLedger.playerCount());
        }
    }

    private void registerCombatGate() {
        PluginManager manager = getServer().getPluginManager();
        manager.registerEvents(new CaptureGateCombatListener(captureMode::get, this::currentTick), plugin);
    }

    private void registerExemptListener() {
        // Registration is idempotent: a second call does nothing.
        if (exemptPlayerListener != null) {
            return;
        }
        exemptPlayerListener = new ExemptPlayerListener(entityLedger, blockRegistry);
        getServer().getPluginManager().registerEvents(exemptPlayerListener, plugin);
        // Players already online are refreshed once, since join events for them have passed.
        exemptPlayerListener.refreshAll(getServer().getOnlinePlayers());
    }

    /**
     * Returns null when there is no queue or no active session.
     */
    private uk.co.pridenia.replaycore.internal.modern.ReplayStateCache currentRecordingState() {
        RotatingCaptureCoordinator session = clipJobQueue;
        SessionRecorder recorder = session == null ? null : session.getSession();
        return recorder == null ? null : recorder.getTagTracker();
    }

    private void applyCaptureMode(CaptureConfig settings) {
        TickGate current = captureMode.get();
        // Seconds are converted to server ticks at 20 per second, so a 15 s window becomes a
        // 300-tick window.
        int windowTicks = settings.getEventTriggerWindowSeconds() * 20;
        boolean modeChanged = current.isEventTriggered() != settings.isEventTriggered();
        // The window only matters in event-triggered mode, so a changed window in unconditional
        // mode does not replace the gate or log.
        boolean windowChanged = settings.isEventTriggered() && current.getWindowTicks() != windowTicks;
        if (!modeChanged && !windowChanged) {
            return;
        }
        captureMode.set(settings.isEventTriggered()
                ? new TickGate(true, windowTicks)
                : TickGate.unconditional());
        getSlf4jLogger().info("ReplayCore capture mode is now {} (window {}s).",
                settings.getCaptureMode(),
                settings.getEventTriggerWindowSeconds());
    }

    private void handleCategoryEvent(TriggerTracker.TriggerMatch match) {
        if (clipJobQueue == null || match == null || match.getPhase() == TriggerTracker.TriggerPhase.NONE) {
            return;
        }
        boolean start = match.getPhase() == TriggerTracker.TriggerPhase.START;
        boolean exclusive = filter.isEnabled() && filter.getMode() == RotationConfig.RotationMode.MATCH;
        // With exclusive match rotation, the first category to start is not recorded while the
        // queue is busy.
        if (start && match.getActiveCount() == 1 && exclusive
                && !clipJobQueue.isIdle()) {
            return;
        }
        UUID uuid = clipJobQueue.getSession().sessionUuid();
        if (uuid != null) {
            addRecordingRule(uuid, new CategoryDescriptor(match.getCategoryId(), match.getCategoryName()));
        }
        clipJobQueue.emitBookmark(new uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark(
                "replaycore-categories",
                start ? "category_start" : "category_end",
                uk.co.pridenia.replaycore.recorder.modern.integrations.IntegrationBookmark.Severity.INFO,
                null,
                null,
                null,
                match.getCategoryName(),
                null));
        if (!start && match.getActiveCount() == 0 && exclusive) {
            clipJobQueue.isIdle();
        }
        getSlf4jLogger().info("ReplayCore category '{}' {}.", match.getCategoryName(), start ? "started recording" : "ended");
    }

    private void attachRecordingRules(SessionRecorder recorder) {
        TriggerTracker tracker = categoryListener;
        if (tracker == null || recorder == null) {
            return;
        }
        List<CategoryDescriptor> rules = tracker.listActiveMatches();
        UUID uuid = recorder.sessionUuid();
        if (uuid != null) {
            addRecordingRules(uuid, rules);
        }
    }

    private void addRecordingRule(UUID uuid, CategoryDescriptor rule) {
        if (uuid == null || rule == null) {
            return;
        }
        // At most 64 sessions may hold pending metadata. A session that already has an entry can
        // still gain rules when the cap is reached.
        if (!pendingEvents.containsKey(uuid) && pendingEvents.size() >= 64) {
            getSlf4jLogger().warn("ReplayCore could not attach recording-rule metadata because {} archives are still awaiting finalisation; capture continues.", 64);
            return;
        }
        pendingEvents.compute(uuid, (key, current) -> {
            // Copy-on-write: stored lists are never mutated and are published as unmodifiable
            // copies.
            List<CategoryDescriptor> updated = current == null ? new ArrayList<>() : new ArrayList<>(current);
            for (CategoryDescriptor existing : updated) {
                if (existing.id().equals(rule.id())) {
                    // A rule whose id is already present leaves the entry unchanged, so duplicates
                    // are dropped.
                    return current;
                }
            }
            updated.add(rule);
            return Collections.unmodifiableList(updated);
        });
    }

    private void addRecordingRules(UUID uuid, List<CategoryDescriptor> rules) {
        if (rules == null) {
            return;
        }
        for (CategoryDescriptor rule : rules) {
            addRecordingRule(uuid, rule);
        }
    }

    private void initDeathCam() {
        DeathCamSettings settings = DeathCamSettings.fromPlugin(plugin);
        // Death-cam needs either a shared secret or a cloud client. It warns only when enabled,
        // then stays dormant.
        if (settings.getSharedSecret().trim().isEmpty() && cloudClient == null) {
            if (settings.isEnabled()) {
                getSlf4jLogger().warn("ReplayCore death-cam dormant: connect this server to the cloud (/rcsetup, licence key) so death links can be minted, or set deathcam.shared-secret for a self-hosted replay-host.");
            }
            return;
        }
        // Local settings are applied first. The cloud poller later re-applies updates through the
        // scheduler.
        configureDeathCam(settings, false);
        if (cloudClient != null) {
            deathCamState = new DeathCamPoller(
                    cloudClient::fetchDeathcamSettings,
                    settings,
                    current -> foliaScheduler.runNow(plugin, () -> configureDeathCam(current, true)),
                    text -> getSlf4jLogger().info(text),
                    text -> getSlf4jLogger().warn(text));
            deathCamState.start();
        }
    }

    private void recordDeathEvent(List<ReplayMetadata> metadata, List<EntityDefinition> entities) {
        DeathCamRecorder recorder = deathCamController;
        // Nothing is recorded without an active recorder or a session with a UUID.
        if (recorder == null || !recorder.isActive()) {
            return;
        }
        SessionRecorder session = clipJobQueue == null ? null : clipJobQueue.getSession();
        UUID uuid = session == null ? null : session.sessionUuid();
        if (uuid == null) {
            return;
        }
        // Only the low 24 bits of the snapshot time are recorded.
        recorder.recordEvent(
                (int) (lastSnapshotTime & 0xFFFFFFL),
                System.currentTimeMillis(),
                uuid.toString(),
                clockSource.collectNearbyMarkersPooled(metadata, entities, 256, 512)
        );
    }
}
