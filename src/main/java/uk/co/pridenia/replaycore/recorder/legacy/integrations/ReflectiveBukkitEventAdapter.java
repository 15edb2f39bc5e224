/*
 * Base for integrations that turn another plugin's Bukkit events into replay bookmarks without
 * compiling against that plugin. Subclasses supply an id, the accepted plugin names, a minimum
 * version and a list of EventBindings. activate first checks the dependency through the
 * PluginDetector, then registers a MONITOR-priority executor for the first loadable event class of
 * each binding. When a registered event fires, handleEvent works only while recording is active:
 * it optionally refines the arena region, reads the player, arena, message and metadata
 * reflectively, and emits a bookmark to the sink.
 */
package uk.co.pridenia.replaycore.recorder.legacy.integrations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

import uk.co.pridenia.replaycore.api.plugin.IntegrationBookmark;
import uk.co.pridenia.replaycore.internal.legacy.Arena;

public abstract class ReflectiveBukkitEventAdapter {
    /**
     * Describes one bookmark kind. It holds alternative fully qualified event class names, tried
     * in order, of which at most one is registered.
     */
    public static final class EventBinding {
        private final String bookmarkType;
        private final IntegrationBookmark.Severity severity;
        private final String fallbackMessage;
        private final boolean refinesArena;
        private final List<String> classNames;

        public EventBinding(
                String bookmarkType,
                IntegrationBookmark.Severity severity,
                String fallbackMessage,
                boolean refinesArena,
                String... classNames) {
            this.bookmarkType = bookmarkType;
            this.severity = severity;
            this.fallbackMessage = fallbackMessage;
            this.refinesArena = refinesArena;
            // The varargs array is copied into an unmodifiable list, so later changes to the
            // caller's array do not alter the binding.
            this.classNames = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(classNames)));
        }

        public String bookmarkType() { return bookmarkType; }
        public IntegrationBookmark.Severity severity() { return severity; }
        public String fallbackMessage() { return fallbackMessage; }
        public boolean refinesArena() { return refinesArena; }
        public List<String> classNames() { return classNames; }
    }

    /**
     * One shared empty listener serves as the Listener argument Bukkit's registerEvent takes. All
     * the real work happens in the per-binding executor.
     */
    private static final Listener NOOP_LISTENER = new Listener() { };

    private final String id;
    private final String[] pluginNames;
    private final String minimumVersion;
    private final List<EventBinding> bindings;
    private final IntegrationEventSink sink;
    private final ArenaRegionRefiner arenaRefiner;

    protected ReflectiveBukkitEventAdapter(
            String id,
            String[] pluginNames,
            String minimumVersion,
            IntegrationEventSink sink,
            ArenaRegionRefiner arenaRefiner,
            List<EventBinding> bindings) {
        this.id = id;
        // Cloned so that changes to the caller's array cannot change which plugin names are looked
        // up.
        this.pluginNames = pluginNames.clone();
        this.minimumVersion = minimumVersion;
        this.sink = sink;
        // Substituting NONE for null lets handleEvent call refine without a null check.
        this.arenaRefiner = arenaRefiner == null ? ArenaRegionRefiner.NONE : arenaRefiner;
        this.bindings = Collections.unmodifiableList(new ArrayList<>(bindings));
    }

    public final String id() {
        return id;
    }

    public final List<EventBinding> bindings() {
        return bindings;
    }

    public final IntegrationStatus dependencyStatus(PluginDetector detector) {
        OptionalPlugin plugin = detector.find(pluginNames);
        // A plugin that is found but disabled is reported as ABSENT, the same as one not
        // installed. The message joins the names, for example "A/B is not installed or disabled".
        if (plugin == null || !plugin.enabled()) {
            return new IntegrationStatus(id, IntegrationStatus.State.ABSENT,
                    join(pluginNames) + " is not installed or disabled");
        }
        // For example, version "2.4.1" against minimum "2.0" passes, while "1.9" yields
        // OLD_VERSION.
        if (!SemanticVersion.atLeast(plugin.version(), minimumVersion)) {
            return new IntegrationStatus(id, IntegrationStatus.State.OLD_VERSION,
                    plugin.name() + " " + plugin.version() + " is older than " + minimumVersion);
        }
        return new IntegrationStatus(id, IntegrationStatus.State.ACTIVE,
                plugin.name() + " " + plugin.version());
    }

    public final IntegrationStatus activate(Plugin owner, PluginManager manager, PluginDetector detector,
                                            Consumer<String> log) {
        IntegrationStatus status = dependencyStatus(detector);
        // When the dependency check fails, its status is returned unchanged and no events are
        // registered.
        if (!status.active()) {
            return status;
        }
        int active = 0;
        // The detector is queried again here only for the name and version used in the status
        // messages.
        OptionalPlugin plugin = detector.find(pluginNames);
        for (EventBinding binding : bindings) {
            boolean bound = false;
            // Register only the first event class of the binding that exists at runtime.
            for (String className : binding.classNames()) {
                Class<? extends Event> type = eventClass(className);
                if (type == null) {
                    continue;
                }
                EventExecutor executor = new EventExecutor() {
                    @Override
                    public void execute(Listener eventListener, Event event) {
                        // Passes on only events that are instances of the registered class, so
                        // handleEvent never sees an unrelated event.
                        if (!type.isInstance(event)) {
                            return;
                        }
                        handleEvent(binding, event);
                    }
                };
                // At MONITOR priority with ignoreCancelled true, the executor runs after other
                // listeners and is skipped for cancelled events.
                manager.registerEvent(type, NOOP_LISTENER, EventPriority.MONITOR,
                        executor, owner, true);
                bound = true;
                break;
            }
            if (bound) {
                active++;
            }
        }
        // If none of the bindings found a loadable class, this reports NO_SUPPORTED_EVENTS instead
        // of ACTIVE, even though the plugin itself is present.
        if (active == 0) {
            return new IntegrationStatus(id, IntegrationStatus.State.NO_SUPPORTED_EVENTS,
                    plugin.name() + " is present, but no supported event API classes were found");
        }
        if (log != null) {
            log.accept("ReplayCore " + id + " adapter activated using "
                    + active + " event binding(s).");
        }
        return new IntegrationStatus(id, IntegrationStatus.State.ACTIVE,
                plugin.name() + " " + plugin.version() + " with " + active + " event binding(s)");
    }

    public final boolean handleEvent(EventBinding binding, Object event) {
        // Returns false and emits nothing when recording is off or an argument is missing.
        // Otherwise it returns the sink's emit result.
        if (binding == null || event == null || sink == null || !sink.isRecordingActive()) {
            return false;
        }
        if (binding.refinesArena()) {
            // The arena is refined before the bookmark is built. An arena that cannot be read
            // yields null and skips the refine call.
            Arena region = ReflectiveArenaRegionReader.read(ReflectiveEventReader.arenaObject(event));
            if (region != null) {
                arenaRefiner.refine(region);
            }
        }
        IntegrationBookmark bookmark = new IntegrationBookmark(
                id,
                binding.bookmarkType(),
                binding.severity(),
                ReflectiveEventReader.playerUuid(event),
                ReflectiveEventReader.playerName(event),
                ReflectiveEventReader.arenaId(event),
                ReflectiveEventReader.message(event, binding.fallbackMessage()),
                ReflectiveEventReader.metadata(event));
        return sink.emitBookmark(bookmark);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Event> eventClass(String className) {
        try {
            // Passing false loads the class without running its static initialisers. Resolving
            // through this class's loader means a class not visible to that loader counts as
            // missing.
            Class<?> candidate = Class.forName(className, false,
                    ReflectiveBukkitEventAdapter.class.getClassLoader());
            // A class that exists but is not an Event subtype counts as unsupported, because
            // registerEvent accepts only Event types.
            return Event.class.isAssignableFrom(candidate) ? (Class<? extends Event>) candidate : null;
        } catch (ClassNotFoundException ignored) {
            return null;
        } catch (LinkageError ignored) {
            return null;
        }
    }

    /**
     * For example, {"A","B"} becomes "A/B", and an empty array becomes "".
     */
    private static String join(String[] values) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < values.length; index++) {
            if (index > 0) {
                builder.append('/');
            }
            builder.append(values[index]);
        }
        return builder.toString();
    }
}
