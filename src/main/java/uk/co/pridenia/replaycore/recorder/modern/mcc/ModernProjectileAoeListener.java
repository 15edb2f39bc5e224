/*
 * Records fishing actions and area-effect-cloud applications that happen inside an arena.
 * onPlayerFish emits one kind-71 record per fish event, keyed by the player's entity id.
 * onAreaEffectCloudApply emits one kind-72 record for each affected in-arena victim, keyed by the
 * cloud's entity id. Both handlers build payloads in a per-thread buffer and share the same
 * suppression and arena checks. Both catch any throwable and report it, so a failure never escapes
 * to the event bus.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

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

import uk.co.pridenia.replaycore.internal.modern.mcc.ae;
import uk.co.pridenia.replaycore.internal.modern.mcc.by;
import uk.co.pridenia.replaycore.internal.modern.mcc.c;

/** Arena-scoped fishing and area-effect-cloud capture. */
public final class ModernProjectileAoeListener implements Listener {
    private static final int PAYLOAD_BYTES = 1024;

    private final ah sink;
    private final c arena;
    private final boolean excludeVanished;
    private final by exemptPlayers;
    /**
     * Each thread lazily gets its own 1024-byte buffer; payload() always fetches the calling
     * thread's instance.
     */
    private final ThreadLocal<ae> payloadBuffer =
            ThreadLocal.withInitial(() -> new ae(PAYLOAD_BYTES));

    public ModernProjectileAoeListener(ah sink, c arena) {
        this(sink, arena, false, new by());
    }

    public ModernProjectileAoeListener(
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
        // A null exemption argument is replaced, so suppressed() never meets a null set.
        this.exemptPlayers = exemptPlayers == null ? new by() : exemptPlayers;
    }

    /**
     * A null player is never suppressed. An exempt UUID always suppresses, and vanish matters only
     * when excludeVanished is true.
     */
    private boolean suppressed(Player player) {
        if (player == null) return false;
        if (exemptPlayers.a(player.getUniqueId())) return true;
        return excludeVanished && bx.a(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerFish(PlayerFishEvent event) {
        try {
            Player player = event.getPlayer();
            if (player == null) return;
            // A suppressed fisher drops the whole event, unlike cloud victims, who are still
            // recorded without their UUID.
            if (suppressed(player)) return;
            FishHook hook = event.getHook();
            // The recorded position is the bobber's when a hook exists, otherwise the player's
            // own.
            Location pos = hook != null ? hook.getLocation() : player.getLocation();
            // Either position inside the arena is enough. A player standing outside who casts a
            // bobber into the arena is still recorded because the hook check passes.
            boolean inArena = (hook != null && isInArena(hook)) || isInArena(player);
            if (!inArena) return;

            ae payload = payload()
                    .a("player", player.getUniqueId())
                    .a("bobber_id", hook != null ? hook.getEntityId() : -1)
                    .a("state", fishingState(event.getState()));
            // Hit entity fields are added only when the event reports a caught entity.
            Entity caught = event.getCaught();
            if (caught != null) {
                payload.a("hit_entity_id", caught.getEntityId())
                        .a("hit_entity_type", caught.getType().name());
            }
            appendLocation(payload, pos);
            emit(71, player.getEntityId(), payload);
        } catch (Throwable t) {
            ac.a("ModernProjectileAoeListener#onPlayerFish", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAreaEffectCloudApply(AreaEffectCloudApplyEvent event) {
        try {
            AreaEffectCloud cloud = event.getEntity();
            if (cloud == null) return;
            if (!isInArena(cloud)) return;
            List<LivingEntity> affected = event.getAffectedEntities();
            // An empty affected list produces no records at all.
            if (affected.isEmpty()) return;
            // Owner, potion and location depend only on the cloud, so they are computed once
            // before looping over victims.
            UUID owner = cloudOwner(cloud);
            String potionType = cloudPotion(cloud);
            Location cloudLocation = cloud.getLocation();
            for (LivingEntity victim : affected) {
                if (victim == null) continue;
                // A cloud inside the arena can still touch victims outside it near the boundary;
                // those victims are skipped individually.
                if (!isInArena(victim)) continue;
                // Each victim starts its own payload() chain and is emitted before the loop moves
                // on. A cloud hitting three in-arena victims yields three kind-72 records.
                ae payload = payload()
                        .a("cloud_id", cloud.getEntityId())
                        .a("victim_id", victim.getEntityId())
                        .a("victim_type", victim.getType().name());
                // A suppressed player victim still produces a record; only the victim UUID is left
                // out.
                if (victim instanceof Player victimPlayer && !suppressed(victimPlayer)) {
                    payload.a("victim", victimPlayer.getUniqueId());
                }
                if (owner != null) {
                    payload.a("owner", owner);
                }
                if (potionType != null) {
                    payload.a("potion", potionType);
                }
                appendLocation(payload, cloudLocation);
                emit(72, cloud.getEntityId(), payload);
            }
        } catch (Throwable t) {
            ac.a("ModernProjectileAoeListener#onAreaEffectCloudApply", t);
        }
    }


    /**
     * Maps a fishing state to a short lowercase label, and a null state becomes "cast". BITE and
     * LURED both map to "bite". Any constant not listed falls through to its own name in
     * lowercase, using Locale.ROOT so the result does not vary with the server's locale.
     */
    static String fishingState(PlayerFishEvent.State state) {
        if (state == null) return "cast";
        return switch (state) {
            case FISHING -> "cast";
            case BITE, LURED -> "bite";
            case REEL_IN -> "reel";
            case IN_GROUND -> "in_ground";
            case CAUGHT_FISH -> "caught_fish";
            case CAUGHT_ENTITY -> "caught_entity";
            case FAILED_ATTEMPT -> "failed";
            default -> state.name().toLowerCase(Locale.ROOT);
        };
    }

    /**
     * A suppressed player owner yields null, so the owner field is omitted. A non-player entity
     * source yields its UUID, and any other source, including none, yields null.
     */
    private UUID cloudOwner(AreaEffectCloud cloud) {
        ProjectileSource source = cloud.getSource();
        if (source instanceof Player player) {
            return suppressed(player) ? null : player.getUniqueId();
        }
        if (source instanceof Entity entity) {
            return entity.getUniqueId();
        }
        return null;
    }

    /**
     * Only custom effects are considered, and only the first in list order. A cloud with two
     * custom effects reports just the first, and a cloud with no custom effects reports no potion.
     */
    private static String cloudPotion(AreaEffectCloud cloud) {
        if (!cloud.hasCustomEffects()) return null;
        List<PotionEffect> effects = cloud.getCustomEffects();
        if (effects.isEmpty()) return null;
        return effects.get(0).getType().getKey().toString();
    }

    /**
     * A null location adds nothing, so the record then carries no coordinates.
     */
    private void appendLocation(ae payload, Location location) {
        if (location == null) return;
        payload.a("x", location.getX())
                .a("y", location.getY())
                .a("z", location.getZ());
    }

    private ae payload() {
        return payloadBuffer.get().a();
    }

    private void emit(int kind, int entityId, ae payload) {
        sink.a(kind, entityId, payload.b(), payload.c());
    }

    /**
     * The entity must be non-null. A null location or world, or a world whose name differs from
     * the arena's, fails before the coordinate test.
     */
    private boolean isInArena(Entity entity) {
        Location loc = entity.getLocation();
        return loc != null
                && loc.getWorld() != null
                && arena.a().equals(loc.getWorld().getName())
                && arena.a(loc.getX(), loc.getY(), loc.getZ());
    }

}
