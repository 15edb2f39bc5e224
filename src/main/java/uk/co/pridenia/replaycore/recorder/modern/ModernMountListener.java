/*
 * Turns mount and dismount events into frames for the RecordSink, and both handlers follow the
 * same path: test the rider's location against the Arena, drop exempt or filtered players, fill
 * the per-thread payload writer, then hand the written bytes to the sink keyed on the rider's
 * entity id. The two handlers differ only in the event type number and in which getter supplies
 * the ridden entity. Any exception inside a handler is logged through CaptureErrorLog and
 * swallowed, so a failed event simply leaves no frame.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDismountEvent;
import org.bukkit.event.entity.EntityMountEvent;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Records entity mount / dismount events.
 *
 * <p>Maps Bukkit {@link EntityMountEvent} to event type 49 and
 * {@link EntityDismountEvent} to event type 50. Only entities inside the
 * configured {@link Arena} are recorded; exempt and (optionally) vanished
 * players are skipped.
 *
 * <p>Payload structure:
 * <pre>
 *   mount   (eventType 49), dismount (eventType 50):
 *     string entity_type
 *     int32  mount_id
 *     string mount_type
 *     uuid   player      (if the entity is a Player)
 * </pre>
 */
public final class ModernMountListener implements Listener {

    /**
     * Size given to each thread's LegacyEventWriter when it is first created.
     */
    private static final int PAYLOAD_BYTES = 1024;

    private final RecordSink sink;
    private final Arena arena;
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;

    /**
     * Each thread gets one writer, reused for every frame on that thread. payload() resets it, so
     * a frame must be fully written and emitted before the same thread starts building the next
     * one.
     */
    private final ThreadLocal<LegacyEventWriter> payloadBuffer =
            ThreadLocal.withInitial(() -> new LegacyEventWriter(PAYLOAD_BYTES));

    /**
     * Convenience constructor with vanish filtering off and an empty exemption set.
     */
    public ModernMountListener(RecordSink sink, Arena arena) {
        this(sink, arena, false, new PlayerExemptions());
    }

    /**
     * {@code excludeVanished}: when true,
     * {@link EntityMountEvent}/{@link EntityDismountEvent} are skipped
     * for vanished players. Exempt players are always skipped. A null
     * {@code exemptions} means no player is exempt.
     */
    public ModernMountListener(RecordSink sink, Arena arena, boolean excludeVanished, PlayerExemptions exemptions) {
        // A null sink or arena fails here, once, instead of throwing inside every handler, where
        // the catch block would only log it.
        if (sink == null) throw new IllegalArgumentException("sink must not be null");
        if (arena == null) throw new IllegalArgumentException("arena must not be null");
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exemptions == null ? new PlayerExemptions() : exemptions;
    }

    /**
     * Exemption is checked first and applies whatever excludeVanished says. The vanish check runs
     * only when the flag is set. A null player is never suppressed.
     */
    private boolean suppressed(Player p) {
        if (p == null) return false;
        if (exemptPlayers.isExempt(p.getUniqueId())) return true;
        return excludeVanished && RecordingFilters.isVanished(p);
    }

    /**
     * MONITOR runs after the other handlers, and ignoreCancelled skips mounts they cancelled, so
     * only mounts that actually happen are recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityMount(EntityMountEvent event) {
        try {
            final Entity entity = event.getEntity();
            final Entity mount = event.getMount();
            // Only the rider's location decides arena membership; the mount's position is not
            // checked. A null rider throws here and ends in the catch block.
            if (!isInArena(entity.getLocation())) return;
            // Only the rider is filtered. A player being ridden is still recorded through mount_id
            // and mount_type.
            if (entity instanceof Player && suppressed((Player) entity)) return;
            final LegacyEventWriter payload = payload()
                    .putString("entity_type", entity.getType().name())
                    .putInt   ("mount_id",    mount.getEntityId())
                    .putString("mount_type",  mount.getType().name());
            appendPlayerIdentity(payload, entity);
            // The frame is keyed on the rider's entity id, so mount_id is the only link to the
            // ridden entity.
            emit(49, entity.getEntityId(), payload);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernMountListener#onEntityMount", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDismount(EntityDismountEvent event) {
        try {
            final Entity entity = event.getEntity();
            // Fills the same fields as a mount frame. Readers can tell the two frames apart only
            // by event type 50 versus 49.
            final Entity mount  = event.getDismounted();
            if (!isInArena(entity.getLocation())) return;
            if (entity instanceof Player && suppressed((Player) entity)) return;
            final LegacyEventWriter payload = payload()
                    .putString("entity_type", entity.getType().name())
                    .putInt   ("mount_id",    mount.getEntityId())
                    .putString("mount_type",  mount.getType().name());
            appendPlayerIdentity(payload, entity);
            emit(50, entity.getEntityId(), payload);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernMountListener#onEntityDismount", t);
        }
    }

    /**
     * Non-player riders get no UUID field, so readers must treat player as optional.
     */
    private void appendPlayerIdentity(LegacyEventWriter payload, Entity e) {
        if (e instanceof Player) {
            payload.putUuid("player", ((Player) e).getUniqueId());
        }
    }

    private LegacyEventWriter payload() {
        return payloadBuffer.get().reset();
    }

    /**
     * Passes the writer's backing buffer together with its current position. Only the first
     * position bytes belong to this frame.
     */
    private void emit(int eventType, int entityId, LegacyEventWriter payload) {
        sink.writeFrame(eventType, entityId, payload.getBuffer(), payload.getPosition());
    }

    /**
     * The world is matched by name before the bounds test. A location at coordinates inside the
     * arena's box, but in a different world, returns false, and so does a location with no world.
     */
    private boolean isInArena(Location loc) {
        return loc != null && loc.getWorld() != null
                && arena.getWorldName().equals(loc.getWorld().getName())
                && arena.contains(loc.getX(), loc.getY(), loc.getZ());
    }
}
