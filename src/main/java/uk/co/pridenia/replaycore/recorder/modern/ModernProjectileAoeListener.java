/*
 * Records two kinds of in-arena activity as binary frames on the sink: fishing-rod actions and
 * lingering-cloud potion applications. Each handler filters by suppressed players and arena
 * bounds, fills a reset per-thread LegacyEventWriter with keyed fields, appends x/y/z when a
 * location is known, and passes the bytes to the sink through emit. Fishing gives one frame per
 * event under id 71, keyed to the player's entity id, and clouds give one frame per affected
 * in-arena target under id 72, keyed to the cloud's entity id. Any Throwable is caught and logged,
 * so a failure never leaves the handler.
 */
package uk.co.pridenia.replaycore.recorder.modern;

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
import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Records fishing rods ({@code PlayerFishEvent}) and lingering-potion cloud
 * effects ({@code AreaEffectCloudApplyEvent}).
 */
public final class ModernProjectileAoeListener implements Listener {

    /**
     * Capacity handed to each thread's LegacyEventWriter when it is first created.
     */
    private static final int PAYLOAD_BYTES = 1024;

    private final RecordSink sink;
    private final Arena arena;
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;
    /**
     * Each thread reuses one writer that payload() resets before every frame, so building a frame
     * allocates no new writer.
     */
    private final ThreadLocal<LegacyEventWriter> payloadBuffer =
            ThreadLocal.withInitial(() -> new LegacyEventWriter(PAYLOAD_BYTES));

    /**
     * Defaults to recording vanished players and to an empty exemption set.
     */
    public ModernProjectileAoeListener(RecordSink sink, Arena arena) {
        this(sink, arena, false, new PlayerExemptions());
    }

    public ModernProjectileAoeListener(RecordSink sink, Arena arena, boolean excludeVanished,
                                       PlayerExemptions exemptPlayers) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        // A null exemption set is replaced by an empty one, so suppressed() can call it without a
        // null check.
        this.exemptPlayers = exemptPlayers != null ? exemptPlayers : new PlayerExemptions();
    }

    /**
     * Null counts as not suppressed. Otherwise a player is hidden if their UUID is exempt, or if
     * they are vanished while excludeVanished is on.
     */
    private boolean suppressed(Player player) {
        if (player == null) {
            return false;
        }
        return exemptPlayers.isExempt(player.getUniqueId())
                || (excludeVanished && RecordingFilters.isVanished(player));
    }

    /**
     * MONITOR with ignoreCancelled means cancelled fish events are skipped and other handlers at
     * lower priorities have already run.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerFish(PlayerFishEvent event) {
        try {
            Player player = event.getPlayer();
            if (player == null) {
                return;
            }
            if (suppressed(player)) {
                return;
            }
            FishHook hook = event.getHook();
            // The frame is placed at the bobber when there is one and otherwise at the player.
            Location where = hook != null ? hook.getLocation() : player.getLocation();
            // Either the bobber or the player being inside the arena is enough to record the
            // event.
            boolean inArena = (hook != null && isInArena(hook)) || isInArena(player);
            if (!inArena) {
                return;
            }
            // With no hook, bobber_id is written as -1 rather than left out.
            LegacyEventWriter payload = payload()
                    .putUuid("player", player.getUniqueId())
                    .putInt("bobber_id", hook != null ? hook.getEntityId() : -1)
                    .putString("state", fishingState(event.getState()));
            // Hit fields are added only when something was caught or hooked, and it is not a
            // suppressed player.
            Entity caught = event.getCaught();
            // A caught player who is suppressed leaves out both hit fields, not only their
            // identity.
            if (caught != null && !(caught instanceof Player && suppressed((Player) caught))) {
                payload.putInt("hit_entity_id", caught.getEntityId())
                        .putString("hit_entity_type", caught.getType().name());
            }
            appendLocation(payload, where);
            emit(71, player.getEntityId(), payload);
        } catch (Throwable throwable) {
            CaptureErrorLog.logError("ModernProjectileAoeListener#onPlayerFish", throwable);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAreaEffectCloudApply(AreaEffectCloudApplyEvent event) {
        try {
            AreaEffectCloud cloud = event.getEntity();
            if (cloud == null || !isInArena(cloud)) {
                return;
            }
            List<LivingEntity> affected = event.getAffectedEntities();
            if (affected.isEmpty()) {
                return;
            }
            UUID owner = cloudOwner(cloud);
            String potionKey = cloudPotion(cloud);
            Location where = cloud.getLocation();
            // The same thread-local writer is reset for each target, so each frame is emitted
            // before the next one is built.
            for (LivingEntity target : affected) {
                if (target == null || !isInArena(target)) {
                    continue;
                }
                LegacyEventWriter payload = payload()
                        .putInt("cloud_id", cloud.getEntityId())
                        .putInt("victim_id", target.getEntityId())
                        .putString("victim_type", target.getType().name());
                // A suppressed player is still recorded by entity id and type, but without the
                // victim UUID.
                if (target instanceof Player && !suppressed((Player) target)) {
                    payload.putUuid("victim", ((Player) target).getUniqueId());
                }
                if (owner != null) {
                    payload.putUuid("owner", owner);
                }
                if (potionKey != null) {
                    payload.putString("potion", potionKey);
                }
                appendLocation(payload, where);
                emit(72, cloud.getEntityId(), payload);
            }
        } catch (Throwable throwable) {
            CaptureErrorLog.logError("ModernProjectileAoeListener#onAreaEffectCloudApply", throwable);
        }
    }

    /**
     * Null is treated like FISHING. BITE and LURED both map to "bite", and any other state falls
     * back to its lower-cased name, using Locale.ROOT so the result does not depend on the
     * server's locale.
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
                return state.name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * A suppressed player source gives null, so the owner field is left out. Any other entity
     * gives its UUID, and a source that is not an entity gives null.
     */
    private UUID cloudOwner(AreaEffectCloud cloud) {
        ProjectileSource source = cloud.getSource();
        if (source instanceof Player) {
            return suppressed((Player) source) ? null : ((Player) source).getUniqueId();
        }
        if (source instanceof Entity) {
            return ((Entity) source).getUniqueId();
        }
        return null;
    }

    /**
     * Only the first custom effect's type key is returned. A cloud without custom effects gives
     * null, and no potion field is written.
     */
    private static String cloudPotion(AreaEffectCloud cloud) {
        if (!cloud.hasCustomEffects()) {
            return null;
        }
        List<PotionEffect> effects = cloud.getCustomEffects();
        if (effects.isEmpty()) {
            return null;
        }
        return effects.get(0).getType().getKey().toString();
    }

    private void appendLocation(LegacyEventWriter payload, Location where) {
        if (where == null) {
            return;
        }
        payload.putDouble("x", where.getX())
                .putDouble("y", where.getY())
                .putDouble("z", where.getZ());
    }

    private LegacyEventWriter payload() {
        return payloadBuffer.get().reset();
    }

    /**
     * Passes the writer's backing buffer together with its current position, which marks how many
     * bytes this frame wrote.
     */
    private void emit(int eventId, int entityId, LegacyEventWriter payload) {
        sink.writeFrame(eventId, entityId, payload.getBuffer(), payload.getPosition());
    }

    /**
     * An entity is inside only when its world name matches the arena's and its coordinates pass
     * arena.contains. A missing location or world counts as outside.
     */
    private boolean isInArena(Entity entity) {
        Location location = entity.getLocation();
        if (location == null || location.getWorld() == null) {
            return false;
        }
        return arena.worldName().equals(location.getWorld().getName())
                && arena.contains(location.getX(), location.getY(), location.getZ());
    }
}
