/*
 * Records each potion effect change on an entity inside the Arena as one frame of event type 53,
 * keyed on the entity's id. The handler tests the location, then the player filters, then writes
 * the fixed fields, followed by optional fields only when the event supplies them. It then hands
 * the written bytes to the RecordSink. Exceptions, including one from a null entity, are logged
 * through CaptureErrorLog and the frame is dropped.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.potion.PotionEffect;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Records {@link EntityPotionEffectEvent}s inside the {@link Arena}
 * (event type 53).
 *
 * <p>Payload structure:
 * <pre>
 *   string entity_type
 *   string action              (EntityPotionEffectEvent.Action name)
 *   string cause               (EntityPotionEffectEvent.Cause name)
 *   optional string effect     (namespaced PotionEffectType key)
 *   optional int32  amplifier  (when a new effect is present)
 *   optional int32  duration   (ticks; when a new effect is present)
 *   optional uuid   player     (if Player)
 * </pre>
 */
public final class ModernPotionEffectListener implements Listener {

    private static final int PAYLOAD_BYTES = 1024;

    private final RecordSink sink;
    private final Arena arena;
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;

    /**
     * Each thread gets one writer, reused for every frame on that thread. payload() resets it, so
     * a frame must be emitted before the same thread builds another.
     */
    private final ThreadLocal<LegacyEventWriter> payloadBuffer =
            ThreadLocal.withInitial(() -> new LegacyEventWriter(PAYLOAD_BYTES));

    public ModernPotionEffectListener(RecordSink sink, Arena arena) {
        this(sink, arena, false, new PlayerExemptions());
    }

    /**
     * {@code excludeVanished}: when true,
     * {@link EntityPotionEffectEvent}s for vanished players are skipped.
     * Exempt players are always skipped. A null {@code exemptions} means no
     * player is exempt.
     */
    public ModernPotionEffectListener(RecordSink sink, Arena arena, boolean excludeVanished, PlayerExemptions exemptions) {
        if (sink == null) throw new IllegalArgumentException("sink must not be null");
        if (arena == null) throw new IllegalArgumentException("arena must not be null");
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exemptions == null ? new PlayerExemptions() : exemptions;
    }

    /**
     * Exemption wins regardless of excludeVanished. The vanish check runs only when the flag is
     * set.
     */
    private boolean suppressed(Player p) {
        if (p == null) return false;
        if (exemptPlayers.isExempt(p.getUniqueId())) return true;
        return excludeVanished && RecordingFilters.isVanished(p);
    }

    /**
     * Effect changes that another handler cancelled are not recorded, and MONITOR runs after those
     * handlers have decided.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPotionEffect(EntityPotionEffectEvent event) {
        try {
            final Entity entity = event.getEntity();
            // The arena test comes first, so filter lookups happen only for in-arena entities.
            if (!isInArena(entity.getLocation())) return;
            if (entity instanceof Player && suppressed((Player) entity)) return;

            // Action and cause are written as enum constant names, for example ADDED and
            // POTION_DRINK.
            final LegacyEventWriter payload = payload()
                    .putString("entity_type", entity.getType().name())
                    .putString("action",      event.getAction().name())
                    .putString("cause",       event.getCause().name());
            // The key is written in namespace:key form, for example minecraft:speed, and the field
            // is omitted when no type is given.
            if (event.getModifiedType() != null) {
                payload.putString("effect", event.getModifiedType().getKey().toString());
            }
            final PotionEffect newEffect = event.getNewEffect();
            // When the change leaves no new effect, as on removal, the frame carries no amplifier
            // or duration. Speed II for 30 seconds gives amplifier 1 and duration 600 ticks.
            if (newEffect != null) {
                payload.putInt("amplifier", newEffect.getAmplifier())
                        .putInt("duration",  newEffect.getDuration());
            }
            // The player UUID always comes after any effect fields, so its position in the payload
            // varies.
            appendPlayerIdentity(payload, entity);
            emit(53, entity.getEntityId(), payload);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernPotionEffectListener#onEntityPotionEffect", t);
        }
    }

    private void appendPlayerIdentity(LegacyEventWriter payload, Entity e) {
        if (e instanceof Player) {
            payload.putUuid("player", ((Player) e).getUniqueId());
        }
    }

    private LegacyEventWriter payload() {
        return payloadBuffer.get().reset();
    }

    private void emit(int eventType, int entityId, LegacyEventWriter payload) {
        // Only the first position bytes of the reused buffer belong to this frame.
        sink.writeFrame(eventType, entityId, payload.getBuffer(), payload.getPosition());
    }

    private boolean isInArena(Location loc) {
        // The world is matched by name before the bounds test. A null location or world returns
        // false.
        return loc != null && loc.getWorld() != null
                && arena.getWorldName().equals(loc.getWorld().getName())
                && arena.contains(loc.getX(), loc.getY(), loc.getZ());
    }
}
