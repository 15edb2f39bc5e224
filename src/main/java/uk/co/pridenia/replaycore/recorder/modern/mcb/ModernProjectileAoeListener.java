/*
 * Records fishing actions and lingering-cloud potion hits inside one arena as payloads sent to an
 * event sink. Fishing events are emitted once under type 71 with the player's entity id. A cloud
 * apply event is emitted once per affected entity under type 72 with the cloud's entity id. Both
 * handlers share the per-thread builder, the exempt and vanished suppression rules, the
 * world-and-box arena test, and the catch-all error reporting. Suppressed players are dropped
 * entirely as fishers, but only their identity is dropped when they are cloud victims or owners.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FishHook;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.AreaEffectCloudApplyEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.projectiles.ProjectileSource;

import uk.co.pridenia.replaycore.internal.modern.mcb.Arena;
import uk.co.pridenia.replaycore.internal.modern.mcb.ExemptPlayers;
import uk.co.pridenia.replaycore.internal.modern.mcb.PayloadBuilder;

public final class ModernProjectileAoeListener implements Listener {
    private static final int PAYLOAD_BYTES = 1024;

    private final EventSink sink;
    private final Arena arena;
    private final boolean excludeVanished;
    private final ExemptPlayers exemptPlayers;
    /**
     * There is one builder per thread. It is reset by payload() on each use, including each victim
     * in the cloud loop.
     */
    private final ThreadLocal<PayloadBuilder> payloadBuffer = ThreadLocal.withInitial(() -> new PayloadBuilder(PAYLOAD_BYTES));

    public ModernProjectileAoeListener(EventSink sink, Arena arena) {
        this(sink, arena, false, new ExemptPlayers());
    }

    public ModernProjectileAoeListener(EventSink sink, Arena arena, boolean excludeVanished, ExemptPlayers exemptPlayers) {
        if (sink == null) { throw new IllegalArgumentException("sink must not be null"); }
        if (arena == null) { throw new IllegalArgumentException("arena must not be null"); }
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exemptPlayers == null ? new ExemptPlayers() : exemptPlayers;
    }

    /**
     * Exempt players are always suppressed, and vanished players only when excludeVanished is set.
     * Null never counts.
     */
    private boolean suppressed(Player player) {
        if (player == null) { return false; }
        if (exemptPlayers.contains(player.getUniqueId())) { return true; }
        return excludeVanished && VanishUtil.isVanished(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerFish(PlayerFishEvent event) {
        try {
            Player actor = event.getPlayer();
            if (actor == null) { return; }
            if (suppressed(actor)) { return; }
            FishHook bobber = event.getHook();
            // The recorded position is the bobber's when a hook exists, else the player's. A cast
            // from outside into the arena is therefore recorded at the bobber.
            Location reference = bobber != null ? bobber.getLocation() : actor.getLocation();
            // Either the bobber or the player being in the arena is enough.
            boolean inArena = (bobber != null && isInArena(bobber)) || isInArena(actor);
            if (!inArena) { return; }

            PayloadBuilder builder = payload()
                    .put("player", actor.getUniqueId())
                    .put("bobber_id", bobber != null ? bobber.getEntityId() : -1)
                    .put("state", fishingState(event.getState()));
            // Hit fields are added only when something was caught or hooked.
            Entity caught = event.getCaught();
            if (caught != null) {
                builder.put("hit_entity_id", caught.getEntityId())
                        .put("hit_entity_type", caught.getType().name());
            }
            appendLocation(builder, reference);
            emit(71, actor.getEntityId(), builder);
        } catch (Throwable t) {
            ErrorReporter.report("ModernProjectileAoeListener#onPlayerFish", t);
        }
    }

    /**
     * MONITOR with ignoreCancelled records only applications that stand.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAreaEffectCloudApply(AreaEffectCloudApplyEvent event) {
        try {
            AreaEffectCloud cloud = event.getEntity();
            if (cloud == null) { return; }
            if (!isInArena(cloud)) { return; }
            List<LivingEntity> affected = event.getAffectedEntities();
            // An empty victim list emits nothing.
            if (affected.isEmpty()) { return; }
            // Owner and potion are the same for every victim, so they are resolved once per cloud
            // rather than once per victim.
            UUID ownerId = cloudOwner(cloud);
            String effectKey = cloudPotion(cloud);
            Location center = cloud.getLocation();
            for (LivingEntity victim : affected) {
                if (victim == null) { continue; }
                // The cloud must be in the arena and so must each victim. Victims outside it are
                // skipped while the rest are still emitted.
                if (!isInArena(victim)) { continue; }
                PayloadBuilder builder = payload()
                        .put("cloud_id", cloud.getEntityId())
                        .put("victim_id", victim.getEntityId())
                        .put("victim_type", victim.getType().name());
                // A suppressed player victim is still recorded by entity id and type, only without
                // the UUID.
                if (victim instanceof Player && !suppressed((Player) victim)) {
                    builder.put("victim", ((Player) victim).getUniqueId());
                }
                if (ownerId != null) {
                    builder.put("owner", ownerId);
                }
                if (effectKey != null) {
                    builder.put("potion", effectKey);
                }
                appendLocation(builder, center);
                // Keyed by the cloud's id, so three victims give three emits with the same id but
                // different victim_id values.
                emit(72, cloud.getEntityId(), builder);
            }
        } catch (Throwable t) {
            ErrorReporter.report("ModernProjectileAoeListener#onAreaEffectCloudApply", t);
        }
    }

    /**
     * Maps fishing states to short labels. Null and FISHING both give "cast", while BITE and LURED
     * both give "bite". Any constant not listed falls through to its lowercased name, using the
     * root locale so the result does not depend on the server locale.
     */
    static String fishingState(PlayerFishEvent.State state) {
        if (state == null) {
            return "cast";
        }
        switch (state) {
            case FISHING:
                return "cast";
            case BITE:
            case LURED:
                return "bite";
            case REEL_IN:
                return "reel";
            case IN_GROUND:
                return "in_ground";
            case CAUGHT_FISH:
                return "caught_fish";
            case CAUGHT_ENTITY:
                return "caught_entity";
            case FAILED_ATTEMPT:
                return "failed";
            default:
                return state.name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    /**
     * A player source gives its UUID unless that player is suppressed, in which case it gives null
     * and the owner key is omitted. Other entity sources give their UUID unconditionally. Any
     * other source, such as a block, gives null.
     */
    private UUID cloudOwner(AreaEffectCloud cloud) {
        ProjectileSource source = cloud.getSource();
        if (source instanceof Player) {
            Player owner = (Player) source;
            return suppressed(owner) ? null : owner.getUniqueId();
        }
        if (source instanceof Entity) {
            return ((Entity) source).getUniqueId();
        }
        return null;
    }

    /**
     * Only custom effects are considered, and only the first one's type key is returned. A cloud
     * without custom effects yields null and no potion key.
     */
    private static String cloudPotion(AreaEffectCloud cloud) {
        if (!cloud.hasCustomEffects()) { return null; }
        java.util.List<PotionEffect> effects = cloud.getCustomEffects();
        if (effects.isEmpty()) { return null; }
        PotionEffect first = effects.get(0);
        return first.getType().getKey().toString();
    }

    /**
     * A null location adds no coordinates, rather than failing.
     */
    private void appendLocation(PayloadBuilder builder, Location location) {
        if (location == null) { return; }
        builder.put("x", location.getX()).put("y", location.getY()).put("z", location.getZ());
    }

    private PayloadBuilder payload() { return payloadBuffer.get().reset(); }

    private void emit(int eventType, int entityId, PayloadBuilder builder) {
        sink.accept(eventType, entityId, builder.buffer(), builder.length());
    }

    /**
     * Same test as the potion listener, applied to the entity's own location: null world or a
     * world-name mismatch fails before the box check.
     */
    private boolean isInArena(Entity entity) {
        Location location = entity.getLocation();
        if (location == null || location.getWorld() == null) { return false; }
        if (!arena.name().equals(location.getWorld().getName())) { return false; }
        return arena.contains(location.getX(), location.getY(), location.getZ());
    }
}
