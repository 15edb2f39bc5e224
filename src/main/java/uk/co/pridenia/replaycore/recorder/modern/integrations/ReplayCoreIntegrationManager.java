package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.slf4j.Logger;

import uk.co.pridenia.replaycore.recorder.modern.CaptureErrorLog;

/**
 * Detects optional plugins and activates only those that are present, enabled and recent enough.
 * The outcome of each is recorded in {@link #statuses}.
 */
public final class ReplayCoreIntegrationManager {

    private final JavaPlugin owner;
    private final IntegrationEventSink sink;
    private final Logger logger;
    /** Kill-replay service handed to the placeholder values; may be null. */
    private final KillReplayApi killReplays;
    /** Label handed to the placeholder values for kill replays. */
    private final String killReplayLabel;
    /**
     * Filled by activateAll and emptied only by shutdownAll, so a second activateAll without a
     * shutdown appends duplicate entries.
     */
    private final List<IntegrationStatus> statuses = new ArrayList<IntegrationStatus>();

    /**
     * The permission checker in effect after {@link #activateAll} detects LuckPerms. Defaults to the
     * Bukkit-only checker so callers can consult it even before activation.
     */
    private RuntimePermissionChecker permissions = new BukkitPermissionChecker();
    /** The registered PlaceholderAPI expansion, or null when PAPI is absent. */
    private ReplayCorePlaceholderExpansion placeholderExpansion;

    private AnticheatConfig anticheatConfig = AnticheatConfig.defaults();
    private AnticheatClipTrigger anticheatClipTrigger = AnticheatClipTrigger.DISABLED;
    private AnticheatPlayerGate anticheatGate = AnticheatPlayerGate.ALLOW_ALL;
    /** Executor handed to the anticheat flag router. */
    private Executor anticheatCaptureThread;
    /** Player lookup handed to the anticheat flag router. */
    private AnticheatFlagRouter.PlayerLookup anticheatPlayers;
    /** The adapters' engine, kept for quit cleanup. */
    private AnticheatRuleEngine anticheatEngine;
    private Listener anticheatQuitListener;

    public ReplayCoreIntegrationManager(JavaPlugin owner, IntegrationEventSink sink, Logger logger) {
        this(owner, sink, logger, null, "[Click to view replay]");
    }

    /**
     * @param killReplays kill-replay service for the placeholders; may be null
     * @param killReplayLabel label of the kill-replay click action; null uses the default
     */
    public ReplayCoreIntegrationManager(JavaPlugin owner, IntegrationEventSink sink, Logger logger,
                                        KillReplayApi killReplays, String killReplayLabel) {
        this.owner = owner;
        this.sink = sink;
        this.logger = logger;
        this.killReplays = killReplays;
        // Null falls back to the same label as the short constructor.
        this.killReplayLabel = killReplayLabel == null ? "[Click to view replay]"
                : killReplayLabel;
    }

    /**
     * Supplies the native-anticheat settings; null config, trigger and gate fall back to defaults.
     * Must be called before {@link #activateAll()} to take effect.
     */
    public void configureAnticheat(AnticheatConfig config,
                                   AnticheatClipTrigger clipTrigger,
                                   AnticheatPlayerGate gate,
                                   Executor captureThread,
                                   AnticheatFlagRouter.PlayerLookup players) {
        this.anticheatConfig = config == null ? AnticheatConfig.defaults() : config;
        this.anticheatClipTrigger = clipTrigger == null
                ? AnticheatClipTrigger.DISABLED : clipTrigger;
        this.anticheatGate = gate == null ? AnticheatPlayerGate.ALLOW_ALL : gate;
        // Either of these may stay null, and then anticheat capture records an ABSENT status
        // instead of starting.
        this.anticheatCaptureThread = captureThread;
        this.anticheatPlayers = players;
    }

    public void activateAll() {
        BukkitPluginDetector detector = new BukkitPluginDetector(owner.getServer().getPluginManager());
        // Runs first because the placeholder values below are given this checker, and its status
        // is recorded ahead of the others.
        permissions = detectPermissions(detector);

        // PlaceholderAPI expansion: registered only when PAPI is present.
        PlaceholderValues placeholderValues = new PlaceholderValues(sink, permissions,
                killReplays, killReplayLabel);
        PlaceholderApiRegistration.Registration placeholderRegistration =
                PlaceholderApiRegistration.registerIfPresent(detector, resolveOwnerVersion(),
                        placeholderValues, logger);
        placeholderExpansion = placeholderRegistration.expansion();
        statuses.add(placeholderRegistration.status());

        // Statuses are added in this list's order.
        List<ReflectiveBukkitEventAdapter> adapters = Arrays.asList(
                new BedWars1058Adapter(sink),
                new MBedwarsAdapter(sink),
                new DuelsPracticeAdapter(sink),
                new AxiomSessionAdapter(sink));
        for (ReflectiveBukkitEventAdapter adapter : adapters) {
            IntegrationStatus status = adapter.activate(owner, owner.getServer().getPluginManager(), detector, logger);
            statuses.add(status);
            // Only inactive results are logged here; an adapter that activates logs for itself.
            if (!status.active() && logger != null) {
                logger.info("ReplayCore {} integration inactive: {}", status.id(), status.detail());
            }
        }

        activateAnticheatAdapters(detector);
    }

    /**
     * Native anticheat capture. Each reason the adapters cannot start is recorded as a status
     * instead of being silently ignored.
     */
    private void activateAnticheatAdapters(PluginDetector detector) {
        if (!anticheatConfig.enabled()) {
            statuses.add(new IntegrationStatus(
                    "anticheat", IntegrationStatus.State.ABSENT,
                    "native anticheat capture is disabled in config.yml"));
            return;
        }
        if (anticheatCaptureThread == null || anticheatPlayers == null) {
            statuses.add(new IntegrationStatus(
                    "anticheat", IntegrationStatus.State.ABSENT,
                    "native anticheat capture is inactive: no capture-thread executor was configured"));
            return;
        }
        // Kept in a field so the quit listener can reach it and shutdownAll can release it.
        anticheatEngine = anticheatConfig.engine();
        AnticheatFlagRouter router = new AnticheatFlagRouter(
                sink,
                anticheatEngine,
                anticheatClipTrigger,
                () -> System.nanoTime() / 1_000_000L,
                anticheatCaptureThread,
                anticheatGate,
                anticheatPlayers);
        List<AnticheatAdapter> adapters = Arrays.asList(
                new GrimAnticheatAdapter(router),
                new VulcanAnticheatAdapter(router));
        for (AnticheatAdapter adapter : adapters) {
            IntegrationStatus status =
                    adapter.activate(owner, owner.getServer().getPluginManager(), detector, logger);
            statuses.add(status);
            if (!status.active() && logger != null) {
                logger.info("ReplayCore {} anticheat integration inactive: {}",
                        status.id(), status.detail());
            }
        }
        // Registered whenever the engine exists, even if neither anticheat adapter activated.
        registerAnticheatQuitListener();
    }

    /** Forget per-player rule-engine state when a player disconnects. */
    private void registerAnticheatQuitListener() {
        // Captured as a local so the listener keeps this engine after shutdownAll clears the
        // field.
        final AnticheatRuleEngine engine = anticheatEngine;
        if (engine == null) {
            return;
        }
        anticheatQuitListener = new Listener() {
            @EventHandler(priority = EventPriority.MONITOR)
            public void onQuit(PlayerQuitEvent event) {
                engine.forgetPlayer(event.getPlayer().getUniqueId());
            }
        };
        owner.getServer().getPluginManager().registerEvents(anticheatQuitListener, owner);
    }

    /**
     * The owner plugin's declared version, read from {@code getPluginMeta} with a fallback to
     * {@code getDescription()}; "unknown" when neither yields one.
     */
    @SuppressWarnings("deprecation")
    private String resolveOwnerVersion() {
        try {
            String version = owner.getPluginMeta().getVersion();
            if (version != null && !version.trim().isEmpty()) {
                return version;
            }
        } catch (Throwable ex) {
            CaptureErrorLog.logError(
                    "ReplayCoreIntegrationManager#resolveOwnerVersion(getPluginMeta)", ex);
        }
        try {
            String version = owner.getDescription().getVersion();
            return version == null || version.trim().isEmpty() ? "unknown" : version;
        } catch (Throwable ex) {
            CaptureErrorLog.logError(
                    "ReplayCoreIntegrationManager#resolveOwnerVersion(getDescription)", ex);
            return "unknown";
        }
    }

    public void shutdownAll() {
        // Each cleanup step is isolated so one failing unregister does not skip the rest.
        ReplayCorePlaceholderExpansion expansion = placeholderExpansion;
        placeholderExpansion = null;
        if (expansion != null) {
            try {
                expansion.unregister();
            } catch (Throwable ex) {
                CaptureErrorLog.logError(
                        "ReplayCoreIntegrationManager#shutdownAll(expansion.unregister)", ex);
            }
        }
        try {
            // Static, so it removes every event adapter registration made through the shared
            // listener.
            ReflectiveBukkitEventAdapter.unregisterAll();
        } catch (Throwable ex) {
            CaptureErrorLog.logError(
                    "ReplayCoreIntegrationManager#shutdownAll(adapters.unregisterAll)", ex);
        }
        try {
            ReflectiveAnticheatAdapter.unregisterAll();
        } catch (Throwable ex) {
            CaptureErrorLog.logError(
                    "ReplayCoreIntegrationManager#shutdownAll(anticheatAdapters.unregisterAll)", ex);
        }
        Listener quitListener = anticheatQuitListener;
        anticheatQuitListener = null;
        if (quitListener != null) {
            try {
                HandlerList.unregisterAll(quitListener);
            } catch (Throwable ex) {
                CaptureErrorLog.logError(
                        "ReplayCoreIntegrationManager#shutdownAll(anticheatQuitListener.unregister)", ex);
            }
        }
        anticheatEngine = null;
        // The permission checker is left as it is; only statuses are reset.
        statuses.clear();
    }

    public RuntimePermissionChecker permissions() {
        return permissions;
    }

    public List<IntegrationStatus> statuses() {
        // A read-only view that still shows later changes to the list, not a copy.
        return Collections.unmodifiableList(statuses);
    }

    /**
     * Uses LuckPerms 5.0 or newer when it is present and enabled; Bukkit permissions otherwise.
     */
    private RuntimePermissionChecker detectPermissions(PluginDetector detector) {
        OptionalPlugin found = detector.find("LuckPerms");
        if (found == null || !found.enabled()) {
            statuses.add(new IntegrationStatus("luckperms", IntegrationStatus.State.ABSENT,
                    "LuckPerms is not installed or disabled; Bukkit permissions are used"));
            return new BukkitPermissionChecker();
        }
        if (!SemanticVersion.atLeast(found.version(), "5.0")) {
            statuses.add(new IntegrationStatus("luckperms", IntegrationStatus.State.OLD_VERSION,
                    "LuckPerms " + found.version() + " is older than 5.0; Bukkit permissions are used"));
            return new BukkitPermissionChecker();
        }
        Object api = null;
        try {
            // Looked up by name with this class's loader, so a missing or unlinkable LuckPerms API
            // only sets api to null.
            Class<?> type = Class.forName("net.luckperms.api.LuckPerms", false, getClass().getClassLoader());
            RegisteredServiceProvider<?> registration = owner.getServer().getServicesManager().getRegistration(type);
            api = registration == null ? null : registration.getProvider();
        } catch (ClassNotFoundException | LinkageError ignored) {
            api = null;
        }
        // Still ACTIVE without an API provider; the checker then relies on Bukkit effective
        // permissions.
        statuses.add(new IntegrationStatus("luckperms", IntegrationStatus.State.ACTIVE,
                api == null ? "LuckPerms detected; using Bukkit effective permissions"
                        : "LuckPerms read-only cached user data enabled"));
        return new LuckPermsPermissionChecker(api, new BukkitPermissionChecker());
    }
}
