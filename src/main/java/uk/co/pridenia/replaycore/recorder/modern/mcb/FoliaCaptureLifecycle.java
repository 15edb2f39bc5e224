/*
 * Keeps one repeating task per tracked player and per tracked non-player entity: join and
 * world-add events start them, and quit and world-remove events end them. Entity state lives in an
 * EntityEntry stored in a concurrent map keyed by UUID. An entry switches between a sampler task
 * scheduled with 1L, 1L and a probe task scheduled with 20L, 20L, through callbacks given to the n
 * and m constructors that lead to demoteToProbe and promoteToSampler. Retire callbacks passed to
 * scheduler.a drop map entries and call buffers.a. shutdownTasks sets a volatile flag that the
 * track, promote and demote paths check, then empties both maps.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import com.destroystokyo.paper.event.entity.EntityAddToWorldEvent;
import com.destroystokyo.paper.event.entity.EntityRemoveFromWorldEvent;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

import uk.co.pridenia.replaycore.internal.modern.mcb.by;
import uk.co.pridenia.replaycore.internal.modern.mcb.c;
import uk.co.pridenia.replaycore.internal.modern.mcb.ia;
import uk.co.pridenia.replaycore.internal.modern.mcb.ic;
import uk.co.pridenia.replaycore.recorder.core.privacy.SubjectPrivacyRegistry;

/**
 * Join/quit and entity add/remove hooks that schedule per-entity capture tasks.
 *
 * <p>Players always get a sampler task. Other entities get a sampler while the
 * entity gate admits them, and a slower probe task while they are gated out;
 * projectiles are always sampled.</p>
 */
final class FoliaCaptureLifecycle implements Listener {

    private final Plugin plugin;
    private final ia scheduler;
    private final c arena;
    private final bt swings;
    /**
     * Passed to every player sampler q.
     */
    private final boolean excludeVanished;
    private final p hurt;
    private final j buffers;
    private final by exemptPlayers;

    /**
     * Never null after construction: a null argument is replaced with a fresh registry.
     */
    private final SubjectPrivacyRegistry subjectPrivacy;

    private final l entityGate;
    /**
     * One o instance shared by every entity sampler this object schedules.
     */
    private final o typeCache = new o();

    /**
     * Keyed by player UUID; the retire lambda in trackPlayer removes the key whatever task is
     * stored under it.
     */
    private final ConcurrentHashMap<UUID, ic> playerTasks =
            new ConcurrentHashMap<>();

    /**
     * The exact entry instance matters: the retire, promote and demote paths compare against it,
     * so a newer entry under the same UUID is left alone.
     */
    private final ConcurrentHashMap<UUID, EntityEntry> entityTasks =
            new ConcurrentHashMap<>();

    /**
     * Bumped each time an entity is parked on a probe, at first track or on demotion, and never
     * lowered, unlike the live count from gatedEntityCount.
     */
    private final AtomicLong gatedOutTotal = new AtomicLong();

    /**
     * Volatile so event handlers and task callbacks on other threads see shutdown without locking.
     */
    private volatile boolean shutdown;

    /**
     * Holds the state shared by the map and the callbacks; task and sampled are volatile because
     * promote and demote rewrite them while other threads read them, as gatedEntityCount and
     * shutdownTasks do.
     */
    private static final class EntityEntry {
        final UUID uuid;
        /**
         * Kept so the retire callback can call buffers.a with the id without holding the entity.
         */
        final int entityId;
        volatile ic task;
        volatile boolean sampled;

        EntityEntry(UUID uuid, int entityId) {
            this.uuid = uuid;
            this.entityId = entityId;
        }
    }

    /**
     * Passes null for the registry, so the other constructor creates a new SubjectPrivacyRegistry.
     */
    FoliaCaptureLifecycle(Plugin plugin, ia scheduler,
                          c arena, bt swings,
                          boolean excludeVanished, p hurt, j buffers,
                          by exemptPlayers,
                          l entityGate) {
        this(plugin, scheduler, arena, swings, excludeVanished,
                hurt, buffers, exemptPlayers, entityGate, null);
    }

    FoliaCaptureLifecycle(Plugin plugin, ia scheduler,
                          c arena, bt swings,
                          boolean excludeVanished, p hurt, j buffers,
                          by exemptPlayers,
                          l entityGate,
                          SubjectPrivacyRegistry subjectPrivacy) {
        // Every collaborator except subjectPrivacy is required; excludeVanished is a primitive and
        // has no null case.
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
            throw new IllegalArgumentException(
                    "exemptPlayers must not be null");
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

    /**
     * Each of the four MONITOR handlers catches Throwable and hands it to ac.a with a method
     * label, so no error escapes into event dispatch.
     */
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
        final UUID uuid = player.getUniqueId();
        // Fast-path duplicate check; two joins can both pass it, so the putIfAbsent below makes
        // the final decision.
        if (playerTasks.containsKey(uuid)) {
            return;
        }
        q sampler = new q(player, arena, swings,
                excludeVanished, hurt, buffers, exemptPlayers, subjectPrivacy);
        // The retire lambda removes the player's map key and calls buffers.a with the UUID.
        ic task = scheduler.a(plugin, player, sampler,
                () -> {
                    playerTasks.remove(uuid);
                    buffers.a(uuid);
                },
                1L, 1L);
        // A null task means nothing was scheduled; nothing is stored, so a later call can try
        // again.
        if (task == null) {
            return;
        }
        // When another thread stored a task first, the task created here goes to a() instead of
        // being kept.
        ic existing = playerTasks.putIfAbsent(uuid, task);
        if (existing != null) {
            task.a();
        }
    }

    /**
     * Removes the map entry before touching the task, then calls buffers.a and ao.a even if no
     * task was tracked.
     */
    void untrackPlayer(UUID uuid) {
        if (uuid == null) {
            return;
        }
        ic task = playerTasks.remove(uuid);
        if (task != null) {
            task.a();
        }
        buffers.a(uuid);
        ao.a(uuid);
    }

    void trackEntity(Entity entity) {
        if (shutdown || entity == null) {
            return;
        }
        // Players are tracked only through the join path.
        if (entity instanceof Player) {
            return;
        }
        World world = entity.getWorld();
        if (world == null) {
            return;
        }
        final UUID uuid = entity.getUniqueId();
        if (entityTasks.containsKey(uuid)) {
            return;
        }
        EntityEntry entry = new EntityEntry(uuid, entity.getEntityId());

        // Projectiles are always sampled. Other entities are sampled only when their location is
        // non-null and entityGate.a(x, y, z) returns true. If reading the location or the gate
        // throws, the entity defaults to sampling. A non-projectile with a null location gets a
        // probe.
        boolean sample;
        if (alwaysSampled(entity)) {
            sample = true;
        } else {
            try {
                Location loc = entity.getLocation();
                sample = loc != null
                        && entityGate.a(
                                loc.getX(), loc.getY(), loc.getZ());
            } catch (Throwable t) {
                ac.a("FoliaCaptureLifecycle#trackEntity", t);
                sample = true;
            }
        }

        ic task = sample ? scheduleSampler(entity, entry)
                : scheduleProbe(entity, entry);
        if (task == null) {
            return;
        }
        // Both fields are filled before putIfAbsent publishes the entry, so map readers never see
        // an entry whose task is unset.
        entry.task = task;
        entry.sampled = sample;

        // The same race as for players: the losing call passes its new task to a().
        EntityEntry existing = entityTasks.putIfAbsent(uuid, entry);
        if (existing != null) {
            task.a();
            return;
        }
        // Counted only after this entry wins insertion, so duplicate add events are not
        // double-counted.
        if (!sample) {
            gatedOutTotal.incrementAndGet();
        }
    }

    void untrackEntity(Entity entity) {
        if (entity == null) {
            return;
        }
        // buffers.a with the entity id runs even when no entry was found.
        EntityEntry entry = entityTasks.remove(entity.getUniqueId());
        if (entry != null && entry.task != null) {
            entry.task.a();
        }
        buffers.a(entity.getEntityId());
    }

    private static boolean alwaysSampled(Entity entity) {
        return entity instanceof Projectile;
    }

    /**
     * The demote callback is bound to this exact entry, so demoteToProbe can check it is still
     * current.
     */
    private ic scheduleSampler(Entity entity, EntityEntry entry) {
        n sampler = new n(
                entity, arena, hurt, buffers, typeCache, entityGate,
                () -> demoteToProbe(entity, entry));
        return scheduler.a(plugin, entity, sampler,
                retiredCallback(entry), 1L, 1L);
    }

    private ic scheduleProbe(Entity entity, EntityEntry entry) {
        m probe = new m(entity, entityGate,
                () -> promoteToSampler(entity, entry));
        return scheduler.a(plugin, entity, probe,
                retiredCallback(entry), 20L, 20L);
    }

    /**
     * The two-argument remove deletes only when the map still holds this entry, so an old entry
     * being retired cannot drop a newer one stored under the same UUID.
     */
    private Runnable retiredCallback(EntityEntry entry) {
        return () -> {
            entityTasks.remove(entry.uuid, entry);
            buffers.a(entry.entityId);
        };
    }

    /**
     * Returns early if the entry is already sampling or has been replaced. The new sampler is
     * scheduled and stored before the old task goes to a(), so a failed schedule leaves the probe
     * in place.
     */
    private void promoteToSampler(Entity entity, EntityEntry entry) {
        if (shutdown || entry.sampled) {
            return;
        }
        if (entityTasks.get(entry.uuid) != entry) {
            return;
        }
        ic old = entry.task;
        ic fresh = scheduleSampler(entity, entry);
        if (fresh == null) {
            return;
        }
        entry.task = fresh;
        entry.sampled = true;
        if (old != null) {
            old.a();
        }
        // Shutdown may have run while the new task was being scheduled.
        if (shutdown) {
            fresh.a();
            entityTasks.remove(entry.uuid, entry);
        }
    }

    private void demoteToProbe(Entity entity, EntityEntry entry) {
        if (shutdown || !entry.sampled) {
            return;
        }
        // Projectiles stay on the sampler even when their sampler asks to demote.
        if (alwaysSampled(entity)) {
            return;
        }
        if (entityTasks.get(entry.uuid) != entry) {
            return;
        }
        ic old = entry.task;
        ic probe = scheduleProbe(entity, entry);
        if (probe == null) {
            return;
        }
        entry.task = probe;
        entry.sampled = false;
        if (old != null) {
            old.a();
        }
        // Shutdown may have run while the new task was being scheduled.
        if (shutdown) {
            probe.a();
            entityTasks.remove(entry.uuid, entry);
            return;
        }
        // Counted only once the demotion has fully taken effect and shutdown has not started.
        gatedOutTotal.incrementAndGet();
    }

    /**
     * Includes entities parked on probes as well as sampled ones.
     */
    int trackedCount() {
        return playerTasks.size() + entityTasks.size();
    }

    /**
     * Walks the live entries and counts those whose sampled flag is false; the weakly consistent
     * iteration may miss concurrent changes.
     */
    int gatedEntityCount() {
        int parked = 0;
        for (EntityEntry entry : entityTasks.values()) {
            if (!entry.sampled) {
                parked++;
            }
        }
        return parked;
    }

    long gatedOutTotal() {
        return gatedOutTotal.get();
    }

    /**
     * The flag is set first so track, promote and demote calls running at the same time either
     * return early or undo their new task.
     */
    void shutdownTasks() {
        shutdown = true;
        for (ic task : playerTasks.values()) {
            task.a();
        }
        playerTasks.clear();
        for (EntityEntry entry : entityTasks.values()) {
            ic task = entry.task;
            if (task != null) {
                task.a();
            }
        }
        entityTasks.clear();
    }
}
