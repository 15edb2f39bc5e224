/*
 * Base for anticheat integrations that capture flag events reflectively, without a compile-time
 * dependency. activate first checks the dependency is present, enabled and recent enough. It then
 * binds a MONITOR-priority executor to the first loadable Event subclass in its list. Each
 * captured event is read reflectively for player, check name and violation level, scaled into a
 * 0..255 severity, and routed as an AnticheatFlag. Every registration uses one static no-op
 * listener, so unregisterAll removes the handlers of all subclasses at once.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.slf4j.Logger;

import uk.co.pridenia.replaycore.recorder.modern.CaptureErrorLog;

public abstract class ReflectiveAnticheatAdapter implements AnticheatAdapter {
    /**
     * The executors do the work. This shared static listener only serves as the handle that
     * unregisterAll uses to remove every adapter's registrations.
     */
    private static final Listener NOOP_LISTENER = new Listener() {};
    private final String id;
    private final String[] pluginNames;
    private final String minimumVersion;
    private final List<String> eventClassNames;
    private final int referenceMaxViolationLevel;
    private final AnticheatFlagRouter router;

    /**
     * @param referenceMaxViolationLevel the violation count treated as full
     *     severity; a flag's raw level is scaled against it into the 0..255
     *     severity byte. Values below 1 are raised to 1.
     */
    protected ReflectiveAnticheatAdapter(String id, String[] pluginNames, String minimumVersion,
                                         List<String> eventClassNames, int referenceMaxViolationLevel,
                                         AnticheatFlagRouter router) {
        // Copies the names array and class list, so later changes by the caller do not affect the
        // adapter.
        this.id = id; this.pluginNames = pluginNames.clone(); this.minimumVersion = minimumVersion;
        this.eventClassNames = Collections.unmodifiableList(new ArrayList<>(eventClassNames));
        // Clamping to at least 1 also keeps severityFor from dividing by zero.
        this.referenceMaxViolationLevel = Math.max(1, referenceMaxViolationLevel);
        // The router may be null, in which case handleFlag drops every event.
        this.router = router;
    }

    @Override public final String id() { return id; }

    /**
     * Registers a MONITOR listener on the first available flag-event class and
     * returns an integration status stating whether native flag capture is active.
     */
    @Override public final IntegrationStatus activate(Plugin owner, PluginManager pluginManager,
        PluginDetector detector, Logger logger) {
        IntegrationStatus dependency = dependencyStatus(detector);
        // An ABSENT or OLD_VERSION status is returned unchanged, and no listener is registered.
        if (!dependency.active()) return dependency;
        // Looks the plugin up again only to name it and its version in the status text.
        OptionalPlugin presentPlugin = detector.find(pluginNames);
        int bound = 0;
        for (String name : eventClassNames) {
            // Classes that are missing, fail to link or do not extend Event come back null and are
            // skipped.
            Class<? extends Event> type = eventClass(name);
            if (type == null) continue;
            EventExecutor executor = (listener, event) -> {
                // Only instances of the bound class are handed to the reflective reader.
                if (type.isInstance(event)) handleFlag(event);
            };
            // ignoreCancelled=true: cancelled flag events are not captured
            pluginManager.registerEvent(type, NOOP_LISTENER, EventPriority.MONITOR,
                executor, owner, true);
            bound++;
            // Stops at the first class that loads, so the list order sets which flag-event API is
            // preferred.
            break; // only the first available event class is bound
        }
        // None of the listed classes loaded, so the plugin is present but nothing was registered.
        if (bound == 0) return new IntegrationStatus(id, IntegrationStatus.State.NO_SUPPORTED_EVENTS,
            presentPlugin.name() + " is present, but no supported flag-event API class was found");
        if (logger != null)
            logger.info("ReplayCore {} anticheat adapter activated (native 0x5E flag capture).", id);
        return new IntegrationStatus(id, IntegrationStatus.State.ACTIVE,
            presentPlugin.name() + " " + presentPlugin.version() + " with native flag capture");
    }

    /**
     * Gives ACTIVE only for an enabled plugin whose version SemanticVersion ranks at or above
     * minimumVersion; activate relies on this check first.
     */
    final IntegrationStatus dependencyStatus(PluginDetector detector) {
        OptionalPlugin plugin = detector.find(pluginNames);
        if (plugin == null || !plugin.enabled())
            return new IntegrationStatus(id, IntegrationStatus.State.ABSENT,
                String.join("/", pluginNames) + " is not installed or disabled");
        if (!SemanticVersion.atLeast(plugin.version(), minimumVersion))
            return new IntegrationStatus(id, IntegrationStatus.State.OLD_VERSION,
                plugin.name() + " " + plugin.version() + " is older than " + minimumVersion);
        return new IntegrationStatus(id, IntegrationStatus.State.ACTIVE, plugin.name() + " " + plugin.version());
    }

    final void handleFlag(Object event) {
        // Without a router there is nowhere to send a flag, so the event is ignored.
        if (event == null || router == null) return;
        // a field-shape drift is logged, never propagated out of the foreign plugin's event dispatch
        try {
            Player player = ReflectiveEventReader.resolvePlayer(event);
            // An event whose player cannot be resolved is dropped without logging.
            if (player == null) return;
            String check = ReflectiveEventReader.checkName(event);
            // A negative level is recorded as 0.
            int violationLevel = Math.max(0, ReflectiveEventReader.violationLevel(event));
            router.route(new AnticheatFlag(id, check, violationLevel, severityFor(violationLevel),
                player.getUniqueId(), player.getName(), player.getEntityId()));
        } catch (RuntimeException error) {
            // Only RuntimeException is caught and logged, so an Error still propagates into the
            // event dispatch.
            CaptureErrorLog.logError("ReflectiveAnticheatAdapter#handleFlag(" + id + ")", error);
        }
    }

    private int severityFor(int violationLevel) {
        // Multiplies in long to avoid int overflow. With a reference of 20, level 10 gives 2550/20
        // = 127 after integer division, and level 40 gives 510.
        long scaled = (long) violationLevel * 255L / referenceMaxViolationLevel;
        // Clamps to the severity byte range, so 510 becomes 255.
        return scaled < 0 ? 0 : (scaled > 255 ? 255 : (int) scaled);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Event> eventClass(String name) {
        try {
            // Passing false loads the class without running its static initializers, using the
            // adapter's own class loader.
            Class<?> type = Class.forName(name, false, ReflectiveAnticheatAdapter.class.getClassLoader());
            // A class that exists but is not a Bukkit Event is treated like a missing one.
            return Event.class.isAssignableFrom(type) ? (Class<? extends Event>) type : null;
        } catch (ClassNotFoundException | LinkageError ignored) { return null; }
    }

    /**
     * Removes every handler registered with the shared listener, across all adapter instances and
     * subclasses.
     */
    public static void unregisterAll() { HandlerList.unregisterAll(NOOP_LISTENER); }
}
