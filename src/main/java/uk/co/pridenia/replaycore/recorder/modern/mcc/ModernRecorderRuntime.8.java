/*
 * Wires a plugin host to a cloud uploader, polled remote settings, player listeners and optional
 * WorldEdit capture, keeping all runtime state in the fields below. Each cloud-dependent configure
 * step returns early when the pieces it needs are still null, so setup order decides what gets
 * enabled. Polled settings are cached on disk under a tenant (and sometimes server) namespace, and
 * the cached copy is applied before the first network poll. Callbacks registered on the uploader
 * check the volatile stopping flag first; on failure or identity mismatch they halt capture, close
 * the managed-config coordinator and schedule the plugin's own disable.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;
import uk.co.pridenia.replaycore.internal.modern.mcc.bz;
import uk.co.pridenia.replaycore.internal.modern.mcc.cs;
import uk.co.pridenia.replaycore.internal.modern.mcc.ct;
import uk.co.pridenia.replaycore.internal.modern.mcc.db;
import uk.co.pridenia.replaycore.internal.modern.mcc.dc;
import uk.co.pridenia.replaycore.internal.modern.mcc.dk;
import uk.co.pridenia.replaycore.internal.modern.mcc.du;
import uk.co.pridenia.replaycore.internal.modern.mcc.eb;
import uk.co.pridenia.replaycore.internal.modern.mcc.ee;
import uk.co.pridenia.replaycore.internal.modern.mcc.en;
import uk.co.pridenia.replaycore.internal.modern.mcc.hc;
import uk.co.pridenia.replaycore.internal.modern.mcc.hq;
import uk.co.pridenia.replaycore.internal.modern.mcc.hu;
import uk.co.pridenia.replaycore.internal.modern.mcc.ia;
import uk.co.pridenia.replaycore.internal.modern.mcc.ij;
import uk.co.pridenia.replaycore.recorder.runtime.RecorderRuntime;

public final class ModernRecorderRuntime implements RecorderRuntime {
    private final JavaPlugin host;
    private final h envConfig = new h();

    /**
     * Read first by every uploader callback; volatile so a shutdown set on one thread makes
     * callbacks on other threads return without acting.
     */
    private volatile boolean stopping;
    private ar coordinator;
    private ct cloudUploader;
    private eb cloudClient;
    /**
     * Replaced or cleared with a check-then-null pattern: after closing an instance the field is
     * nulled only if it still holds that same instance, so a newer coordinator stored meanwhile
     * survives.
     */
    private volatile dk managedConfigCoordinator;
    private volatile boolean managedConfigurationOnline;
    private String managedConfigTenantId;
    private ee managedConfigCredential;
    private cs managedCloudConfig;
    private du managedBindingStore;
    private volatile boolean managedRegistrationVerified;
    private volatile boolean unifiedManagedConfiguration;
    private en uploadSpool;
    private hc categoryPoller;
    private uk.co.pridenia.replaycore.internal.modern.mcc.bp categoryEngine;
    private final uk.co.pridenia.replaycore.internal.modern.mcc.bw captureControls = new uk.co.pridenia.replaycore.internal.modern.mcc.bw();
    private final uk.co.pridenia.replaycore.internal.modern.mcc.by exemptPlayers = new uk.co.pridenia.replaycore.internal.modern.mcc.by();
    private final bz staffPlayers = new bz();
    private ExemptPlayerListener exemptListener;
    private uk.co.pridenia.replaycore.internal.modern.mcc.bv captureConfigPoller;
    /**
     * Listeners read this through captureGate::get on each use, so a new gate set by
     * applyCaptureGate takes effect without re-registering anything.
     */
    private final AtomicReference<uk.co.pridenia.replaycore.internal.modern.mcc.u> captureGate = new AtomicReference<>(uk.co.pridenia.replaycore.internal.modern.mcc.u.a());
    private ij worldEditHook;
    private ia platformScheduler;
    private boolean cloudUploadActive;
    /**
     * These placeholders are what buildAdminStatus reports until other code overwrites them.
     */
    private String licenceState = "not yet evaluated";
    private String statusTenantId = "unknown";
    private String statusServerId = "unknown";
    private boolean packetEventsReady;
    private ad captureTarget;

    /**
     * Needs both the coordinator and the capture target; the target and arena are copied into
     * locals so the registered callback keeps using these instances even if the fields are later
     * reassigned.
     */
    private void configureWorldEditCapture(uk.co.pridenia.replaycore.internal.modern.mcc.c arena) {
        if (coordinator == null || captureTarget == null) return;

        // Falls back to 200,000 when the key is absent, and the value is passed unchanged as the
        // last argument of ij.a.
        int maxBlocks = getConfig().getInt("arena.worldedit-max-blocks", 200_000);
        ad target = captureTarget;
        uk.co.pridenia.replaycore.internal.modern.mcc.c arenaFilter = arena;
        try {
            worldEditHook = ij.a(host, edit -> {
                // An edit is forwarded only while recording is active and its three coordinates
                // pass the arena filter; otherwise it is dropped.
                if (!target.isRecordingActive()) return;
                if (!arenaFilter.a(edit.a(), edit.b(), edit.c())) return;
                target.a(edit);
            }, maxBlocks);
        } catch (final LinkageError error) {
            getSLF4JLogger().info("ReplayCore: WorldEdit API unavailable or incompatible ({}); schematic capture disabled.", error.getClass().getSimpleName());
        }
    }
    private void configureCategoryTriggers() {
        // Category triggers need the cloud client, uploader and coordinator; with any of them null
        // the engine and poller are never created.
        if (cloudClient == null || cloudUploader == null || coordinator == null) return;

        categoryEngine = new uk.co.pridenia.replaycore.internal.modern.mcc.bp(cloudUploader::b, this::resolveCurrentTick);

        // Passing false keys this cache by tenant only, so the rules are shared by every server of
        // that tenant.
        uk.co.pridenia.replaycore.internal.modern.mcc.bx cache = configSnapshotCache(false);
        categoryPoller = new hc(
            cloudClient::f,
            categoryEngine,
            persisted -> cache.a("replay-categories", persisted),
            message -> getSLF4JLogger().info(message),
            message -> getSLF4JLogger().warn(message)
        );
        // The cached rules are loaded before the first poll so recording rules are in force while
        // the cloud copy is fetched; the message is logged only if the cached text was accepted.
        String cached = cache.a("replay-categories");
        if (cached != null && categoryPoller.a(cached)) getSLF4JLogger().info("ReplayCore loaded the last-known recording rules while refreshing the cloud copy.");
        categoryPoller.a();
        try {
            getServer().getPluginManager().registerEvents(new CategoryChatListener(
                categoryEngine,
                transition -> platformScheduler.a(host, () -> applyCategoryTransition(transition))
            ), host);
            getSLF4JLogger().debug("ReplayCore chat-trigger categories enabled (refresh about every minute).");
        } catch (final Throwable throwable) {
            ac.a("ModernRecorderRuntime#registerCategoryChatListener", throwable);
        }
    }

    private void configureCaptureConfigPolling() {
        // Skipped under unified managed configuration, where this poller's settings would be
        // ignored anyway by applyCaptureConfig.
        if (unifiedManagedConfiguration || cloudClient == null) return;
        // Without an uploader the server id supplier yields null, and the poll request is built
        // with that null.
        Supplier<String> currentServerId = cloudUploader == null ? () -> null : cloudUploader::b;
        uk.co.pridenia.replaycore.internal.modern.mcc.bx cache = configSnapshotCache(true);
        captureConfigPoller = new uk.co.pridenia.replaycore.internal.modern.mcc.bv(
            () -> cloudClient.a(currentServerId.get()),
            captureControls,
            this::applyCaptureConfig,
            persisted -> cache.a("capture-config", persisted),
            message -> getSLF4JLogger().info(message),
            message -> getSLF4JLogger().warn(message)
        );
        String cached = cache.a("capture-config");
        if (cached != null && captureConfigPoller.a(cached)) {
            getSLF4JLogger().info("ReplayCore applied the last-known capture controls while refreshing the cloud copy.");
        }
        captureConfigPoller.a();
    }

    /**
     * Lifecycle guards are attached only when an uploader exists.
     */
    private void configureServerResolvedConfigRefresh() {
        ct uploader = cloudUploader;
        if (uploader == null) return;
        attachCloudLifecycleGuards(uploader);
    }

    private void attachCloudLifecycleGuards(ct uploader) {
        // Passing stop events through captureControls.j() is skipped once stopping is set, so
        // plugin shutdown does not trigger this path.
        uploader.c(realStop -> {
            if (stopping) return;
            captureControls.j();
        });
        uploader.b(failure -> {
            if (stopping) return;
            // A failure of type db selects the server-limit message and shutdown code; every other
            // failure takes the identity-loss path.
            boolean limitReached = failure instanceof db;
            captureControls.n();
            dk connectionAttempt = managedConfigCoordinator;
            if (connectionAttempt != null) {
                connectionAttempt.close();
                // Nulled only if no other coordinator replaced this one while it was being closed.
                if (managedConfigCoordinator == connectionAttempt) managedConfigCoordinator = null;
            }
            managedConfigurationOnline = false;
            if (limitReached) {
                logTerminalFailure("ReplayCore can no longer connect this server because the workspace server limit has been reached. Recording is being stopped; existing local archives remain untouched. [RC-LIMIT]");
                requestTerminalPluginDisable("RC-LIMIT-SHUTDOWN");
            } else {
                logTerminalFailure("ReplayCore lost the verified Dashboard server connection. Recording is being stopped to protect server identity. [RC-ID-TERMINAL]");
                requestTerminalPluginDisable("RC-ID-SHUTDOWN");
            }
        });
        // Once registration is verified, no late-registration callback is attached.
        if (managedRegistrationVerified) return;
        uploader.a(registeredServerId -> {
            // Ignored when stopping or when this uploader has since been replaced in the
            // cloudUploader field.
            if (stopping || cloudUploader != uploader) return;
            if (acceptLateRegisteredServer(uploader, registeredServerId)) {
                hc categoriesPoller = categoryPoller;
                uk.co.pridenia.replaycore.internal.modern.mcc.bv capturePoller = captureConfigPoller;
                // Both pollers that exist get b() called only after the new server id was
                // accepted; a rejected id leaves them untouched.
                if (categoriesPoller != null) categoriesPoller.b();
                if (capturePoller != null) capturePoller.b();
            }
        });
    }

    /**
     * The same three guards are rechecked after each blocking step because shutdown, a capture
     * stop or an uploader swap can happen in between; any of them yields false without touching
     * state further.
     */
    private boolean acceptLateRegisteredServer(ct uploader, String registeredServerId) {
        if (stopping || captureControls.h() || cloudUploader != uploader) return false;
        dk previousAttempt = managedConfigCoordinator;
        try {
            // First sight of a server id stores it in the binding store; a stored id that differs
            // from the one received throws, which is routed to the integrity shutdown in the catch
            // below.
            du.a current = managedBindingStore.a(managedCloudConfig, managedConfigCredential);
            if (current == null) managedBindingStore.a(managedCloudConfig, managedConfigCredential, registeredServerId);
            else if (!current.a().equals(registeredServerId)) throw new IOException("registered server identity changed");
            if (stopping || captureControls.h() || cloudUploader != uploader) return false;
            // Marked verified before configuring, so a later attempt to attach guards skips the
            // registration callback even if configuration then fails.
            managedRegistrationVerified = true;
            if (!configureManagedConfiguration(managedConfigTenantId, registeredServerId, false)) {
                throw new IOException("managed configuration target changed");
            }
            if (stopping || captureControls.h() || cloudUploader != uploader) {
                dk replacement = managedConfigCoordinator;
                // When state changed during configuration, only a coordinator created by this call
                // is closed: with previousAttempt non-null, the existing coordinator is left as it
                // was.
                if (previousAttempt == null && replacement != null) {
                    replacement.close();
                    if (managedConfigCoordinator == replacement) managedConfigCoordinator = null;
                }
                managedConfigurationOnline = false;
                return false;
            }
            return true;
        } catch (IOException error) {
            // Any IOException (binding mismatch, store failure or changed configuration target)
            // stops capture, closes whichever coordinator is current and disables the plugin.
            captureControls.n();
            dk replacement = managedConfigCoordinator;
            if (replacement != null) {
                replacement.close();
                if (managedConfigCoordinator == replacement) managedConfigCoordinator = null;
            }
            managedConfigurationOnline = false;
            logTerminalFailure("ReplayCore received a different or invalid server connection while running. Recording is being stopped to protect replay identity. [RC-ID-INTEGRITY]");
            requestTerminalPluginDisable("RC-ID-INTEGRITY-SHUTDOWN");
            return false;
        }
    }

    private void logTerminalFailure(String message) {
        // Logging errors are swallowed so the shutdown sequence that follows still runs.
        try { getSLF4JLogger().error(message); } catch (RuntimeException | LinkageError ignored) { }
    }

    private void requestTerminalPluginDisable(String code) {
        try {
            // Disabling is scheduled instead of called inline; if scheduling throws, the code in
            // brackets is logged so an operator can disable the plugin by hand.
            platformScheduler.a(host, () -> host.getServer().getPluginManager().disablePlugin(host));
        } catch (RuntimeException | LinkageError ignored) {
            logTerminalFailure("ReplayCore capture is stopped, but automatic plugin shutdown could not be scheduled. Disable ReplayCore before repairing the connection or restarting. [" + code + "]");
        }
    }

    private uk.co.pridenia.replaycore.internal.modern.mcc.bx configSnapshotCache(boolean serverRequired) {
        // Namespace is the tenant id's string form, and with serverRequired the trimmed server id
        // is appended: tenant "t1" and server " s1 " give "t1:s1", and a null server gives
        // "t1:unknown".
        String namespace = configuredTenantId().toString();
        if (serverRequired) namespace += ":" + (statusServerId == null ? "unknown" : statusServerId.trim());
        return new uk.co.pridenia.replaycore.internal.modern.mcc.bx(getDataFolder().toPath().resolve("cache"), namespace, message -> getSLF4JLogger().warn(message));
    }

    private void applyCaptureConfig(uk.co.pridenia.replaycore.internal.modern.mcc.bt settings) {
        // Under unified managed configuration polled capture settings are ignored entirely.
        if (unifiedManagedConfiguration) return;
        applyCaptureGate(settings);
        applyExemptConfig(settings);
    }

    private void applyExemptConfig(uk.co.pridenia.replaycore.internal.modern.mcc.bt settings) {
        // The previous flag is kept only to log when the feature is switched on or off, not on
        // every poll.
        boolean previous = exemptPlayers.a();
        exemptPlayers.a(settings.g());
        if (exemptListener != null) {
            // Each online player is refreshed through the scheduler bound to that player.
            ExemptPlayerListener refresher = exemptListener;
            // The outer task lists online players and then schedules each refresh separately, so
            // no refresh runs in the caller's context.
            platformScheduler.a(host, () -> {
                for (Player player : getServer().getOnlinePlayers()) {
                    platformScheduler.a(host, player, () -> refresher.refresh(player));
                }
            });
        }
        if (settings.g() != previous) {
            getSLF4JLogger().info("ReplayCore replay-exempt feature is now {} ({} player(s) exempt).", settings.g() ? "enabled" : "disabled", exemptPlayers.b());
        }
    }

    private void registerCaptureGateListener() {
        getServer().getPluginManager().registerEvents(new CaptureGateCombatListener(captureGate::get, this::resolveCurrentTick), host);
    }

    private void registerExemptListener() {
        // Registration happens at most once; refreshAll covers players who were already online
        // before the listener existed.
        if (exemptListener != null) return;
        exemptListener = new ExemptPlayerListener(exemptPlayers, staffPlayers);
        getServer().getPluginManager().registerEvents(exemptListener, host);
        exemptListener.refreshAll(getServer().getOnlinePlayers());
    }

    private uk.co.pridenia.replaycore.internal.modern.mcc.aq currentVitalsDeltaTracker() {
        // Returns null when there is no coordinator or the coordinator has no session bridge.
        ar activeCoordinator = coordinator;
        ap sessionBridge = activeCoordinator == null ? null : activeCoordinator.a();
        return sessionBridge == null ? null : sessionBridge.i();
    }

    private void applyCaptureGate(uk.co.pridenia.replaycore.internal.modern.mcc.bt settings) {
        uk.co.pridenia.replaycore.internal.modern.mcc.u current = captureGate.get();
        // The window arrives in seconds and is stored in ticks at 20 per second, e.g. 15 s becomes
        // 300 ticks.
        int windowTicks = settings.f() * 20;
        // No change when the enabled flag matches and, if enabled, the window matches too; a
        // window change while disabled is ignored and nothing is logged.
        if (current.b() == settings.e()
            && (!settings.e() || current.c() == windowTicks)) {
            return;
        }
        captureGate.set(settings.e()
            ? new uk.co.pridenia.replaycore.internal.modern.mcc.u(true, windowTicks)
            : uk.co.pridenia.replaycore.internal.modern.mcc.u.a());
        getSLF4JLogger().info("ReplayCore capture mode is now {} (window {}s).",
            settings.d(), settings.f());
    }

    private uk.co.pridenia.replaycore.internal.modern.mcc.bk buildAdminStatus() {
        // Spool count is 0 when no spool exists; replay size is measured over the recordings
        // folder in the data folder.
        int spooledUploads = uploadSpool == null ? 0 : uploadSpool.a().size();
        long replayBytes = uk.co.pridenia.replaycore.internal.modern.mcc.bk.a(new File(getDataFolder(), "recordings").toPath());
        return uk.co.pridenia.replaycore.internal.modern.mcc.bk.j()
            .a(isEnabled() && packetEventsReady && captureControls.e())
            .c(captureControls.i())
            .b(cloudUploadActive)
            .a(licenceState)
            .b(statusTenantId)
            .c(statusServerId)
            .a(spooledUploads)
            .a(replayBytes)
            .a();
    }

    private String reloadRecorderConfig() {
        try {
            // A RuntimeException while reloading yields the failure message instead of
            // propagating; String.valueOf turns a null exception message into "null".
            reloadConfig();
            return commandMessages().line("messages.commands.admin.reload-success");
        } catch (final RuntimeException error) {
            getSLF4JLogger().warn("ReplayCore config reload failed: {}", error.getMessage());
            return commandMessages().line(
                "messages.commands.admin.reload-failed",
                Collections.singletonMap("reason", String.valueOf(error.getMessage()))
            );
        }
    }

    private static String describeLicenceState(final dc.a status) {
        // A null text means no problem was reported, so the state reads "verified"; any other text
        // is shown as given.
        if (status.b() == null) return "verified";
        return status.b();
    }

    private final class ArchiveSink implements hu {
        @Override
        public boolean a(final hq archive, final Runnable callback) {
            // Every archive goes through writeAndUploadArchive with the flag false, passing the
            // caller's callback along and returning its result.
            return writeAndUploadArchive(archive, false, callback);
        }
    }
    private uk.co.pridenia.replaycore.internal.modern.mcc.c resolveArena() {
        // The arena is resolved against the first world in the server's world list.
        String worldName = getServer().getWorlds().get(0).getName();
        return bp.a(configAccessor(), worldName, message -> getSLF4JLogger().warn(message));
    }
    private uk.co.pridenia.replaycore.internal.modern.mcc.i resolveCaptureStrategy() {
        // Defaults span -100..100 horizontally and -64..320 vertically, but they count as bounds
        // only when both arena.min and arena.max sections exist.
        int minX = getConfig().getInt("arena.min.x", -100);
        int minY = getConfig().getInt("arena.min.y", -64);
        int minZ = getConfig().getInt("arena.min.z", -100);
        int maxX = getConfig().getInt("arena.max.x", 100);
        int maxY = getConfig().getInt("arena.max.y", 320);
        int maxZ = getConfig().getInt("arena.max.z", 100);
        boolean bounds = getConfig().isConfigurationSection("arena.min")
            && getConfig().isConfigurationSection("arena.max");
        // The derived strategy uses whether arena.whole-world is set explicitly, its value
        // (default true), and whether bounds exist and pass d.a's check.
        uk.co.pridenia.replaycore.internal.modern.mcc.i derived = uk.co.pridenia.replaycore.internal.modern.mcc.d.a(
            getConfig().isSet("arena.whole-world"),
            getConfig().getBoolean("arena.whole-world", true),
            bounds,
            bounds && uk.co.pridenia.replaycore.internal.modern.mcc.d.a(minX, minY, minZ, maxX, maxY, maxZ)
        );
        String raw = getConfig().getString("arena.capture-strategy");
        // A missing or blank explicit strategy falls back to the derived one.
        if (raw == null || raw.trim().isEmpty()) return derived;
        try {
            uk.co.pridenia.replaycore.internal.modern.mcc.i explicit = uk.co.pridenia.replaycore.internal.modern.mcc.i.a(raw);
            // An explicit world-allowlist value is not honoured and falls back to the derived
            // strategy with a warning.
            if (explicit == uk.co.pridenia.replaycore.internal.modern.mcc.i.WORLD_ALLOWLIST) {
                getSLF4JLogger().warn("ReplayCore arena.capture-strategy 'world-allowlist' is not yet enforced "
                    + "on this server; deriving the strategy from arena.whole-world instead.");
                return derived;
            }
            // An explicit configured-region without both bound sections also falls back, since
            // there would be no region to use.
            if (explicit == uk.co.pridenia.replaycore.internal.modern.mcc.i.CONFIGURED_REGION && !bounds) {
                getSLF4JLogger().warn("ReplayCore arena.capture-strategy 'configured-region' needs both "
                    + "arena.min and arena.max to be set; deriving the strategy from "
                    + "arena.whole-world instead.");
                return derived;
            }
            if (explicit == null) return derived;
            return explicit;
        } catch (IllegalArgumentException error) {
            getSLF4JLogger().warn("ReplayCore arena.capture-strategy is invalid ({}); deriving "
                + "the strategy from arena.whole-world instead.", error.getMessage());
            return derived;
        }
    }
    private String resolveServerName() {
        // The name is resolved from the environment config, the config accessor and the server
        // MOTD.
        return bp.a(envConfig, configAccessor(), getServer().getMotd());
    }

    private static uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.IntegrationBookmark toModernBookmark(
        final IntegrationBookmark bookmark
    ) {
        // Copies each field unchanged except severity, which is converted to the module's own
        // enum.
        return new uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.IntegrationBookmark(
            bookmark.source(),
            bookmark.type(),
            toModernSeverity(bookmark.severity()),
            bookmark.playerUuid(),
            bookmark.playerName(),
            bookmark.arenaId(),
            bookmark.message(),
            bookmark.metadata()
        );
    }

    private static uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.IntegrationBookmark.Severity toModernSeverity(
        final IntegrationBookmark.Severity severity
    ) {
        // RED and WARNING map by name; every other severity becomes INFO.
        return switch (severity) {
            case RED -> uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.IntegrationBookmark.Severity.RED;
            case WARNING -> uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.IntegrationBookmark.Severity.WARNING;
            default -> uk.co.pridenia.replaycore.recorder.modern.mcc.integrations.IntegrationBookmark.Severity.INFO;
        };
    }

}
