/*
 * Wires the recorder runtime to its configuration sources and to the cloud, keeping the shared
 * capture state consistent as those sources change. The arena capture scope is resolved from raw
 * config keys, and WorldEdit edits inside the arena are forwarded to the active recording when the
 * API can be linked. Category rules and per-server capture controls are seeded from an on-disk
 * cache, then kept current by pollers that write each fetched body back to that cache. Callbacks
 * on the cloud uploader react to loss of the connection and to a late server registration: they
 * stop capture, close the managed-config coordinator and schedule the plugin to disable itself.
 * The volatile stopping flag and the uploader identity check make callbacks that arrive late do
 * nothing.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;
import uk.co.pridenia.replaycore.internal.modern.mcb.bz;
import uk.co.pridenia.replaycore.internal.modern.mcb.cs;
import uk.co.pridenia.replaycore.internal.modern.mcb.ct;
import uk.co.pridenia.replaycore.internal.modern.mcb.db;
import uk.co.pridenia.replaycore.internal.modern.mcb.dc;
import uk.co.pridenia.replaycore.internal.modern.mcb.dk;
import uk.co.pridenia.replaycore.internal.modern.mcb.du;
import uk.co.pridenia.replaycore.internal.modern.mcb.eb;
import uk.co.pridenia.replaycore.internal.modern.mcb.ee;
import uk.co.pridenia.replaycore.internal.modern.mcb.en;
import uk.co.pridenia.replaycore.internal.modern.mcb.hc;
import uk.co.pridenia.replaycore.internal.modern.mcb.hq;
import uk.co.pridenia.replaycore.internal.modern.mcb.hu;
import uk.co.pridenia.replaycore.internal.modern.mcb.ia;
import uk.co.pridenia.replaycore.internal.modern.mcb.ij;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {
    private final JavaPlugin host;
    /**
     * Read inside cloud uploader callbacks and the late-registration check, which may run off the
     * main flow; once true, those callbacks return without touching capture state.
     */
    private volatile boolean stopping;

    private final h envConfig = new h();
    private ar coordinator;
    private ct cloudUploader;
    private eb cloudClient;
    /**
     * After closing, this field is cleared only if it still holds the instance that was closed, so
     * a coordinator installed in the meantime is not wiped out.
     */
    private volatile dk managedConfigCoordinator;
    private volatile boolean managedConfigurationOnline;
    private String managedConfigTenantId;
    private ee managedConfigCredential;
    private cs managedCloudConfig;
    private du managedBindingStore;
    private volatile boolean managedRegistrationVerified;
    /**
     * When true, capture-config polling is never set up and applyCaptureConfig ignores every
     * snapshot it receives.
     */
    private volatile boolean unifiedManagedConfiguration;
    private en uploadSpool;
    private hc categoryPoller;
    private uk.co.pridenia.replaycore.internal.modern.mcb.bp categoryEngine;
    private final uk.co.pridenia.replaycore.internal.modern.mcb.bw captureControls =
            new uk.co.pridenia.replaycore.internal.modern.mcb.bw();
    private final uk.co.pridenia.replaycore.internal.modern.mcb.by exemptPlayers =
            new uk.co.pridenia.replaycore.internal.modern.mcb.by();
    private final bz staffPlayers = new bz();
    private ExemptPlayerListener exemptListener;
    private uk.co.pridenia.replaycore.internal.modern.mcb.bv captureConfigPoller;
    /**
     * Starts with the u.a() instance and is only ever replaced as a whole by applyCaptureGate; the
     * combat listener reads it through get() on each event, so a new gate takes effect without
     * registering the listener again.
     */
    private final AtomicReference<uk.co.pridenia.replaycore.internal.modern.mcb.u> captureGate =
            new AtomicReference<>(uk.co.pridenia.replaycore.internal.modern.mcb.u.a());
    private ij worldEditHook;
    private ia platformScheduler;
    private boolean cloudUploadActive;
    /**
     * These placeholder values appear in the admin status until they are set; statusServerId also
     * forms part of the per-server cache scope.
     */
    private String licenceState = "not yet evaluated";
    private String statusTenantId = "unknown";
    private String statusServerId = "unknown";
    private boolean packetEventsReady;

    /** Recording target that WorldEdit edits are dispatched to. */
    private ad captureTarget;

    /** Archive writer backed by {@link #writeAndUploadArchive(hq, boolean, Runnable)}. */
    private final class UploadingArchiveWriter implements hu {
        @Override
        public boolean a(hq archive, Runnable onCloudFailure) {
            // Delegates to the outer runtime with the flag argument fixed to false and passes the
            // cloud-failure callback through unchanged.
            return writeAndUploadArchive(archive, false, onCloudFailure);
        }
    }

    /** Snapshot for the administrative {@code status} output. */
    private uk.co.pridenia.replaycore.internal.modern.mcb.bk buildAdminStatus() {
        // Reports zero pending uploads when no spool exists yet, so the status can be built before
        // cloud setup.
        int pending = uploadSpool != null ? uploadSpool.a().size() : 0;
        long storageBytes =
                uk.co.pridenia.replaycore.internal.modern.mcb.bk.a(
                        new File(getDataFolder(), "recordings").toPath());
        // The first flag is true only when the plugin is enabled, packet events are ready and
        // captureControls.e() returns true.
        return uk.co.pridenia.replaycore.internal.modern.mcb.bk.j()
                .a(isEnabled() && packetEventsReady && captureControls.e())
                .c(captureControls.i())
                .b(cloudUploadActive)
                .a(licenceState)
                .b(statusTenantId)
                .c(statusServerId)
                .a(pending)
                .a(storageBytes)
                .a();
    }

    /**
     * Reloads the recorder configuration and returns the message to report
     * back, including the failure reason when the reload fails.
     */
    private String reloadRecorderConfig() {
        try {
            reloadConfig();
            return commandMessages().line("messages.commands.admin.reload-success");
        } catch (RuntimeException exception) {
            getSLF4JLogger().warn("ReplayCore config reload failed: {}", exception.getMessage());
            return commandMessages().line(
                    "messages.commands.admin.reload-failed",
                    Collections.singletonMap("reason", String.valueOf(exception.getMessage())));
        }
    }

    private static String describeLicenceState(dc.a result) {
        // A null b() is shown as "verified"; any other value is reported as the licence state word
        // for word.
        if (result.b() == null) {
            return "verified";
        }
        return result.b();
    }

    private uk.co.pridenia.replaycore.internal.modern.mcb.c resolveArena() {
        // The first loaded world is the default arena world.
        String defaultWorld = getServer().getWorlds().get(0).getName();
        return bp.a(
                configAccessor(),
                defaultWorld,
                message -> getSLF4JLogger().warn(message));
    }

    /**
     * Resolves the effective automatic-capture scope from the raw arena
     * configuration. An explicit {@code arena.capture-strategy} is used unless
     * it cannot be honoured here; otherwise the strategy is derived from
     * {@code arena.whole-world} and the configured arena bounds.
     */
    private uk.co.pridenia.replaycore.internal.modern.mcb.i resolveCaptureStrategy() {
        // The six defaults are used only when the keys are absent; authored sections are tracked
        // separately below, so a default-filled box never counts as authored.
        int minX = getConfig().getInt("arena.min.x", -100);
        int minY = getConfig().getInt("arena.min.y", -64);
        int minZ = getConfig().getInt("arena.min.z", -100);
        int maxX = getConfig().getInt("arena.max.x", 100);
        int maxY = getConfig().getInt("arena.max.y", 320);
        int maxZ = getConfig().getInt("arena.max.z", 100);
        // Both sections must be present; an arena.min without an arena.max leaves authoredBlock
        // false.
        boolean authoredBlock =
                getConfig().isConfigurationSection("arena.min")
                        && getConfig().isConfigurationSection("arena.max");
        boolean authoredFlag = getConfig().isSet("arena.whole-world");
        // An unset arena.whole-world reads as true; authoredFlag lets the derivation tell that
        // default apart from an explicit true.
        boolean wholeWorld = getConfig().getBoolean("arena.whole-world", true);
        boolean usableBlock =
                authoredBlock
                        && uk.co.pridenia.replaycore.internal.modern.mcb.d
                                .a(minX, minY, minZ, maxX, maxY, maxZ);
        uk.co.pridenia.replaycore.internal.modern.mcb.i derived =
                uk.co.pridenia.replaycore.internal.modern.mcb.d.a(authoredFlag, wholeWorld,
                        authoredBlock, usableBlock);
        String configuredStrategy = getConfig().getString("arena.capture-strategy");
        // A missing, empty or whitespace-only strategy falls back to the derived one.
        if (configuredStrategy == null || configuredStrategy.trim().isEmpty()) {
            return derived;
        }
        try {
            uk.co.pridenia.replaycore.internal.modern.mcb.i configured =
                    uk.co.pridenia.replaycore.internal.modern.mcb.i.a(configuredStrategy);
            if (configured == uk.co.pridenia.replaycore.internal.modern.mcb.i.WORLD_ALLOWLIST) {
                getSLF4JLogger().warn(
                        "ReplayCore arena.capture-strategy 'world-allowlist' is not yet enforced"
                                + " on this server; deriving the strategy from arena.whole-world"
                                + " instead.");
                return derived;
            }
            // Only the presence of both sections is checked here, so with min and max both set but
            // usableBlock false, an explicit configured-region is still returned.
            if (configured == uk.co.pridenia.replaycore.internal.modern.mcb.i.CONFIGURED_REGION
                    && !authoredBlock) {
                getSLF4JLogger().warn(
                        "ReplayCore arena.capture-strategy 'configured-region' needs both"
                                + " arena.min and arena.max to be set; deriving the strategy from"
                                + " arena.whole-world instead.");
                return derived;
            }
            // A null result from i.a is treated like an unset strategy.
            if (configured == null) {
                return derived;
            }
            return configured;
        } catch (IllegalArgumentException exception) {
            getSLF4JLogger().warn(
                    "ReplayCore arena.capture-strategy is invalid ({}); deriving the strategy from"
                            + " arena.whole-world instead.",
                    exception.getMessage());
            return derived;
        }
    }

    private String resolveServerName() {
        return bp.a(
                envConfig, configAccessor(), getServer().getMotd());
    }

    /** Forwards WorldEdit edits inside the arena to the active recording when WorldEdit is available. */
    private void configureWorldEditCapture(
            uk.co.pridenia.replaycore.internal.modern.mcb.c arenaFilter) {
        // Without both a coordinator and a capture target, no hook is installed and worldEditHook
        // keeps its previous value.
        if (coordinator == null || captureTarget == null) {
            return;
        }
        // Passed to ij.a as the block limit; it defaults to 200000 when unset.
        int limit = getConfig().getInt("arena.worldedit-max-blocks", 200000);
        // The lambda captures these locals, so edits keep going to the target and arena that were
        // current at setup even if the fields change later.
        ad dispatchTarget = captureTarget;
        uk.co.pridenia.replaycore.internal.modern.mcb.c dispatchArena = arenaFilter;
        try {
            worldEditHook = ij.a(host, edit -> {
                // An edit is forwarded only when a recording is active and its three coordinates
                // pass the arena filter; otherwise it is dropped.
                if (!dispatchTarget.isRecordingActive()) {
                    return;
                }
                if (!dispatchArena.a(edit.a(), edit.b(), edit.c())) {
                    return;
                }
                dispatchTarget.a(edit);
            }, limit);
        } catch (LinkageError unsupportedApi) {
            // WorldEdit absent or incompatible: simply omit schematic-region capture.
            getSLF4JLogger().info("ReplayCore: WorldEdit API unavailable or incompatible ({}); schematic capture disabled.",
                    unsupportedApi.getClass().getSimpleName());
        }
    }

    /**
     * Copies one public-facade bookmark into the recorder's own bookmark
     * type, field for field.
     */
    private static uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.IntegrationBookmark
    toModernBookmark(IntegrationBookmark bookmark) {
        // Arguments are passed in constructor order, with only the severity converted.
        return new uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.IntegrationBookmark(
                bookmark.source(),
                bookmark.type(),
                toModernSeverity(bookmark.severity()),
                bookmark.playerUuid(),
                bookmark.playerName(),
                bookmark.arenaId(),
                bookmark.message(),
                bookmark.metadata());
    }

    private static uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.IntegrationBookmark
    .Severity toModernSeverity(IntegrationBookmark.Severity severity) {
        // RED and WARNING map by name and every other value becomes INFO; a null severity throws
        // NullPointerException from the switch.
        switch (severity) {
            case RED:
                return uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.IntegrationBookmark.Severity.RED;
            case WARNING:
                return uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.IntegrationBookmark.Severity.WARNING;
            default:
                return uk.co.pridenia.replaycore.recorder.modern.mcb.integrations.IntegrationBookmark.Severity.INFO;
        }
    }

    /**
     * Builds the category-trigger engine, feeds it from the cloud (starting
     * from the cached last-known rules when present) and registers the chat
     * listener whose category transitions are applied through the scheduler.
     */
    private void configureCategoryTriggers() {
        // Needs the cloud client, the uploader and the coordinator; if any is missing, no category
        // engine, poller or chat listener is created.
        if (cloudClient == null || cloudUploader == null || coordinator == null) {
            return;
        }
        // The engine takes the uploader's b() as a supplier and the current tick source, both
        // evaluated when it asks for them.
        categoryEngine = new uk.co.pridenia.replaycore.internal.modern.mcb.bp(
                cloudUploader::b,
                this::resolveCurrentTick);
        // The false argument gives a tenant-wide scope, so all servers of a tenant share one
        // cached copy of the category rules.
        uk.co.pridenia.replaycore.internal.modern.mcb.bx cache = configSnapshotCache(false);
        // Fetches go through cloudClient.f, and each fetched body is stored in the cache under
        // "replay-categories" for the next startup.
        categoryPoller = new hc(
                cloudClient::f,
                categoryEngine,
                body -> cache.a("replay-categories", body),
                line -> getSLF4JLogger().info(line),
                line -> getSLF4JLogger().warn(line));
        String cachedCategories = cache.a("replay-categories");
        // The cached rules are offered before the poller runs, so rules exist before the first
        // cloud answer; the log line appears only when the cached body was accepted.
        if (cachedCategories != null && categoryPoller.a(cachedCategories)) {
            getSLF4JLogger().info(
                    "ReplayCore loaded the last-known recording rules while refreshing the cloud copy.");
        }
        categoryPoller.a();
        try {
            // Transitions from chat are not applied on the listener's thread but handed to the
            // platform scheduler, which runs applyCategoryTransition; any failure during
            // registration is reported through ac.a and leaves chat triggers off.
            getServer().getPluginManager().registerEvents(
                    new CategoryChatListener(
                            categoryEngine,
                            transition -> platformScheduler.a(host,
                                    () -> applyCategoryTransition(transition))),
                    host);
            getSLF4JLogger().debug("ReplayCore chat-trigger categories enabled (refresh about every minute).");
        } catch (Throwable categoryError) {
            ac.a("ModernRecorderRuntime#registerCategoryChatListener", categoryError);
        }
    }

    /**
     * Polls the per-server capture-config snapshot from the cloud, starting
     * from the cached last-known copy when present.
     */
    private void configureCaptureConfigPolling() {
        // With unified managed configuration, capture controls come from elsewhere, so no
        // capture-config poller is created.
        if (unifiedManagedConfiguration) {
            return;
        }
        if (cloudClient == null) {
            return;
        }
        // The server identity is read on every fetch; with no uploader it is always null.
        Supplier<String> serverIdentity =
                cloudUploader == null ? () -> null : cloudUploader::b;
        // The true argument adds the server id to the cache scope, so each server keeps its own
        // capture-config copy.
        uk.co.pridenia.replaycore.internal.modern.mcb.bx cache =
                configSnapshotCache(true);
        captureConfigPoller = new uk.co.pridenia.replaycore.internal.modern.mcb.bv(
                () -> cloudClient.a(serverIdentity.get()),
                captureControls,
                this::applyCaptureConfig,
                body -> cache.a("capture-config", body),
                line -> getSLF4JLogger().info(line),
                line -> getSLF4JLogger().warn(line));
        String cachedConfig = cache.a("capture-config");
        // Same seeding order as the category rules: the cached snapshot is offered first and
        // logged only when it is accepted.
        if (cachedConfig != null && captureConfigPoller.a(cachedConfig)) {
            getSLF4JLogger().info(
                    "ReplayCore applied the last-known capture controls while refreshing the cloud copy.");
        }
        captureConfigPoller.a();
    }

    private void configureServerResolvedConfigRefresh() {
        // Reads the field once so the null check and the attach use the same uploader.
        ct uploader = cloudUploader;
        if (uploader == null) {
            return;
        }
        attachCloudLifecycleGuards(uploader);
    }

    private void attachCloudLifecycleGuards(ct uploader) {
        // The c() callback runs captureControls.j() unless the runtime is stopping.
        uploader.c(active -> {
            if (!stopping) {
                captureControls.j();
            }
        });
        // On failure, captureControls.n() runs first, then the coordinator is closed and marked
        // offline, and the plugin disable is scheduled last; a db failure takes the
        // workspace-limit path and any other failure the identity path.
        uploader.b(failure -> {
            if (stopping) {
                return;
            }
            boolean permanentLimit = failure instanceof db;
            captureControls.n();
            dk coordinator = managedConfigCoordinator;
            if (coordinator != null) {
                coordinator.close();
                if (managedConfigCoordinator == coordinator) {
                    managedConfigCoordinator = null;
                }
            }
            managedConfigurationOnline = false;
            if (permanentLimit) {
                logTerminalFailure(
                        "ReplayCore can no longer connect this server because the workspace server "
                                + "limit has been reached. Recording is being stopped; existing local "
                                + "archives remain untouched. [RC-LIMIT]");
                requestTerminalPluginDisable("RC-LIMIT-SHUTDOWN");
            } else {
                logTerminalFailure(
                        "ReplayCore lost the verified Dashboard server connection. Recording is being "
                                + "stopped to protect server identity. [RC-ID-TERMINAL]");
                requestTerminalPluginDisable("RC-ID-SHUTDOWN");
            }
        });
        // Once registration is verified, no late-registration callback is attached.
        if (managedRegistrationVerified) {
            return;
        }
        // Ignored once stopping or once this uploader has been replaced; after a successful
        // acceptance, both pollers have b() called, using locals read once so the null checks and
        // the calls see the same instances.
        uploader.a(serverId -> {
            if (stopping || cloudUploader != uploader) {
                return;
            }
            if (!acceptLateRegisteredServer(uploader, serverId)) {
                return;
            }
            hc registeredCategoryPoller = categoryPoller;
            uk.co.pridenia.replaycore.internal.modern.mcb.bv
                    registeredCaptureConfigPoller = captureConfigPoller;
            if (registeredCategoryPoller != null) {
                registeredCategoryPoller.b();
            }
            if (registeredCaptureConfigPoller != null) {
                registeredCaptureConfigPoller.b();
            }
        });
    }

    private boolean acceptLateRegisteredServer(final ct uploader, final String serverId) {
        // The same three conditions are checked before the binding store is used, again after it
        // and once more after configuring, because stopping or a replaced uploader can arrive
        // while those calls run.
        if (stopping
                || captureControls.h()
                || cloudUploader != uploader) {
            return false;
        }
        // Records whether a coordinator already existed; only one that appears during this call is
        // closed on the late-abort path below.
        dk replacement = managedConfigCoordinator;
        try {
            du.a previousBinding =
                    managedBindingStore.a(managedCloudConfig, managedConfigCredential);
            // The first registration is stored; later ones must match it exactly. For example, a
            // stored id "A" and an incoming "B" throw and lead to the integrity shutdown.
            if (previousBinding == null) {
                managedBindingStore.a(managedCloudConfig, managedConfigCredential, serverId);
            } else if (!previousBinding.a().equals(serverId)) {
                throw new IOException("registered server identity changed");
            }
            if (stopping || captureControls.h() || cloudUploader != uploader) {
                return false;
            }
            // Verification is marked before configuring, and a false result from
            // configureManagedConfiguration is turned into the same IOException path.
            managedRegistrationVerified = true;
            if (!configureManagedConfiguration(managedConfigTenantId, serverId, false)) {
                throw new IOException("managed configuration target changed");
            }
            if (!stopping
                    && !captureControls.h()
                    && cloudUploader == uploader) {
                return true;
            }
            // State changed after configuring: a coordinator created by this call is closed, a
            // pre-existing one is left open, and the configuration is marked offline either way.
            dk orphan = managedConfigCoordinator;
            if (replacement == null && orphan != null) {
                orphan.close();
                if (managedConfigCoordinator == orphan) {
                    managedConfigCoordinator = null;
                }
            }
            managedConfigurationOnline = false;
            return false;
        } catch (IOException registrationFailure) {
            captureControls.n();
            dk orphan = managedConfigCoordinator;
            if (orphan != null) {
                orphan.close();
                if (managedConfigCoordinator == orphan) {
                    managedConfigCoordinator = null;
                }
            }
            managedConfigurationOnline = false;
            logTerminalFailure(
                    "ReplayCore received a different or invalid server connection while running. "
                            + "Recording is being stopped to protect replay identity. [RC-ID-INTEGRITY]");
            requestTerminalPluginDisable("RC-ID-INTEGRITY-SHUTDOWN");
            return false;
        }
    }

    /** Logs a terminal failure without letting a logging fault escape. */
    private void logTerminalFailure(final String message) {
        // Catches RuntimeException and LinkageError so a terminal failure path can never throw
        // from its own logging.
        try {
            getSLF4JLogger().error(message);
        } catch (RuntimeException | LinkageError ignored) {
            // Nothing more can be reported when logging itself fails.
        }
    }

    /** Schedules disabling the plugin after a terminal cloud failure. */
    private void requestTerminalPluginDisable(final String diagnostic) {
        try {
            // The disable is scheduled rather than run inline from the callback; if scheduling
            // throws, the error log carries the diagnostic tag so the operator knows which failure
            // stopped capture.
            platformScheduler.a(host,
                    () -> host.getServer().getPluginManager().disablePlugin(host));
        } catch (RuntimeException | LinkageError scheduleFailure) {
            logTerminalFailure(
                    "ReplayCore capture is stopped, but automatic plugin shutdown could not be "
                            + "scheduled. Disable ReplayCore before repairing the connection or "
                            + "restarting. [" + diagnostic + "]");
        }
    }

    /** Returns the on-disk snapshot cache scoped to the tenant, and to the server when per-server. */
    private uk.co.pridenia.replaycore.internal.modern.mcb.bx configSnapshotCache(
            boolean perServerConfig) {
        // The scope is the tenant id, plus ':' and the trimmed server id for per-server config;
        // tenant T with server " s1 " gives "T:s1", and a null server id gives "T:unknown".
        String scope = configuredTenantId().toString();
        if (perServerConfig) {
            String server = statusServerId == null ? "unknown" : statusServerId.trim();
            scope = scope + ':' + server;
        }
        return new uk.co.pridenia.replaycore.internal.modern.mcb.bx(
                getDataFolder().toPath().resolve("cache"),
                scope,
                line -> getSLF4JLogger().warn(line));
    }

    /**
     * Applies one capture-config snapshot to the capture gate and the
     * replay-exempt list, unless unified managed configuration is active.
     */
    private void applyCaptureConfig(uk.co.pridenia.replaycore.internal.modern.mcb.bt config) {
        if (unifiedManagedConfiguration) {
            return;
        }
        // The gate is applied before the exempt setting; both are skipped under unified managed
        // configuration.
        applyCaptureGate(config);
        applyExemptConfig(config);
    }

    /**
     * Applies the replay-exempt setting and refreshes every online player
     * against it through the scheduler.
     */
    private void applyExemptConfig(uk.co.pridenia.replaycore.internal.modern.mcb.bt config) {
        // The previous state is captured before the update, so the log below fires only on a real
        // switch.
        boolean previouslyEnabled = exemptPlayers.a();
        exemptPlayers.a(config.g());
        if (exemptListener != null) {
            ExemptPlayerListener listener = exemptListener;
            // The outer task lists online players and schedules each refresh against that player;
            // the listener is captured in a local, so the check above and the refresh use the same
            // instance.
            platformScheduler.a(host, () -> {
                for (Player online : getServer().getOnlinePlayers()) {
                    platformScheduler.a(host, online, () -> listener.refresh(online));
                }
            });
        }
        if (config.g() != previouslyEnabled) {
            // Logged only when the feature is switched on or off.
            getSLF4JLogger().info(
                    "ReplayCore replay-exempt feature is now {} ({} player(s) exempt).",
                    config.g() ? "enabled" : "disabled", exemptPlayers.b());
        }
    }

    /**
     * Registers the combat listener; it reads the current policy from the
     * {@code captureGate} reference on each event.
     */
    private void registerCaptureGateListener() {
        // Passes the reference's getter rather than its current value, so later gate replacements
        // are seen.
        getServer().getPluginManager().registerEvents(
                new CaptureGateCombatListener(captureGate::get, this::resolveCurrentTick), host);
    }

    /** Registers the replay-exempt listener once and refreshes the players already online. */
    private void registerExemptListener() {
        // Registering twice would deliver each event twice, so later calls do nothing.
        if (exemptListener != null) {
            return;
        }
        exemptListener = new ExemptPlayerListener(exemptPlayers, staffPlayers);
        getServer().getPluginManager().registerEvents(exemptListener, host);
        // Players who joined before registration produced no join event for this listener, so they
        // are refreshed here directly.
        exemptListener.refreshAll(getServer().getOnlinePlayers());
    }

    /** Returns the active session's vitals delta tracker, or null when there is none. */
    private uk.co.pridenia.replaycore.internal.modern.mcb.aq currentVitalsDeltaTracker() {
        ar activeCoordinator = coordinator;
        // Returns null when there is no coordinator or no active session.
        ap activeSession = activeCoordinator == null ? null : activeCoordinator.a();
        return activeSession == null ? null : activeSession.i();
    }

    /**
     * Replaces the capture gate when its enabled flag or window changes; the
     * window is configured in seconds and stored in ticks.
     */
    private void applyCaptureGate(uk.co.pridenia.replaycore.internal.modern.mcb.bt config) {
        uk.co.pridenia.replaycore.internal.modern.mcb.u current = captureGate.get();
        // Seconds are converted at 20 ticks each; a 15-second window becomes 300 ticks.
        int windowTicks = config.f() * 20;
        // The gate counts as unchanged when the enabled flag matches and, if it is enabled, the
        // window matches too; while it is disabled, a change to the window alone is ignored.
        boolean unchanged =
                current.b() == config.e()
                        && (!config.e() || current.c() == windowTicks);
        if (unchanged) {
            return;
        }
        // A disabled gate uses the u.a() instance, the same value the reference starts with.
        captureGate.set(
                config.e()
                        ? new uk.co.pridenia.replaycore.internal.modern.mcb.u(true, windowTicks)
                        : uk.co.pridenia.replaycore.internal.modern.mcb.u.a());
        // Logged only when the gate was actually replaced, showing config.d() and the window in
        // seconds.
        getSLF4JLogger().info(
                "ReplayCore capture mode is now {} (window {}s).",
                config.d(), config.f());
    }
}
