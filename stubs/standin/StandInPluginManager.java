// Stand-in of the Paper server for this project's tests and runs: plug-ins and event dispatch.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the loaded plug-ins, enables and disables them, and passes events to their
 * {@code @EventHandler} methods: lowest priority first, in registration order within a priority,
 * skipping {@code ignoreCancelled} handlers once the event is cancelled.
 */
public final class StandInPluginManager implements PluginManager {

    /** One registered {@code @EventHandler} method, or one executor registered for an event type. */
    private static final class Handler {
        final Plugin plugin;
        final Listener listener;
        final Method method;
        final EventExecutor executor;
        final Class<?> eventType;
        final EventPriority priority;
        final boolean ignoreCancelled;

        Handler(final Plugin plugin, final Listener listener, final Method method, final EventHandler spec) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = method;
            this.executor = null;
            this.eventType = method.getParameterTypes()[0];
            this.priority = spec.priority();
            this.ignoreCancelled = spec.ignoreCancelled();
        }

        Handler(final Plugin plugin, final Listener listener, final Class<?> eventType, final EventExecutor executor,
                final EventPriority priority, final boolean ignoreCancelled) {
            this.plugin = plugin;
            this.listener = listener;
            this.method = null;
            this.executor = executor;
            this.eventType = eventType;
            this.priority = priority;
            this.ignoreCancelled = ignoreCancelled;
        }
    }

    private final Logger logger;
    private final StandInScheduler scheduler;
    private final StandInServices services;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new ArrayList<>();

    StandInPluginManager(final Logger logger, final StandInScheduler scheduler, final StandInServices services) {
        this.logger = logger;
        this.scheduler = scheduler;
        this.services = services;
    }

    void add(final JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    /** The loaded plug-in called {@code name}, or {@code null}. */
    @Override
    public JavaPlugin getPlugin(final String name) {
        return plugins.get(name);
    }

    @Override
    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    @Override
    public boolean isPluginEnabled(final String name) {
        final JavaPlugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    void enablePlugin(final JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        logger.info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            plugin.setEnabled(true);
        } catch (final Throwable failure) {
            logger.log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(final Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        logger.info("Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (final Throwable failure) {
            logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        // Bukkit also unregisters the plug-in's incoming and outgoing messaging channels when
        // disabling it; this stub leaves them in place.
        handlers.removeIf(handler -> handler.plugin == plugin);
        scheduler.cancelTasks(plugin);
        services.unregisterAll(plugin);
    }

    void disableAll() {
        final List<JavaPlugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) {
            disablePlugin(loaded.get(i));
        }
    }

    @Override
    public void registerEvents(final Listener listener, final Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws an IllegalPluginAccessException here, not an IllegalStateException.
            throw new IllegalStateException("plug-in " + plugin.getName() + " registered a listener while disabled");
        }
        // Only public methods are scanned, so a private or package-private @EventHandler is never
        // registered; Bukkit also scans the class's declared methods, and it logs a handler with
        // an invalid signature instead of skipping it silently.
        for (final Method method : listener.getClass().getMethods()) {
            final EventHandler spec = method.getAnnotation(EventHandler.class);
            if (spec == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, spec));
        }
    }

    @Override
    public void registerEvent(final Class<? extends Event> event, final Listener listener, final EventPriority priority,
                              final EventExecutor executor, final Plugin plugin, final boolean ignoreCancelled) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("plug-in " + plugin.getName() + " registered a listener while disabled");
        }
        handlers.add(new Handler(plugin, listener, event, executor, priority, ignoreCancelled));
    }

    @Override
    public void unregisterEvents(final Listener listener, final Class<? extends Event> eventType) {
        handlers.removeIf(handler -> handler.listener == listener
                && eventType.isAssignableFrom(handler.eventType));
    }

    /** Passes {@code event} to every handler whose parameter type it fits; a throwing handler is logged. */
    public void callEvent(final Event event) {
        // No thread check is made: Bukkit throws an IllegalStateException when an asynchronous
        // event is called from the main thread or a synchronous one from another thread, so such
        // calls pass here but fail on a real server.
        final List<Handler> matching = new ArrayList<>();
        for (final Handler handler : handlers) {
            if (handler.eventType.isInstance(event)) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(handler -> handler.priority));
        for (final Handler handler : matching) {
            if (handler.ignoreCancelled && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                continue;
            }
            if (handler.executor != null) {
                try {
                    handler.executor.execute(handler.listener, event);
                } catch (final RuntimeException failure) {
                    logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                            + handler.plugin.getName(), failure);
                }
                continue;
            }
            try {
                handler.method.invoke(handler.listener, event);
            } catch (final InvocationTargetException failure) {
                logger.log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + handler.plugin.getName(), failure.getCause());
            } catch (final IllegalAccessException failure) {
                logger.log(Level.SEVERE, "Cannot call " + handler.method, failure);
            }
        }
    }
}
