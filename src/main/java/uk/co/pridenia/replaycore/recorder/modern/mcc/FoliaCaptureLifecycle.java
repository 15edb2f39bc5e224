/*
 * Keeps one scheduled task per tracked player and per non-player entity, keyed by UUID. Join and
 * add-to-world events hand a sampler to the ia scheduler, and quit, remove-from-world or
 * shutdownTasks call a() on the stored ic handle and clear buffers. Players get a q sampler, while
 * other entities run either an n sampler or an m probe with 20L/20L values. The sampler and probe
 * carry callbacks that swap an entity between the two modes in place on its TrackedEntity. The
 * volatile shutdown flag blocks new tracking and makes swaps that race with shutdown call a() on
 * what they just scheduled.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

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

import uk.co.pridenia.replaycore.internal.modern.mcc.by;
import uk.co.pridenia.replaycore.internal.modern.mcc.c;
import uk.co.pridenia.replaycore.internal.modern.mcc.ia;
import uk.co.pridenia.replaycore.internal.modern.mcc.ic;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;

final class FoliaCaptureLifecycle implements Listener {

    private final Plugin plugin;
    private final ia scheduler;
    private final c arena;
    private final bt swings;
    private final boolean excludeVanished;
    private final p hurt;
    private final j buffers;
    private final by exemptPlayers;
    private final SubjectPrivacyRegistry subjectPrivacy;
    private final l entityGate;

    /**
     * One o instance is shared by every n sampler this lifecycle creates.
     */
    private final o typeCache = new o();

    /**
     * Maps a player UUID to its scheduled handle; an entry exists only after the scheduler
     * returned a non-null task.
     */
    private final ConcurrentHashMap<UUID, ic> playerTasks = new ConcurrentHashMap<>();

    /**
     * Maps a non-player entity UUID to its TrackedEntity, whose task and mode change in place on
     * promotion or demotion.
     */
    private final ConcurrentHashMap<UUID, TrackedEntity> entityTasks = new ConcurrentHashMap<>();
    /**
     * Counts each time an entity is registered in, or switched into, probe mode; it only grows,
     * unlike gatedEntityCount.
     */
    private final AtomicLong gatedOutTotal = new AtomicLong();
    /**
     * Read by event handlers and scheduled callbacks; once set it is never cleared.
     */
    private volatile boolean shutdown;

    FoliaCaptureLifecycle(
            Plugin plugin,
            ia scheduler,
            c arena,
            bt swings,
            boolean excludeVanished,
            p hurt,
            j buffers,
            by exemptPlayers,
            l entityGate) {
        this(plugin, scheduler, arena, swings, excludeVanished, hurt, buffers, exemptPlayers, entityGate, null);
    }

    FoliaCaptureLifecycle(
            Plugin plugin,
            ia scheduler,
            c arena,
            bt swings,
            boolean excludeVanished,
            p hurt,
            j buffers,
            by exemptPlayers,
            l entityGate,
            SubjectPrivacyRegistry subjectPrivacy) {
        if (plugin == null) throw new IllegalArgumentException("plugin must not be null");
        if (scheduler == null) throw new IllegalArgumentException("scheduler must not be null");
        if (arena == null) throw new IllegalArgumentException("arena must not be null");
        if (swings == null) throw new IllegalArgumentException("swings must not be null");
        if (hurt == null) throw new IllegalArgumentException("hurt must not be null");
        if (buffers == null) throw new IllegalArgumentException("buffers must not be null");
        if (exemptPlayers == null) throw new IllegalArgumentException("exemptPlayers must not be null");
        if (entityGate == null) throw new IllegalArgumentException("entityGate must not be null");
        this.plugin = plugin;
        this.scheduler = scheduler;
        this.arena = arena;
        this.swings = swings;
        this.excludeVanished = excludeVanished;
        this.hurt = hurt;
        this.buffers = buffers;
        this.exemptPlayers = exemptPlayers;
        this.entityGate = entityGate;
        // Without a registry from the caller, a fresh SubjectPrivacyRegistry is used, so q
        // samplers always receive a non-null one.
        this.subjectPrivacy = subjectPrivacy != null ? subjectPrivacy : new SubjectPrivacyRegistry();
    }

    /**
     * Keeps the UUID and numeric entity id captured at track time, so cleanup can run without the
     * Entity; task and sampling are volatile because swap callbacks rewrite them.
     */
    private static final class TrackedEntity {
        final UUID uuid;
        final int entityId;
        volatile ic task;
        volatile boolean sampling;

        TrackedEntity(UUID uuid, int entityId) {
            this.uuid = uuid;
            this.entityId = entityId;
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        try {
            trackPlayer(event.getPlayer());
        } catch (Throwable t) {
            ac.a("FoliaCaptureLifecycle#onPlayerJoin", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        try {
            untrackPlayer(event.getPlayer().getUniqueId());
        } catch (Throwable t) {
            ac.a("FoliaCaptureLifecycle#onPlayerQuit", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityAddToWorld(EntityAddToWorldEvent event) {
        try {
            trackEntity(event.getEntity());
        } catch (Throwable t) {
            ac.a("FoliaCaptureLifecycle#onEntityAddToWorld", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityRemoveFromWorld(EntityRemoveFromWorldEvent event) {
        try {
            untrackEntity(event.getEntity());
        } catch (Throwable t) {
            ac.a("FoliaCaptureLifecycle#onEntityRemoveFromWorld", t);
        }
    }

    void trackPlayer(Player player) {
        if (shutdown || player == null) {
            return;
        }
        UUID uuid = player.getUniqueId();
        // Already-tracked players are ignored, so a repeated join does not start a second sampler.
        if (playerTasks.containsKey(uuid)) {
            return;
        }
        q sampler = new q(
                player, arena, swings, excludeVanished, hurt, buffers, exemptPlayers, subjectPrivacy);
        ic task = scheduler.a(
                plugin,
                player,
                sampler,
                () -> {
                    playerTasks.remove(uuid);
                    buffers.a(uuid);
                },
                1L,
                1L);
        // A null handle means no task was scheduled; nothing is recorded, so a later join can
        // retry.
        if (task == null) {
            return;
        }
        // containsKey and putIfAbsent are separate steps, so two concurrent joins can both
        // schedule; the loser calls a() on its own handle and only one task stays registered.
        if (playerTasks.putIfAbsent(uuid, task) != null) {
            task.a();
        }
    }

    void untrackPlayer(UUID uuid) {
        if (uuid == null) {
            return;
        }
        ic task = playerTasks.remove(uuid);
        if (task != null) {
            task.a();
        }
        // Buffers and ao are cleared by UUID even when no task was registered.
        buffers.a(uuid);
        ao.a(uuid);
    }

    void trackEntity(Entity entity) {
        // Players are left to trackPlayer, and shutdown stops new tracking.
        if (shutdown || entity == null || entity instanceof Player) {
            return;
        }

        if (entity.getWorld() == null) {
            return;
        }
        UUID uuid = entity.getUniqueId();
        if (entityTasks.containsKey(uuid)) {
            return;
        }
        TrackedEntity tracked = new TrackedEntity(uuid, entity.getEntityId());

        boolean sampling;
        // Projectiles skip the position gate and start as samplers; any other entity samples only
        // when it has a location and entityGate.a accepts its x, y and z, and otherwise gets a
        // probe.
        if (alwaysSampled(entity)) {
            sampling = true;
        } else {
            try {
                org.bukkit.Location loc = entity.getLocation();
                sampling = loc != null
                        && entityGate.a(loc.getX(), loc.getY(), loc.getZ());
            } catch (Throwable t) {
                ac.a("FoliaCaptureLifecycle#trackEntity", t);
                // If the gate check fails, sample the entity rather than lose it.
                sampling = true;
            }
        }
        ic task = sampling ? scheduleSampler(entity, tracked) : scheduleProbe(entity, tracked);
        if (task == null) {
            return;
        }
        tracked.task = task;
        tracked.sampling = sampling;
        // Another caller registered this UUID first, so this new handle is given a() and the
        // existing entry wins.
        if (entityTasks.putIfAbsent(uuid, tracked) != null) {

            task.a();
            return;
        }
        // Only entities that actually entered the map in probe mode count toward gatedOutTotal.
        if (!sampling) {
            gatedOutTotal.incrementAndGet();
        }
    }

    void untrackEntity(Entity entity) {
        if (entity == null) {
            return;
        }
        // Removing the entry first means any later promote or demote for this TrackedEntity finds
        // the map no longer points at it and does nothing.
        TrackedEntity tracked = entityTasks.remove(entity.getUniqueId());
        if (tracked != null && tracked.task != null) {
            tracked.task.a();
        }

        buffers.a(entity.getEntityId());
    }

    private static boolean alwaysSampled(Entity entity) {
        return entity instanceof Projectile;
    }

    private ic scheduleSampler(Entity entity, TrackedEntity tracked) {
        n sampler = new n(
                entity,
                arena,
                hurt,
                buffers,
                typeCache,
                entityGate,
                () -> demoteToProbe(entity, tracked));
        return scheduler.a(
                plugin, entity, sampler, retiredCallback(tracked), 1L, 1L);
    }

    // Gated-out entities are only re-checked every 20 ticks.
    private ic scheduleProbe(Entity entity, TrackedEntity tracked) {
        m probe =
                new m(entity, entityGate, () -> promoteToSampler(entity, tracked));
        return scheduler.a(
                plugin,
                entity,
                probe,
                retiredCallback(tracked),
                20L,
                20L);
    }

    private Runnable retiredCallback(TrackedEntity tracked) {
        return () -> {
            // The two-argument remove only deletes the entry while it still maps to this
            // TrackedEntity, so a stale callback cannot drop a newer registration for the same
            // UUID; buffers are cleared by entity id either way.
            entityTasks.remove(tracked.uuid, tracked);
            buffers.a(tracked.entityId);
        };
    }

    private void promoteToSampler(Entity entity, TrackedEntity tracked) {
        if (shutdown || tracked.sampling) {
            return;
        }

        // Callbacks for an entity that was untracked or re-registered are ignored.
        if (entityTasks.get(tracked.uuid) != tracked) {
            return;
        }
        // The replacement is scheduled before the old handle gets a(), so a null from the
        // scheduler leaves the running probe untouched.
        ic previous = tracked.task;
        ic task = scheduleSampler(entity, tracked);
        if (task == null) {
            return;
        }
        tracked.task = task;
        tracked.sampling = true;
        if (previous != null) {
            previous.a();
        }

        // If shutdownTasks ran while this swap was in flight, it may have missed the new handle,
        // so the swap undoes itself here.
        if (shutdown) {
            task.a();
            entityTasks.remove(tracked.uuid, tracked);
        }
    }

    private void demoteToProbe(Entity entity, TrackedEntity tracked) {
        if (shutdown || !tracked.sampling) {
            return;
        }

        // Projectiles stay samplers even when their sampler asks for demotion.
        if (alwaysSampled(entity)) {
            return;
        }

        if (entityTasks.get(tracked.uuid) != tracked) {
            return;
        }
        ic previous = tracked.task;
        ic task = scheduleProbe(entity, tracked);
        if (task == null) {
            return;
        }
        tracked.task = task;
        tracked.sampling = false;
        if (previous != null) {
            previous.a();
        }
        if (shutdown) {
            task.a();
            entityTasks.remove(tracked.uuid, tracked);
            return;
        }
        // Example: an entity added inside the gate, then demoted, promoted and demoted again, adds
        // 2 to gatedOutTotal while gatedEntityCount reports 1 for it.
        gatedOutTotal.incrementAndGet();
    }

    /**
     * Counts map entries, so an entity counts once whichever mode it is in.
     */
    int trackedCount() {
        return playerTasks.size() + entityTasks.size();
    }

    int gatedEntityCount() {
        int gated = 0;
        for (TrackedEntity tracked : entityTasks.values()) {
            if (!tracked.sampling) {
                gated++;
            }
        }
        return gated;
    }

    long gatedOutTotal() {
        return gatedOutTotal.get();
    }

    void shutdownTasks() {
        // The flag goes up first so track calls return early and in-flight swaps undo themselves;
        // every stored handle is given a() before both maps are cleared.
        shutdown = true;
        for (ic task : playerTasks.values()) {
            task.a();
        }
        playerTasks.clear();
        for (TrackedEntity tracked : entityTasks.values()) {
            ic task = tracked.task;
            if (task != null) {
                task.a();
            }
        }
        entityTasks.clear();
    }
}
