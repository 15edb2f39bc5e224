/*
 * Records potion effect changes on entities that stand inside a configured arena. Bukkit delivers
 * each uncancelled EntityPotionEffectEvent to onEntityPotionEffect at MONITOR priority, after
 * other listeners have run. The handler first filters by arena world and bounds and by player
 * suppression. It then fills a per-thread payload with the entity type, action, cause and any
 * effect details, and passes it with kind 53 and the entity id to the sink. Any throwable inside
 * the handler is caught and reported, so exceptions never propagate back to the event bus.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.potion.PotionEffect;

import uk.co.pridenia.replaycore.internal.modern.mcc.ae;
import uk.co.pridenia.replaycore.internal.modern.mcc.by;
import uk.co.pridenia.replaycore.internal.modern.mcc.c;

/** Arena-scoped living-entity potion set/remove/clear capture. */
public final class ModernPotionEffectListener implements Listener {
    private static final int PAYLOAD_BYTES = 1024;

    private final ah sink;
    private final c arena;
    private final boolean excludeVanished;
    private final by exemptPlayers;
    /**
     * Each thread lazily gets its own 1024-byte buffer, so events handled on different threads
     * never share one; payload() always fetches the calling thread's instance.
     */
    private final ThreadLocal<ae> payloadBuffer = ThreadLocal.withInitial(() -> new ae(PAYLOAD_BYTES));

    public ModernPotionEffectListener(ah sink, c arena) {
        // Vanished players are not excluded, and the exemption set is a freshly constructed by
        // instance.
        this(sink, arena, false, new by());
    }

    public ModernPotionEffectListener(
            ah sink,
            c arena,
            boolean excludeVanished,
            by exemptPlayers
    ) {
        if (sink == null) throw new IllegalArgumentException("sink must not be null");
        if (arena == null) throw new IllegalArgumentException("arena must not be null");
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        // A null exemption argument is replaced rather than stored, so suppressed() can call it
        // without a null check.
        this.exemptPlayers = exemptPlayers == null ? new by() : exemptPlayers;
    }

    /**
     * A null player is never suppressed. An exempt UUID suppresses whatever the vanish state is,
     * and vanish counts only when excludeVanished was set.
     */
    private boolean suppressed(Player player) {
        if (player == null) return false;
        if (exemptPlayers.a(player.getUniqueId())) return true;
        return excludeVanished && bx.a(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPotionEffect(EntityPotionEffectEvent event) {
        try {
            Entity entity = event.getEntity();
            if (!isInArena(entity.getLocation())) return;
            // Only players can be suppressed; every other in-arena entity is always recorded.
            if (entity instanceof Player player && suppressed(player)) return;
            ae payload = payload()
                    .a("entity_type", entity.getType().name())
                    .a("action", event.getAction().name())
                    .a("cause", event.getCause().name());
            // The effect is written only when a modified type exists, as its namespaced key in
            // "namespace:path" form.
            if (event.getModifiedType() != null) {
                payload.a("effect", event.getModifiedType().getKey().toString());
            }
            // Amplifier and duration come from the new effect, so they appear only when the event
            // carries one, and not for a removal.
            PotionEffect newEffect = event.getNewEffect();
            if (newEffect != null) {
                payload.a("amplifier", newEffect.getAmplifier())
                        .a("duration", newEffect.getDuration());
            }
            appendPlayerIdentity(payload, entity);
            emit(53, entity.getEntityId(), payload);
        } catch (Throwable t) {
            ac.a("ModernPotionEffectListener#onEntityPotionEffect", t);
        }
    }

    private void appendPlayerIdentity(ae payload, org.bukkit.entity.Entity entity) {
        if (entity instanceof Player player) {
            payload.a("player", player.getUniqueId());
        }
    }

    private ae payload() {
        return payloadBuffer.get().a();
    }

    private void emit(int kind, int entityId, ae payload) {
        sink.a(kind, entityId, payload.b(), payload.c());
    }

    /**
     * All four checks must pass. A null location or world rejects the event before arena is
     * consulted, and the world name must match exactly before the coordinate test runs.
     */
    private boolean isInArena(Location loc) {
        return loc != null
                && loc.getWorld() != null
                && arena.a().equals(loc.getWorld().getName())
                && arena.a(loc.getX(), loc.getY(), loc.getZ());
    }
}
