// Stand-in of the WorldEdit API for this project's tests and runs: no WorldEdit package is served.
package com.sk89q.worldedit.util.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands posted events to the {@link Subscribe} methods of registered objects, in registration
 * order; a handler that throws is logged and the others still run.
 */
public final class EventBus {

    private static final Logger LOG = Logger.getLogger(EventBus.class.getName());

    /** One {@code @Subscribe} method of one registered object. */
    private static final class Handler {
        final Object owner;
        final Method method;

        Handler(final Object owner, final Method method) {
            this.owner = owner;
            this.method = method;
        }
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    /** Registers every public {@code @Subscribe} method of {@code object} that takes one parameter. */
    public void register(final Object object) {
        for (final Method method : object.getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1) {
                handlers.add(new Handler(object, method));
            }
        }
    }

    /** Drops the handlers of {@code object}. */
    public void unregister(final Object object) {
        handlers.removeIf(handler -> handler.owner == object);
    }

    /** Calls each handler whose parameter type {@code event} is an instance of. */
    public void post(final Object event) {
        for (final Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method.invoke(handler.owner, event);
            } catch (final InvocationTargetException e) {
                LOG.log(Level.WARNING, "Event handler " + handler.method + " failed", e.getCause());
            } catch (final IllegalAccessException e) {
                LOG.log(Level.WARNING, "Event handler " + handler.method + " cannot be called", e);
            }
        }
    }
}
