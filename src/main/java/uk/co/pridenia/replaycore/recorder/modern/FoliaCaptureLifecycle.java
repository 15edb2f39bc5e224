package uk.co.pridenia.replaycore.recorder.modern;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;
import uk.co.pridenia.replaycore.internal.modern.TaskHandle;
import uk.co.pridenia.replaycore.internal.modern.TaskScheduler;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;

/**
 * Folia capture lifecycle. Every player and every non-player entity gets its own repeating capture
 * task, scheduled on that entity's scheduler via {@link TaskScheduler#scheduleForEntity}. Tasks are
 * started by join / entity-add events and stopped by quit / entity-remove events; each task's
 * retired callback drops the tracking state when the entity goes away without a remove event.
 */
final class FoliaCaptureLifecycle implements Listener {

    private final Plugin plugin;
    private final TaskScheduler scheduler;
    private final Arena arena;
    private final PresenceTracker swings;
    private final boolean excludeVanished;
    private final HurtMemory hurt;
    private final CaptureBuffers buffers;
    private final PlayerExemptions exemptPlayers;
    /** Per-subject privacy state, handed to every {@link PlayerCaptureTask}. */
    private final SubjectPrivacyRegistry subjectPrivacy;
    private final ArenaGate entityGate;

    private final TypeCache typeCache = new TypeCache();

    /** Player UUID → that player's repeating {@link PlayerCaptureTask}. */
    private final ConcurrentHashMap<UUID, TaskHandle> playerTasks = new ConcurrentHashMap<>();
    /**
     * Entity UUID → its capture task's live state. Promotion and demotion only apply while the map
     * still holds that same state (see {@link #promoteToSampler} / {@link #demoteToProbe}).
     */
    private final ConcurrentHashMap<UUID, TrackedEntity> entityTasks = new ConcurrentHashMap<>();

    /**
     * How many times an entity was put on the probe instead of the sampler, either when it was
     * tracked or when it was demoted. Never decremented.
     */
    private final AtomicLong gatedOutTotal = new AtomicLong();

    /**
     * Written once by shutdownTasks() and read from event handlers and entity-scheduler threads.
     * Once true, it is never reset, and tracking, promotion and demotion all become no-ops.
     */
    private volatile boolean shutdown;

    /**
     * Per-tracked-entity state. {@code task} is swapped wholesale on promote/demote; {@code sampling}
     * tells which kind of task it currently holds.
     */
    private static final class TrackedEntity {
        final UUID uuid;
        final int entityId;
        /**
         * Swapped on the entity's scheduler thread during promote or demote, and read from other
         * threads by untrackEntity and shutdownTasks, hence volatile.
         */
        volatile TaskHandle task;
        /**
         * Read without locking by gatedEntityCount() and by the promote and demote guards, which
         * may run on different threads.
         */
        volatile boolean sampling;

        TrackedEntity(final UUID uuid, final int entityId) {
            this.uuid = uuid;
            this.entityId = entityId;
        }
    }

    FoliaCaptureLifecycle(
        final Plugin plugin,
        final TaskScheduler scheduler,
        final Arena arena,
        final PresenceTracker swings,
        final boolean excludeVanished,
        final HurtMemory hurt,
        final CaptureBuffers buffers,
        final PlayerExemptions exemptPlayers,
        final ArenaGate entityGate) {
        // A null registry is replaced by a fresh SubjectPrivacyRegistry owned by this instance
        // alone.
        this(plugin, scheduler, arena, swings, excludeVanished, hurt, buffers, exemptPlayers, entityGate, null);
    }

    FoliaCaptureLifecycle(
        final Plugin plugin,
        final TaskScheduler scheduler,
        final Arena arena,
        final PresenceTracker swings,
        final boolean excludeVanished,
        final HurtMemory hurt,
        final CaptureBuffers buffers,
        final PlayerExemptions exemptPlayers,
        final ArenaGate entityGate,
        final SubjectPrivacyRegistry subjectPrivacy) {

        if (plugin == null) {
            throw new IllegalArgumentException("plugin must not be null");
        }
        if (scheduler == null) {
            throw new IllegalArgumentException("scheduler must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        if (swings == null) {
            throw new IllegalArgumentException("swings must not be null");
        }
        if (hurt == null) {
            throw new IllegalArgumentException("hurt must not be null");
        }
        if (buffers == null) {
            throw new IllegalArgumentException("buffers must not be null");
        }
        if (exemptPlayers == null) {
            throw new IllegalArgumentException("exemptPlayers must not be null");
        }
        if (entityGate == null) {
            throw new IllegalArgumentException("entityGate must not be null");
        }

        this.plugin = plugin;
        this.scheduler = scheduler;
        this.arena = arena;
        this.swings = swings;
        this.excludeVanished = excludeVanished;
        this.hurt = hurt;
        this.buffers = buffers;
        this.exemptPlayers = exemptPlayers;
        this.entityGate = entityGate;
        this.subjectPrivacy = subjectPrivacy == null
                ? new SubjectPrivacyRegistry() : subjectPrivacy;
    }

    // =====================================================================================
    // event handlers
    // =====================================================================================

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(final PlayerJoinEvent event) {
        try {
            trackPlayer(event.getPlayer());
        } catch (Throwable t) {
            CaptureErrorLog.logError("FoliaCaptureLifecycle#onPlayerJoin", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(final PlayerQuitEvent event) {
        try {
            untrackPlayer(event.getPlayer().getUniqueId());
        } catch (Throwable t) {
            CaptureErrorLog.logError("FoliaCaptureLifecycle#onPlayerQuit", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityAddToWorld(final EntityAddToWorldEvent event) {
        try {
            trackEntity(event.getEntity());
        } catch (Throwable t) {
            CaptureErrorLog.logError("FoliaCaptureLifecycle#onEntityAddToWorld", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityRemoveFromWorld(final EntityRemoveFromWorldEvent event) {
        try {
            untrackEntity(event.getEntity());
        } catch (Throwable t) {
            CaptureErrorLog.logError("FoliaCaptureLifecycle#onEntityRemoveFromWorld", t);
        }
    }

    // =====================================================================================
    // registration / teardown
    // =====================================================================================

    void trackPlayer(final Player player) {
        if (shutdown || player == null) {
            return;
        }
        final UUID uuid = player.getUniqueId();
        // A cheap pre-check that avoids building and scheduling a task for a player who is already
        // tracked. The putIfAbsent below is what actually guards against duplicates.
        if (playerTasks.containsKey(uuid)) {
            return;
        }
        final PlayerCaptureTask task = new PlayerCaptureTask(
            player, arena, swings, excludeVanished, hurt, buffers, exemptPlayers, subjectPrivacy);
        // If the task is retired, drop the player's map entry and buffered state.
        final TaskHandle handle = scheduler.scheduleForEntity(
            plugin,
            player,
            task,
            () -> {
                playerTasks.remove(uuid);
                buffers.untrackPlayer(uuid);
            },
            1L,
            1L);
        if (handle == null) {
            return; // nothing was scheduled, nothing to track
        }
        // The task is already scheduled at this point, so it can start running before its handle
        // is in the map.
        if (playerTasks.putIfAbsent(uuid, handle) != null) {
            // A concurrent registration won the race: keep it and cancel this task.
            handle.cancel();
        } else if (shutdown) {
            // shutdownTasks() ran meanwhile and may have missed this task: cancel it and drop the
            // entry.
            handle.cancel();
            playerTasks.remove(uuid, handle);
        }
    }

    void untrackPlayer(final UUID uuid) {
        if (uuid == null) {
            return;
        }
        final TaskHandle handle = playerTasks.remove(uuid);
        if (handle != null) {
            handle.cancel();
        }
        // Buffered state and the snapshot cache are cleared even when no task was registered, so a
        // quit always drops that player's per-player state.
        buffers.untrackPlayer(uuid);
        PlayerSnapshotBuilder.forget(uuid);
    }

    /**
     * Track a non-player entity. An entity that starts inside the arena gate gets the full
     * {@link EntityCaptureTask} sampler; one that starts outside gets a cheap {@link EntityGateProbe}
     * that promotes it to the sampler once it enters the gate.
     *
     * <p>{@link Projectile}s always get the sampler, regardless of where they spawn.</p>
     */
    void trackEntity(final Entity entity) {
        if (shutdown || entity == null) {
            return;
        }
        // Players are tracked by onPlayerJoin / onPlayerQuit.
        if (entity instanceof Player) {
            return;
        }
        // No world yet: nothing to schedule on.
        if (entity.getWorld() == null) {
            return;
        }
        final UUID uuid = entity.getUniqueId();
        if (entityTasks.containsKey(uuid)) {
            return;
        }
        // The int id is captured now because the retired callback may run after the entity is
        // gone, and buffers are keyed by that id.
        final TrackedEntity tracked = new TrackedEntity(uuid, entity.getEntityId());

        // Projectiles are always sampled; everything else is probed if it starts outside the gate.
        // A failure reading the position falls back to the sampler.
        final boolean probeFirst;
        if (alwaysSampled(entity)) {
            probeFirst = false;
        } else {
            // Starts at true, so an exception while reading the position leaves the entity on the
            // sampler.
            boolean inside = true;
            try {
                final Location l = entity.getLocation();
                // A null location counts as outside and puts the entity on the probe. An exception
                // takes the sampler path instead.
                inside = l != null && entityGate.contains(l.getX(), l.getY(), l.getZ());
            } catch (Throwable t) {
                CaptureErrorLog.logError("FoliaCaptureLifecycle#trackEntity", t);
            }
            probeFirst = !inside;
        }

        final TaskHandle handle = probeFirst ? scheduleProbe(entity, tracked) : scheduleSampler(entity, tracked);
        if (handle == null) {
            return; // nothing was scheduled, nothing to track
        }
        // Both fields are filled in before putIfAbsent publishes the state, so anything reading
        // the map never sees a null task for a fresh entry.
        tracked.task = handle;
        tracked.sampling = !probeFirst;
        if (entityTasks.putIfAbsent(uuid, tracked) != null) {
            // A concurrent registration won the race: keep it and cancel this task.
            handle.cancel();
            return;
        }
        if (shutdown) {
            // shutdownTasks() ran meanwhile and may have missed this task: cancel it and drop the
            // entry.
            handle.cancel();
            entityTasks.remove(uuid, tracked);
            return;
        }
        // Counted only after this registration has won, so a lost race does not inflate
        // gatedOutTotal.
        if (probeFirst) {
            gatedOutTotal.incrementAndGet();
        }
    }

    void untrackEntity(final Entity entity) {
        if (entity == null) {
            return;
        }
        // Cancel the backing task (probe or sampler); the retired callback covers the opposite case.
        final TrackedEntity tracked = entityTasks.remove(entity.getUniqueId());
        if (tracked != null && tracked.task != null) {
            tracked.task.cancel();
        }
        // Runs whether or not the entity was tracked, so a remove event always clears its buffered
        // state.
        buffers.untrackEntity(entity.getEntityId());
    }

    /** Projectiles bypass the arena gate and are always sampled. */
    private static boolean alwaysSampled(final Entity entity) {
        return entity instanceof Projectile;
    }

    /** The full {@link EntityCaptureTask} sampler, every tick on the entity's scheduler. */
    private TaskHandle scheduleSampler(final Entity entity, final TrackedEntity tracked) {
        // The demote callback holds the same TrackedEntity, so a later swap stays tied to this
        // registration.
        final EntityCaptureTask task = new EntityCaptureTask(
            entity, arena, hurt, buffers, typeCache, entityGate,
            () -> demoteToProbe(entity, tracked));
        return scheduler.scheduleForEntity(plugin, entity, task, retiredCallback(tracked), 1L, 1L);
    }

    /** The cheap {@link EntityGateProbe}, every 20 ticks on the entity's scheduler. */
    private TaskHandle scheduleProbe(final Entity entity, final TrackedEntity tracked) {
        final EntityGateProbe probe = new EntityGateProbe(
            entity, entityGate, () -> promoteToSampler(entity, tracked));
        // The probe first runs 20 ticks after scheduling and then every 20 ticks, so promotion can
        // lag entry into the gate by up to 20 ticks.
        return scheduler.scheduleForEntity(plugin, entity, probe, retiredCallback(tracked), 20L, 20L);
    }

    /**
     * Shared by both task kinds. Removes the map entry only while it still maps the UUID to this
     * {@link TrackedEntity}, then clears the entity's buffered state.
     */
    private Runnable retiredCallback(final TrackedEntity tracked) {
        return () -> {
            // The two-argument remove leaves the map alone when the UUID now belongs to a
            // different TrackedEntity, such as one from a later re-registration.
            entityTasks.remove(tracked.uuid, tracked);
            buffers.untrackEntity(tracked.entityId);
        };
    }

    /** Probe → sampler once the entity enters the gate. */
    private void promoteToSampler(final Entity entity, final TrackedEntity tracked) {
        if (shutdown || tracked.sampling) {
            return;
        }
        if (entityTasks.get(tracked.uuid) != tracked) {
            return; // torn down (or replaced) since this tick was queued — don't resurrect
        }
        // The order matters: the new task is scheduled before the old one is cancelled. If
        // scheduling fails, the probe keeps running and the entity is never left without a task.
        final TaskHandle dead = tracked.task;
        final TaskHandle fresh = scheduleSampler(entity, tracked);
        if (fresh == null) {
            return; // nothing was scheduled; keep the probe
        }
        tracked.task = fresh;
        tracked.sampling = true;
        if (dead != null) {
            dead.cancel();
        }
        if (shutdown) {
            // shutdownTasks() ran during the swap and may have missed the new task: cancel it and
            // drop the entry.
            fresh.cancel();
            entityTasks.remove(tracked.uuid, tracked);
        }
    }

    /**
     * Sampler → probe once the entity leaves the gate. A {@link Projectile} never demotes.
     */
    private void demoteToProbe(final Entity entity, final TrackedEntity tracked) {
        if (shutdown || !tracked.sampling) {
            return;
        }
        // A projectile's sampler may still report leaving the gate; it is ignored so the
        // projectile stays sampled.
        if (alwaysSampled(entity)) {
            return;
        }
        if (entityTasks.get(tracked.uuid) != tracked) {
            return; // torn down (or replaced) since this tick was queued — don't resurrect
        }
        // Same order as promotion: the probe must exist before the sampler is cancelled.
        final TaskHandle dead = tracked.task;
        final TaskHandle fresh = scheduleProbe(entity, tracked);
        if (fresh == null) {
            return; // nothing was scheduled; keep the sampler
        }
        tracked.task = fresh;
        tracked.sampling = false;
        if (dead != null) {
            dead.cancel();
        }
        if (shutdown) {
            // shutdownTasks() ran during the swap and may have missed the new task: cancel it and
            // drop the entry without counting the demotion.
            fresh.cancel();
            entityTasks.remove(tracked.uuid, tracked);
            return;
        }
        // Counted only once the demotion has stuck; a failed schedule or a shutdown mid-swap
        // returns earlier.
        gatedOutTotal.incrementAndGet();
    }

    // =====================================================================================
    // lifecycle / introspection
    // =====================================================================================

    /** Number of tracked players and entities. */
    int trackedCount() {
        // The two sizes are read separately, so under concurrent tracking the sum is approximate.
        return playerTasks.size() + entityTasks.size();
    }

    /** Entities currently on the probe rather than the sampler. Walks the map. */
    int gatedEntityCount() {
        // Iteration over a ConcurrentHashMap is weakly consistent, so the count may miss swaps
        // that happen during the walk.
        int probing = 0;
        for (TrackedEntity t : entityTasks.values()) {
            if (!t.sampling) {
                probing++;
            }
        }
        return probing;
    }

    /** See the {@code gatedOutTotal} field. Never decreases. */
    long gatedOutTotal() {
        return gatedOutTotal.get();
    }

    /** Cancels every registered task and stops any further tracking. */
    void shutdownTasks() {
        // The flag is raised before draining, so new track, promote and demote calls see it and
        // stop. A promotion caught mid-swap cancels its own task.
        shutdown = true;
        for (final TaskHandle h : playerTasks.values()) {
            h.cancel();
        }
        playerTasks.clear();
        for (final TrackedEntity t : entityTasks.values()) {
            final TaskHandle task = t.task;
            if (task != null) {
                task.cancel();
            }
        }
        entityTasks.clear();
    }
}
