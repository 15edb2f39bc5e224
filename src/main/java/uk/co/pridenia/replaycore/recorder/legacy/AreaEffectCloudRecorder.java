package uk.co.pridenia.replaycore.recorder.legacy;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Listens for the 1.9+ {@value #EVENT_CLASS_NAME} (lingering potions) and emits one
 * event of type 72 per affected entity inside the arena.
 *
 * <p>The event class is probed and registered once; when the class is absent the
 * subscription is skipped (capture inert, never a crash).
 *
 * <p>All cloud/victim accessors are read reflectively on demand and cached by
 * {@code fqcn#method} in a {@link ConcurrentHashMap}.
 */
final class AreaEffectCloudRecorder {

    /** Initial capacity of each thread's payload writer. */
    private static final int BUFFER_CAPACITY = 1024;

    /** Fully-qualified name of the lingering-potion event. */
    static final String EVENT_CLASS_NAME = "org.bukkit.event.entity.AreaEffectCloudApplyEvent";

    /** Anchor listener for {@link #register}; identity only, carries no logic. */
    private static final Listener LISTENER = new Listener() { };

    private final ChunkSink sink;
    private final Arena arena;
    private final boolean excludeVanished;
    private final PlayerExemptions exemptions;
    private final Logger logger;

    /** Per-thread reusable builder so the hot path allocates no new buffers in steady state. */
    private final ThreadLocal<EventPayloadWriter> builderPool
            = new ThreadLocal<EventPayloadWriter>() {
        @Override
        protected EventPayloadWriter initialValue() {
            return new EventPayloadWriter(BUFFER_CAPACITY);
        }
    };

    /** Reflective accessors cached by {@code fqcn#method}. */
    private final ConcurrentHashMap<String, Method> methodCache
            = new ConcurrentHashMap<String, Method>();

    /** One-shot failure latch so a reflective error logs once, not per event per player. */
    private volatile boolean loggedFailure;

    /**
     * Minimal constructor: no vanish exclusion, no exemptions, no logger.
     */
    AreaEffectCloudRecorder(ChunkSink chunkSink, Arena arena) {
        // No logger here, so reflective failures are never logged.
        this(chunkSink, arena, false, new PlayerExemptions(), null);
    }

    /** Constructor wired to the shared recording exemption policy. */
    AreaEffectCloudRecorder(ChunkSink chunkSink, Arena arena, boolean excludeVanished,
                            PlayerExemptions exemptions, Logger logger) {
        if ((chunkSink == null))
            throw new IllegalArgumentException("sink must not be null");
        if ((arena == null))
            throw new IllegalArgumentException("arena must not be null");
        this.sink = chunkSink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        // A null exemption set becomes an empty one, so isExempt needs no null check.
        this.exemptions = (exemptions == null) ? new PlayerExemptions() : exemptions;
        this.logger = logger;
    }

    /**
     * Returns null (and registers nothing) if the lingering-potion event class is absent.
     */
    static AreaEffectCloudRecorder register(Plugin plugin,
                                            PluginManager pluginManager,
                                            ChunkSink chunkSink,
                                            Arena arena,
                                            boolean excludeVanished,
                                            PlayerExemptions exemptions) {
        // Looked up by name so this class loads on servers that lack the event.
        Class<? extends Event> eventClass = eventClass(plugin);
        if ((eventClass == null))
            return null;
        final AreaEffectCloudRecorder recorder = new AreaEffectCloudRecorder(
                chunkSink, arena, excludeVanished, exemptions,
                plugin == null ? null : plugin.getLogger());
        // The executor forwards every event to the recorder.
        EventExecutor executor = new EventExecutor() {
            @Override
            public void execute(Listener listener, Event event) {
                recorder.onApply(event);
            }
        };
        // MONITOR priority, ignoring cancelled events.
        pluginManager.registerEvent(eventClass, LISTENER, EventPriority.MONITOR,
                executor, plugin, true);
        if ((plugin != null))
            plugin.getLogger().info("ReplayCore legacy area-effect-cloud capture active (1.9+ server).");
        return recorder;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Event> eventClass(Plugin plugin) {
        try {
            // initialize is false, so probing does not run the class's static initialisers.
            Class<?> eventClass = Class.forName(EVENT_CLASS_NAME, false,
                    AreaEffectCloudRecorder.class.getClassLoader());
            // Guards the unchecked cast below.
            if ((Event.class.isAssignableFrom(eventClass)))
                return (Class<? extends Event>) eventClass;
            else
                return null;
        } catch (ClassNotFoundException e) {
            return null; // event class absent: normal skip path.
        } catch (LinkageError e) {
            // A class that exists but fails to link is treated as absent.
            return null;
        }
    }

    /**
     * Listener hot path: reads the cloud's location, gates on the configured arena, and
     * enumerates its affected entities. One envelope is emitted per affected entity inside
     * the arena. Bails on any reflective hiccup.
     */
    void onApply(Object event) {
        if ((event == null))
            return;
        try {
            Object cloud = invokeGetter(event, "getEntity");
            if ((cloud == null))
                return;
            Location cloudLoc = (Location) invokeGetter(cloud, "getLocation");
            // A cloud outside the arena drops the whole event, even if some victims stand inside
            // it.
            if (!isInArena(cloudLoc))
                return;
            Object affected = invokeGetter(event, "getAffectedEntities");
            if (!(affected instanceof List))
                return;
            List<?> affectedList = (List<?>) affected;
            if (affectedList.isEmpty())
                return;

            // The cloud's id is the envelope entity id for every victim of this event.
            int cloudId = ((Number) invokeGetter(cloud, "getEntityId")).intValue();
            // Owner and potion are read once per event, outside the victim loop.
            UUID ownerUuid = sourceUuid(cloud);
            String potionKey = potionKey(cloud);

            for (Object entity : affectedList) {
                if (!(entity instanceof Entity))
                    continue;
                Entity victim = (Entity) entity;
                if (!isInArena(victim.getLocation()))
                    continue;
                // The builder is this thread's reused instance, reset here. The sink must be done
                // with the buffer before this thread builds its next payload.
                EventPayloadWriter builder = newBuilder()
                        .putInt("cloud_id", cloudId)
                        .putInt("victim_id", victim.getEntityId())
                        .putString("victim_type", victim.getType().name());
                // victim UUID is emitted only for a non-exempt player; exempt players keep
                // their entity id but drop the identifying UUID.
                if ((victim instanceof Player) && !isExempt((Player) victim))
                    builder.putUuid("victim", ((Player) victim).getUniqueId());
                if ((ownerUuid != null))
                    builder.putUuid("owner", ownerUuid);
                if ((potionKey != null))
                    builder.putString("potion", potionKey);
                // The position written is the cloud's, not the victim's.
                putLocation(builder, cloudLoc);
                send(72, cloudId, builder);
            }
        } catch (Throwable t) {
            // Reflective/Bukkit gap on this server: degrade silently, log only once.
            logReflectionFailure(t);
        }
    }

    /** The lingering cloud's owner UUID, or {@code null} when unknown or exempt. */
    private UUID sourceUuid(Object cloud) throws ReflectiveOperationException {
        Object source = invokeGetter(cloud, "getSource");
        if ((source instanceof Player)) {
            // an exempt caster is not identified via owner.
            return isExempt((Player) source) ? null : ((Player) source).getUniqueId();
        }
        // Non-player sources are always identified; exemption applies only to players.
        if ((source instanceof Entity))
            return ((Entity) source).getUniqueId();
        return null;
    }

    /** The key of the cloud's first custom effect type, or null. */
    private String potionKey(Object cloud) throws ReflectiveOperationException {
        Object hasEffects = invokeGetter(cloud, "hasCustomEffects");
        // The instanceof check also rejects a null result.
        if (!(hasEffects instanceof Boolean) || !((Boolean) hasEffects))
            return null;
        Object effects = invokeGetter(cloud, "getCustomEffects");
        if (!(effects instanceof List))
            return null;
        List<?> effectList = (List<?>) effects;
        if (effectList.isEmpty())
            return null;
        // Only the first custom effect is recorded.
        Object firstEffect = effectList.get(0);
        if ((firstEffect == null))
            return null;
        try {
            Object effectType = invokeGetter(firstEffect, "getType");
            if ((effectType == null))
                return null;
            Object key = invokeGetter(effectType, "getKey");
            return (key == null) ? null : key.toString();
        } catch (ReflectiveOperationException e) {
            // No key getter on this server: the potion field is omitted, victims are still recorded.
            return null;
        }
    }

    /** Reflectively dispatch a no-arg getter, caching the resolved {@link Method}. */
    private Object invokeGetter(Object receiver, String methodName) throws ReflectiveOperationException {
        // Keyed by receiver class so same-named methods on unrelated classes stay distinct.
        String cacheKey = receiver.getClass().getName() + '#' + methodName;
        Method resolved = methodCache.get(cacheKey);
        if ((resolved == null)) {
            // getMethod finds public methods, inherited ones included. setAccessible lets invoke
            // reach a public method declared on a non-public implementation class.
            resolved = receiver.getClass().getMethod(methodName);
            resolved.setAccessible(true);
            // Racing threads may both resolve; storing an equal Method twice is harmless.
            methodCache.put(cacheKey, resolved);
        }
        return resolved.invoke(receiver);
    }

    /**
     * Excluded when on the exemption list, or when vanished exclusion is on and the player
     * is vanished.
     */
    private boolean isExempt(Player player) {
        if ((player == null))
            return false;
        // The exemption list wins before vanish status is consulted.
        if ((exemptions.contains(player.getUniqueId())))
            return true;
        return excludeVanished && RecordingRules.isVanished(player);
    }

    /** Logs a reflective failure a single time; subsequent occurrences are silent. */
    private void logReflectionFailure(Throwable t) {
        if ((loggedFailure))
            return;
        // The unsynchronised read keeps the usual path lock-free; the lock ensures only one thread
        // sets the latch and logs.
        synchronized (this) {
            if ((loggedFailure))
                return;
            loggedFailure = true;
        }
        if ((logger != null))
            logger.log(Level.WARNING,
                "ReplayCore: area-effect-cloud capture hit a reflective error and skipped the "
                + "event (logged once); cloud damage may not be recorded on this server.", t);
    }

    private void putLocation(EventPayloadWriter builder, Location location) {
        if ((location == null))
            return;
        builder.putDouble("x", location.getX())
                .putDouble("y", location.getY())
                .putDouble("z", location.getZ());
    }

    /** Borrow and reset this thread's reusable builder. */
    private EventPayloadWriter newBuilder() {
        return builderPool.get().reset();
    }

    /** Hand the builder's buffer and length to the sink. */
    private void send(int typeId, int entityId, EventPayloadWriter builder) {
        sink.accept(typeId, entityId, builder.getBuffer(), builder.getLength());
    }

    /** True only when the location is inside this recorder's configured arena. */
    private boolean isInArena(Location location) {
        // The world name is compared first because arena.contains takes coordinates only.
        return location != null && location.getWorld() != null
                && arena.worldName().equals(location.getWorld().getName())
                && arena.contains(location.getX(), location.getY(), location.getZ());
    }

}
