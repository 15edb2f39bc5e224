/*
 * Builds a Bukkit plugin detector, picks a permission checker, registers placeholders, then
 * activates five reflective event adapters, appending an IntegrationStatus for each step to one
 * list. The order matters: the LuckPerms status is added first, and the chosen checker is handed
 * to PlaceholderValues before registration. Until activateAll runs, permissions() returns a plain
 * Bukkit checker.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Single entry point that activates the optional plugin integrations and
 * collects their statuses.
 */
public final class LegacyIntegrationManager {
    private final JavaPlugin owner;
    private final IntegrationEventSink sink;
    /**
     * May be null; every log call checks for it.
     */
    private final Logger logger;
    /**
     * Passed on to PlaceholderValues without a null check.
     */
    private final KillReplayApi killReplays;
    private final String killReplayLabel;
    private final ArenaRegionRefiner arenaRefiner;
    private final List<IntegrationStatus> statuses = new ArrayList<IntegrationStatus>();
    private RuntimePermissionChecker permissions = new BukkitPermissionChecker();

    public LegacyIntegrationManager(JavaPlugin owner, IntegrationEventSink sink, Logger logger, KillReplayApi killReplays, String killReplayLabel, ArenaRegionRefiner arenaRefiner) {
        if (owner == null) {
            throw new IllegalArgumentException("owner must not be null");
        }
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        this.owner = owner;
        this.sink = sink;
        this.logger = logger;
        this.killReplays = killReplays;
        // A null or blank label becomes the default text; any other label is trimmed, so "  Watch
        // " becomes "Watch".
        this.killReplayLabel = killReplayLabel == null || killReplayLabel.trim().isEmpty() ? "[Click to view replay]" : killReplayLabel.trim();
        this.arenaRefiner = arenaRefiner == null ? ArenaRegionRefiner.NONE : arenaRefiner;
    }

    public void activateAll() {
        BukkitPluginDetector detector = new BukkitPluginDetector(owner.getServer().getPluginManager());
        permissions = detectPermissions(detector);
        final PlaceholderValues values = new PlaceholderValues(sink, permissions, killReplays, killReplayLabel);
        // Placeholder registration failures are reported at warning level, while the adapter
        // diagnostics below go to info.
        statuses.add(PlaceholderApiRegistration.registerIfPresent(detector, version(), values, new Consumer<String>() {
            @Override
            public void accept(String message) {
                if (logger != null) logger.warning(message);
            }
        }));
        Consumer<String> diagnostics = new Consumer<String>() {
            @Override
            public void accept(String message) {
                if (logger != null) logger.info(message);
            }
        };
        List<ReflectiveBukkitEventAdapter> adapters = new ArrayList<ReflectiveBukkitEventAdapter>();
        adapters.add(new BedWars1058Adapter(sink, arenaRefiner));
        adapters.add(new MBedwarsAdapter(sink, arenaRefiner));
        adapters.add(new DuelsPracticeAdapter(sink, arenaRefiner));
        adapters.add(new VulcanFlagAdapter(sink));
        adapters.add(new GrimFlagAdapter(sink));
        // Each adapter reports its own status; inactive ones are also logged at info with their id
        // and detail.
        for (ReflectiveBukkitEventAdapter adapter : adapters) {
            IntegrationStatus status = adapter.activate(owner, owner.getServer().getPluginManager(), detector, diagnostics);
            statuses.add(status);
            if (!status.active() && logger != null) {
                logger.info("ReplayCore " + status.id() + " integration inactive: " + status.detail());
            }
        }
    }

    public RuntimePermissionChecker permissions() {
        return permissions;
    }

    public List<IntegrationStatus> statuses() {
        // Read-only view backed by the live list, so statuses added by later activateAll calls
        // show through.
        return Collections.unmodifiableList(statuses);
    }

    private String version() {
        // Falls back to "unknown" when the plugin has no description.
        return owner.getDescription() == null ? "unknown" : owner.getDescription().getVersion();
    }

    /**
     * Returns a Bukkit checker with an ABSENT status when LuckPerms is missing or disabled, or
     * with OLD_VERSION when SemanticVersion.atLeast rejects its version against 5.0. Otherwise the
     * status is ACTIVE and a LuckPermsPermissionChecker is returned even if no provider was found,
     * in which case that checker defers to Bukkit.
     */
    private RuntimePermissionChecker detectPermissions(PluginDetector detector) {
        OptionalPlugin luckPerms = detector.find("LuckPerms");
        if (luckPerms == null || !luckPerms.enabled()) {
            statuses.add(new IntegrationStatus("luckperms", IntegrationStatus.State.ABSENT, "LuckPerms is not installed or disabled; Bukkit permissions are used"));
            return new BukkitPermissionChecker();
        }
        if (!SemanticVersion.atLeast(luckPerms.version(), "5.0")) {
            statuses.add(new IntegrationStatus("luckperms", IntegrationStatus.State.OLD_VERSION, "LuckPerms " + luckPerms.version() + " is older than 5.0; Bukkit permissions are used"));
            return new BukkitPermissionChecker();
        }
        Object provider = resolveLuckPermsProvider();
        statuses.add(new IntegrationStatus("luckperms", IntegrationStatus.State.ACTIVE, provider == null ? "LuckPerms detected; using Bukkit effective permissions" : "LuckPerms read-only cached user data enabled"));
        return new LuckPermsPermissionChecker(provider, new BukkitPermissionChecker());
    }

    /** Isolated so a broken LuckPerms runtime cannot prevent plugin enable. */
    private Object resolveLuckPermsProvider() {
        try {
            // initialize is false, so the LuckPerms API class is only resolved, not initialised,
            // through this class's own class loader.
            Class<?> type = Class.forName("net.luckperms.api.LuckPerms", false, this.getClass().getClassLoader());
            RegisteredServiceProvider<?> registration = owner.getServer().getServicesManager().getRegistration(type);
            return registration == null ? null : registration.getProvider();
        }
        catch (ClassNotFoundException absent) {
            return null;
        }
        catch (LinkageError incompatible) {
            return null;
        }
    }
}
