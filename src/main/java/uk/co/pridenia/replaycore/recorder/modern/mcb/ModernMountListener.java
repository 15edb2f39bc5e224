package uk.co.pridenia.replaycore.recorder.modern.mcb;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntityMountEvent;

import uk.co.pridenia.replaycore.internal.modern.mcb.Arena;
import uk.co.pridenia.replaycore.internal.modern.mcb.PayloadWriter;
import uk.co.pridenia.replaycore.internal.modern.mcb.PlayerExemptions;

/**
 * Records mount and dismount events between a rider and the ridden entity.
 *
 * <p>Payload:
 * <pre>
 *   "entity_type" -> string    (the entity that mounted/dismounted)
 *   "mount_id"    -> integer   (the other entity in the relationship)
 *   "mount_type"  -> string
 *   "player"      -> uuid      only when the mounting entity is a Player
 * </pre>
 *
 * <p>Only events whose rider is inside the arena are recorded; exempt players, and
 * vanished players when enabled, are skipped.
 */
public final class ModernMountListener implements Listener {

    private static final int PAYLOAD_BYTES = 1024;

    private final EventSink sink;
    private final Arena arena;

    /** Optionally skip vanished players. */
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;

    /**
     * Per-thread writer, reset before each event. The buffer handed to the sink is reused by the
     * next event on the same thread.
     */
    private final ThreadLocal<PayloadWriter> payloadBuffer =
            ThreadLocal.withInitial(() -> new PayloadWriter(PAYLOAD_BYTES));

    public ModernMountListener(final EventSink sink, final Arena arena) {
        this(sink, arena, false, new PlayerExemptions());
    }

    public ModernMountListener(final EventSink sink, final Arena arena,
                               final boolean excludeVanished,
                               final PlayerExemptions exempt) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = (exempt != null) ? exempt : new PlayerExemptions();
    }

    /**
     * Suppression gate: drop hooks for exempt and (optionally) vanished players.
     */
    private boolean suppressed(final Player player) {
        if (player == null) {
            return false;
        }
        if (exemptPlayers.contains(player.getUniqueId())) {
            return true;
        }
        return excludeVanished && VanishChecker.isVanished(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityMount(final EntityMountEvent event) {
        try {
            final Entity entity = event.getEntity();
            final Entity mount = event.getMount();
            // Only the rider's location decides; the mount's own position is never checked. A null
            // rider throws here and is reported by the catch.
            if (!isInArena(entity.getLocation())) {
                return; // arena gate before the payload is built
            }
            // Only the rider is gated. A player being ridden is still written under mount_id and
            // mount_type.
            if (entity instanceof Player && suppressed((Player) entity)) {
                return;
            }
            final PayloadWriter w = payload()
                    .put("entity_type", entity.getType().name())
                    .put("mount_id", mount.getEntityId())
                    .put("mount_type", mount.getType().name());
            appendPlayerIdentity(w, entity);
            // Keyed by the rider's entity id. Mount and dismount records differ only in the first
            // send argument and in where the other entity comes from.
            emit(49, entity.getEntityId(), w);
        } catch (Throwable ignored) {
            // a recording failure must not propagate into the event pipeline
            ErrorLog.report("ModernMountListener#onEntityMount", ignored);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDismount(final EntityDismountEvent event) {
        try {
            final Entity entity = event.getEntity();
            // The entity left behind is written under the same mount_* keys as on mount.
            final Entity dismounted = event.getDismounted();
            if (!isInArena(entity.getLocation())) {
                return; // arena gate before the payload is built
            }
            if (entity instanceof Player && suppressed((Player) entity)) {
                return;
            }
            final PayloadWriter w = payload()
                    .put("entity_type", entity.getType().name())
                    .put("mount_id", dismounted.getEntityId())
                    .put("mount_type", dismounted.getType().name());
            appendPlayerIdentity(w, entity);
            emit(50, entity.getEntityId(), w);
        } catch (Throwable ignored) {
            ErrorLog.report("ModernMountListener#onEntityDismount", ignored);
        }
    }

    /** Adds the {@code "player"} key only when {@code entity} is a {@link Player}. */
    private void appendPlayerIdentity(final PayloadWriter w, final Entity entity) {
        // Non-player riders get no player key, so readers of the payload must treat it as
        // optional.
        if (entity instanceof Player) {
            w.put("player", ((Player) entity).getUniqueId());
        }
    }

    /** Reset the reused scratch and hand it out. */
    private PayloadWriter payload() {
        return payloadBuffer.get().reset();
    }

    /** Hands the payload to the sink. */
    private void emit(final int type, final int entityId, final PayloadWriter w) {
        sink.send(type, entityId, w.bytes(), w.length());
    }

    /**
     * The position gate: {@code true} when {@code location} is inside the arena's world
     * and box.
     */
    private boolean isInArena(final Location location) {
        // The world is matched by name before the box test. A location with no world never counts
        // as inside.
        return location != null
                && location.getWorld() != null
                && arena.worldName().equals(location.getWorld().getName())
                && arena.contains(location.getX(), location.getY(), location.getZ());
    }
}
