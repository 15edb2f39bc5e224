/*
 * Emits particle records for explosions and firework bursts inside one configured arena.
 * onEntityExplode is a normal handler. Firework events are wired up separately by
 * registerFireworkExplode, which loads the event class by name and, when it exists, sends each
 * event to handleFirework through a MONITOR executor. Both paths check the arena's world and
 * bounds, and then emit writes a particle payload into this thread's reused writer and passes it
 * to the sink with the source entity's id.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.lang.reflect.Method;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;
import uk.co.pridenia.replaycore.internal.legacy.ParticleWriter;

final class LegacyParticleListener implements Listener {

    /**
     * registerEvent needs a Listener, but the executor ignores the one it is given and calls the
     * captured instance, so this empty one is enough.
     */
    private static final Listener NOOP_LISTENER = new Listener() {};
    private static final String FIREWORK_EVENT_CLASS =
            "org.bukkit.event.entity.FireworkExplodeEvent";
    private static final String TYPE_EXPLOSION = "explosion";
    private static final String TYPE_FIREWORK = "firework";
    private static final int PAYLOAD_BYTES = 128;

    private final ChunkSink sink;
    private final Arena arena;
    private final ThreadLocal<EventPayloadWriter> payloadBuffer =
            new ThreadLocal<EventPayloadWriter>() {
                @Override
                protected EventPayloadWriter initialValue() {
                    return new EventPayloadWriter(PAYLOAD_BYTES);
                }
            };
    /**
     * Cached reflective getEntity, found on the first firework event. It is volatile so other
     * threads see the cached value. Two threads racing on the first event each look up the method
     * and store it.
     */
    private volatile Method fireworkGetEntity;

    LegacyParticleListener(ChunkSink sink, Arena arena) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
        this.arena = arena;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        try {
            Location location = event.getLocation();
            if (!isInArena(location)) {
                return;
            }
            Entity entity = event.getEntity();
            // An explosion with no source entity is sent with id -1.
            int entityId = entity == null ? -1 : entity.getEntityId();
            emit(TYPE_EXPLOSION, location, entityId);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyParticleListener#onEntityExplode", t);
        }
    }

    /**
     * Must be called after construction. It returns without registering when the manager or the
     * listener is null, or when the event class cannot be resolved.
     */
    static void registerFireworkExplode(Plugin plugin, PluginManager pluginManager,
            final LegacyParticleListener particles) {
        if (pluginManager == null || particles == null) {
            return;
        }
        Class eventClass = resolveFireworkEventClass();
        if (eventClass == null) {
            return;
        }
        EventExecutor executor = new EventExecutor() {
            @Override
            public void execute(Listener listener, Event event) {
                particles.handleFirework(event);
            }
        };
        // The final true is Bukkit's ignoreCancelled flag, so cancelled firework events never
        // reach handleFirework.
        pluginManager.registerEvent(eventClass, NOOP_LISTENER, EventPriority.MONITOR,
                executor, plugin, true);
        // A null plugin skips only the log line; registration has already happened.
        if (plugin != null) {
            plugin.getLogger().info(
                    "ReplayCore legacy firework particle capture active (1.11+ server).");
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Event> resolveFireworkEventClass() {
        try {
            // With initialize set to false, the class is loaded without running its static
            // initializers. A missing class, a linkage failure, or a class that is not an Event
            // subtype all give null.
            Class<?> raw = Class.forName(FIREWORK_EVENT_CLASS, false,
                    LegacyParticleListener.class.getClassLoader());
            if (Event.class.isAssignableFrom(raw)) {
                return (Class<? extends Event>) raw;
            }
            return null;
        } catch (ClassNotFoundException notPresentOnLegacyServer) {
            return null;
        } catch (LinkageError notUsableOnThisServer) {
            return null;
        }
    }

    /** Called by the firework event executor; the event's entity is read reflectively. */
    void handleFirework(Object event) {
        try {
            Method getEntity = fireworkGetEntity;
            if (getEntity == null) {
                // The method is looked up on the runtime class of the first event and reused for
                // later events.
                getEntity = event.getClass().getMethod("getEntity");
                fireworkGetEntity = getEntity;
            }
            Object entityObject = getEntity.invoke(event);
            // A null result or a non-Entity result is ignored.
            if (!(entityObject instanceof Entity)) {
                return;
            }
            Entity entity = (Entity) entityObject;
            Location location = entity.getLocation();
            if (!isInArena(location)) {
                return;
            }
            emit(TYPE_FIREWORK, location, entity.getEntityId());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyParticleListener#handleFirework", t);
        }
    }

    private void emit(String type, Location location, int entityId) {
        EventPayloadWriter buffer = payloadBuffer.get();
        // Only the type and the coordinates change from call to call; the remaining arguments are
        // the same constants for every particle.
        ParticleWriter.writeParticle(buffer, type,
                location.getX(), location.getY(), location.getZ(),
                0.0f, 0.0f, 0.0f,
                1L, Integer.MIN_VALUE);
        // The payload is passed as the backing array plus its written length.
        sink.accept(82, entityId,
                buffer.getBuffer(), buffer.getLength());
    }

    /**
     * False for a null location or a null world. The world name must equal arena.worldName()
     * exactly before the bounds are checked with arena.contains.
     */
    private boolean isInArena(Location location) {
        return location != null
                && location.getWorld() != null
                && arena.worldName().equals(location.getWorld().getName())
                && arena.contains(location.getX(), location.getY(), location.getZ());
    }
}
