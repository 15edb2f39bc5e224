/*
 * Records entities mounting and dismounting inside the arena. Each uncancelled event is filtered
 * by the rider's location and, for players, by suppression. It then builds a payload of entity
 * type, mounted entity id and type, plus a UUID for players, and passes it to the sink with type
 * 49 for mounts and 50 for dismounts. Both handlers share the arena check, the suppression filter
 * and the per-thread buffer, and hand any failure to ac.a.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntityMountEvent;

import uk.co.pridenia.replaycore.internal.modern.mcc.ae;
import uk.co.pridenia.replaycore.internal.modern.mcc.by;
import uk.co.pridenia.replaycore.internal.modern.mcc.c;

public final class ModernMountListener implements Listener {

    /**
     * One buffer of this size is kept per thread and reused for every payload built on that
     * thread.
     */
    private static final int PAYLOAD_BYTES = 1024;

    private final ah sink;
    private final c arena;
    private final boolean excludeVanished;
    private final by exemptPlayers;
    private final ThreadLocal<ae> payloadBuffer =
        ThreadLocal.withInitial(() -> new ae(PAYLOAD_BYTES));

    public ModernMountListener(ah sink, c arena) {
        // Defaults: vanished players are still recorded, and a fresh by serves as the exempt set.
        this(sink, arena, false, new by());
    }

    public ModernMountListener(ah sink,
                               c arena,
                               boolean excludeVanished,
                               by exempt) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exempt == null ? new by() : exempt;
    }

    /**
     * A null player is never suppressed; exemption is checked before vanish, and bx.a is used only
     * when excludeVanished is on.
     */
    private boolean suppressed(Player p) {
        if (p == null) {
            return false;
        }
        if (exemptPlayers.a(p.getUniqueId())) {
            return true;
        }
        if (excludeVanished && bx.a(p)) {
            return true;
        }
        return false;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityMount(EntityMountEvent event) {
        try {
            Entity entity = event.getEntity();
            Entity mount = event.getMount();
            // The rider's location decides the arena test, not the mount's. A null entity or mount
            // throws here or below, and the catch reports it.
            if (!isInArena(entity.getLocation())) {
                return;
            }
            if (entity instanceof Player
                && suppressed((Player) entity)) {
                return;
            }
            ae b = payload()
                .a("entity_type", entity.getType().name())
                .a("mount_id", mount.getEntityId())
                .a("mount_type", mount.getType().name());
            // The UUID is appended last and only when the rider is a player.
            appendPlayerIdentity(b, entity);
            emit(49, entity.getEntityId(), b);
        } catch (Throwable t) {
            ac.a("ModernMountListener#onEntityMount", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDismount(EntityDismountEvent event) {
        try {
            Entity entity = event.getEntity();
            // Reuses the mount_id and mount_type keys, so mount and dismount records share one
            // layout and differ only in the type given to emit.
            Entity dismounted = event.getDismounted();
            if (!isInArena(entity.getLocation())) {
                return;
            }
            if (entity instanceof Player
                && suppressed((Player) entity)) {
                return;
            }
            ae b = payload()
                .a("entity_type", entity.getType().name())
                .a("mount_id", dismounted.getEntityId())
                .a("mount_type", dismounted.getType().name());
            appendPlayerIdentity(b, entity);
            emit(50, entity.getEntityId(), b);
        } catch (Throwable t) {
            ac.a("ModernMountListener#onEntityDismount", t);
        }
    }

    private void appendPlayerIdentity(ae b, Entity entity) {
        if (entity instanceof Player) {
            b.a("player", ((Player) entity).getUniqueId());
        }
    }

    private ae payload() {
        return payloadBuffer.get().a();
    }

    private void emit(int type, int entityId, ae b) {
        sink.a(type, entityId, b.b(), b.c());
    }

    /**
     * Requires a non-null location and world, an exact match between the world name and arena.a(),
     * and then a true result from arena.a on the coordinates.
     */
    private boolean isInArena(Location loc) {
        if (loc == null) {
            return false;
        }
        org.bukkit.World w = loc.getWorld();
        if (w == null) {
            return false;
        }
        if (!arena.a().equals(w.getName())) {
            return false;
        }
        return arena.a(loc.getX(), loc.getY(), loc.getZ());
    }
}
