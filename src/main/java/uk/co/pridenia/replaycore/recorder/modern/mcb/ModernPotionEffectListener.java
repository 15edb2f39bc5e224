/*
 * Records potion effect changes on entities inside one arena as payloads sent to an event sink.
 * Each Bukkit EntityPotionEffectEvent is checked in order: location in arena, then player
 * suppression, then a key-value payload is built and emitted under event type 53 with the entity
 * id. Payload builders are reused per thread and reset before each event. Any Throwable is passed
 * to ErrorReporter, so a failure never reaches the event bus.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.potion.PotionEffect;

import uk.co.pridenia.replaycore.internal.modern.mcb.Arena;
import uk.co.pridenia.replaycore.internal.modern.mcb.ExemptPlayers;
import uk.co.pridenia.replaycore.internal.modern.mcb.PayloadBuilder;

public final class ModernPotionEffectListener implements Listener {
    private static final int PAYLOAD_BYTES = 1024;

    private final EventSink sink;
    private final Arena arena;
    private final boolean excludeVanished;
    private final ExemptPlayers exemptPlayers;
    /**
     * Each thread gets its own builder with a 1024-byte capacity, which payload() resets, so
     * events on different threads do not share one buffer.
     */
    private final ThreadLocal<PayloadBuilder> payloadBuffer = ThreadLocal.withInitial(() -> new PayloadBuilder(PAYLOAD_BYTES));

    public ModernPotionEffectListener(EventSink sink, Arena arena) {
        this(sink, arena, false, new ExemptPlayers());
    }

    public ModernPotionEffectListener(EventSink sink, Arena arena, boolean excludeVanished, ExemptPlayers exemptPlayers) {
        if (sink == null) { throw new IllegalArgumentException("sink must not be null"); }
        if (arena == null) { throw new IllegalArgumentException("arena must not be null"); }
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exemptPlayers == null ? new ExemptPlayers() : exemptPlayers;
    }

    /**
     * True for an exempt player, or for a vanished player when vanished exclusion is on. A null
     * player is never suppressed.
     */
    private boolean suppressed(Player player) {
        if (player == null) { return false; }
        if (exemptPlayers.contains(player.getUniqueId())) { return true; }
        return excludeVanished && VanishUtil.isVanished(player);
    }

    /**
     * MONITOR with ignoreCancelled means only effect changes that went through are recorded, after
     * all other handlers have run.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPotionEffect(EntityPotionEffectEvent event) {
        try {
            Entity entity = event.getEntity();
            // World and position are checked before anything else, so entities outside the arena
            // cost no payload work.
            if (!isInArena(entity.getLocation())) { return; }

            // Non-player entities are never suppressed. Suppressed players produce no record at
            // all.
            if (entity instanceof Player && suppressed((Player) entity)) { return; }

            PayloadBuilder builder = payload()
                    .put("entity_type", entity.getType().name())
                    .put("action", event.getAction().name())
                    .put("cause", event.getCause().name());
            // The modified type is written by its namespaced key string, not its display name.
            if (event.getModifiedType() != null) {
                builder.put("effect", event.getModifiedType().getKey().toString());
            }
            // Amplifier and duration come from the new effect only. They are left out when there
            // is none, as when an effect is removed.
            PotionEffect after = event.getNewEffect();
            if (after != null) {
                builder.put("amplifier", after.getAmplifier())
                        .put("duration", after.getDuration());
            }
            appendPlayerIdentity(builder, entity);
            emit(53, entity.getEntityId(), builder);
        } catch (Throwable t) {
            ErrorReporter.report("ModernPotionEffectListener#onEntityPotionEffect", t);
        }
    }

    private void appendPlayerIdentity(PayloadBuilder builder, Entity entity) {
        if (entity instanceof Player) {
            builder.put("player", ((Player) entity).getUniqueId());
        }
    }

    /**
     * Each event reuses this thread's builder, cleared so that keys from an earlier event cannot
     * leak in.
     */
    private PayloadBuilder payload() { return payloadBuffer.get().reset(); }

    private void emit(int eventType, int entityId, PayloadBuilder builder) {
        sink.accept(eventType, entityId, builder.buffer(), builder.length());
    }

    /**
     * A location fails the check when it or its world is null, or when the world name differs from
     * the arena name. Otherwise the arena decides by x, y and z.
     */
    private boolean isInArena(Location location) {
        if (location == null || location.getWorld() == null) { return false; }
        if (!arena.name().equals(location.getWorld().getName())) { return false; }
        return arena.contains(location.getX(), location.getY(), location.getZ());
    }
}
