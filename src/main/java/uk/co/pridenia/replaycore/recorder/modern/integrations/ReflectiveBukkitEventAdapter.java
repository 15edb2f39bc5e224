/*
 * Registers Bukkit event listeners for an optional plugin whose event classes are found by name at
 * runtime, and turns each matching event into an integration bookmark. A subclass supplies an id,
 * plugin names, a minimum version and a list of EventBinding entries. activate first checks the
 * dependency through dependencyStatus, then registers one resolved event class per binding with an
 * executor that forwards to handleEvent. Every registration from every adapter shares one static
 * listener object, which is what lets unregisterAll remove them all in a single call.
 */
package uk.co.pridenia.replaycore.recorder.modern.integrations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.slf4j.Logger;

public abstract class ReflectiveBukkitEventAdapter {

    /**
     * Maps one bookmark type and severity to candidate event class names; the names are tried in
     * order, and the first that loads as an Event subclass is the one registered.
     */
    public static final class EventBinding {
        private final String bookmarkType;
        private final IntegrationBookmark.Severity severity;
        private final String fallbackMessage;
        private final List<String> classNames;

        public EventBinding(String bookmarkType, IntegrationBookmark.Severity severity, String fallbackMessage, List<String> classNames) {
            this.bookmarkType = bookmarkType;
            this.severity = severity;
            this.fallbackMessage = fallbackMessage;
            this.classNames = classNames;
        }

        public EventBinding(String bookmarkType, IntegrationBookmark.Severity severity, String fallbackMessage, String... classNames) {
            this(bookmarkType, severity, fallbackMessage, Arrays.asList(classNames));
        }

        public String bookmarkType() { return this.bookmarkType; }
        public IntegrationBookmark.Severity severity() { return this.severity; }
        public String fallbackMessage() { return this.fallbackMessage; }
        public List<String> classNames() { return this.classNames; }
    }

    /**
     * Owner of every registration this class makes, so HandlerList.unregisterAll on it removes the
     * handlers of all adapter instances at once.
     */
    private static final Listener NOOP_LISTENER = new Listener() { };

    private final String id;
    private final String[] pluginNames;
    private final String minimumVersion;
    private final List<EventBinding> bindings;
    private final IntegrationEventSink sink;

    protected ReflectiveBukkitEventAdapter(String id, String[] pluginNames, String minimumVersion, IntegrationEventSink sink, List<EventBinding> bindings) {
        this.id = id;
        // The plugin names are cloned and the bindings copied into an unmodifiable list, so later
        // changes to the caller's array or list do not alter this adapter.
        this.pluginNames = pluginNames.clone();
        this.minimumVersion = minimumVersion;
        this.sink = sink;
        this.bindings = Collections.unmodifiableList(new ArrayList<EventBinding>(bindings));
    }

    public final String id() { return this.id; }
    public final List<EventBinding> bindings() { return this.bindings; }

    /**
     * Checks presence before version: with plugin names {A, B} and none enabled, the detail reads
     * "A/B is not installed or disabled"; an enabled plugin below minimumVersion gives
     * OLD_VERSION, otherwise ACTIVE.
     */
    public final IntegrationStatus dependencyStatus(PluginDetector detector) {
        OptionalPlugin plugin = detector.find(this.pluginNames);
        if (plugin == null || !plugin.enabled()) {
            return new IntegrationStatus(this.id, IntegrationStatus.State.ABSENT, String.join("/", this.pluginNames) + " is not installed or disabled");
        }
        if (!SemanticVersion.atLeast(plugin.version(), this.minimumVersion)) {
            return new IntegrationStatus(this.id, IntegrationStatus.State.OLD_VERSION, plugin.name() + " " + plugin.version() + " is older than " + this.minimumVersion);
        }
        return new IntegrationStatus(this.id, IntegrationStatus.State.ACTIVE, plugin.name() + " " + plugin.version());
    }

    public final IntegrationStatus activate(Plugin owner, PluginManager manager, PluginDetector detector, Logger logger) {
        IntegrationStatus dependency = dependencyStatus(detector);
        if (!dependency.active()) {
            return dependency;
        }
        // Counts bindings that got a registration; the break after a successful registration lets
        // it rise at most once per binding.
        int registered = 0;
        OptionalPlugin detected = detector.find(this.pluginNames);
        for (EventBinding binding : this.bindings) {
            for (String className : binding.classNames()) {
                Class<? extends Event> eventClass = eventClass(className);
                if (eventClass == null) {
                    continue;
                }
                // The runtime type is checked before forwarding, so handleEvent only sees
                // instances of the resolved class.
                EventExecutor executor = (listener, event) -> {
                    if (eventClass.isInstance(event)) {
                        handleEvent(binding, event);
                    }
                };
                // MONITOR runs after the other priorities, and the final true tells Bukkit to skip
                // events that are already cancelled.
                manager.registerEvent(eventClass, NOOP_LISTENER, EventPriority.MONITOR, executor, owner, true);
                registered++;
                break;
            }
        }
        if (registered == 0) {
            return new IntegrationStatus(this.id, IntegrationStatus.State.NO_SUPPORTED_EVENTS, detected.name() + " is present, but no supported event API classes were found");
        }
        if (logger != null) {
            logger.info("ReplayCore {} adapter activated using {} event binding(s).", this.id, registered);
        }
        return new IntegrationStatus(this.id, IntegrationStatus.State.ACTIVE, detected.name() + " " + detected.version() + " with " + registered + " event binding(s)");
    }

    public static void unregisterAll() {
        HandlerList.unregisterAll(NOOP_LISTENER);
    }

    /**
     * Returns false without building a bookmark when the binding, event or sink is null or no
     * recording is active; otherwise returns what the sink's emitBookmark reports.
     */
    public final boolean handleEvent(EventBinding binding, Object event) {
        if (binding == null || event == null || this.sink == null || !this.sink.isRecordingActive()) {
            return false;
        }
        IntegrationBookmark bookmark = new IntegrationBookmark(this.id, binding.bookmarkType(), binding.severity(), ReflectiveEventReader.playerUuid(event), ReflectiveEventReader.playerName(event), ReflectiveEventReader.arenaId(event), ReflectiveEventReader.message(event, binding.fallbackMessage()), ReflectiveEventReader.metadata(event));
        return this.sink.emitBookmark(bookmark);
    }

    @SuppressWarnings(value={"unchecked"})
    private static Class<? extends Event> eventClass(String className) {
        try {
            // Loads without running static initializers; a missing class, one that fails to link,
            // or one that is not an Event subclass all yield null.
            Class<?> type = Class.forName(className, false, ReflectiveBukkitEventAdapter.class.getClassLoader());
            return Event.class.isAssignableFrom(type) ? (Class<? extends Event>)type : null;
        }
        catch (ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }
}
