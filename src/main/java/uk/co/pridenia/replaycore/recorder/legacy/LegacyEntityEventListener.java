/*
 * Records entity, item, portal and world-change events that happen inside one arena as compact
 * payloads handed to a ChunkSink. Each Bukkit handler drops events outside the arena or caused by
 * a suppressed player. It then builds key/value fields into a per-thread EventPayloadWriter
 * obtained from payload() and passes the result to emit() with a LegacyEventKinds code and an
 * entity id. The writer is shared by every handler on a thread and reset on each payload() call,
 * so a payload has to be emitted before the next one is started. Every handler catches any
 * Throwable and reports it through ReplayLog instead of letting it reach the event dispatcher.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.Collection;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.spigotmc.event.entity.EntityDismountEvent;
import org.spigotmc.event.entity.EntityMountEvent;

import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

final class LegacyEntityEventListener implements Listener {

    /**
     * Capacity given to each thread's EventPayloadWriter when it is first created.
     */
    private static final int PAYLOAD_BYTES = 1024;

    /**
     * Upper bound on non-null affected entities examined per potion splash; the count includes
     * entities later skipped for suppression or zero intensity.
     */
    static final int MAX_SPLASH_AFFECTED = 16;

    private final ChunkSink sink;
    private final Arena arena;

    /**
     * When true, players for which RecordingRules.isVanished returns true are handled like exempt
     * players and their events are dropped.
     */
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;

    /**
     * One writer per thread, created with PAYLOAD_BYTES on the first get() from that thread and
     * then reused for every event handled on it.
     */
    private final ThreadLocal<EventPayloadWriter> payloadBuffer =
            new ThreadLocal<EventPayloadWriter>() {
                @Override
                protected EventPayloadWriter initialValue() {
                    return new EventPayloadWriter(PAYLOAD_BYTES);
                }
            };

    /**
     * Uses the defaults: vanished players are still recorded and the exemption set starts empty.
     */
    LegacyEntityEventListener(ChunkSink sink, Arena arena) {
        this(sink, arena, false, new PlayerExemptions());
    }

    /**
     * A null sink or arena is rejected with IllegalArgumentException; a null exemption set is
     * replaced by a new empty one, so suppressed() never has to null-check it.
     */
    LegacyEntityEventListener(ChunkSink sink, Arena arena,
                              boolean excludeVanished, PlayerExemptions exemptPlayers) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exemptPlayers == null ? new PlayerExemptions() : exemptPlayers;
    }

    /**
     * Decides whether a player's events stay out of the recording. A null player is never
     * suppressed and an exempt UUID always is; otherwise a player is suppressed only when
     * excludeVanished is set and the player is vanished.
     */
    private boolean suppressed(Player player) {
        if (player == null) {
            return false;
        }
        if (exemptPlayers.contains(player.getUniqueId())) {
            return true;
        }
        return excludeVanished && RecordingRules.isVanished(player);
    }

    /**
     * MONITOR runs after other listeners have decided, and ignoreCancelled skips events that ended
     * up cancelled, so only explosions that go ahead are recorded.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplosionPrime(ExplosionPrimeEvent event) {
        try {
            Entity explosive = event.getEntity();
            if (!isInArena(explosive.getLocation())) {
                return;
            }
            EventPayloadWriter writer = payload()
                    .putString("entity_type", explosive.getType().name())
                    .putDouble("radius", event.getRadius())
                    .putBoolean("fire", event.getFire());
            appendLocation(writer, explosive.getLocation());
            emit(LegacyEventKinds.EXPLOSION_PRIME, explosive.getEntityId(), writer);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyEntityEventListener#onExplosionPrime", t);
        }
    }

    /**
     * A null exploder is recorded with entity_type "UNKNOWN" and entity id -1. block_count is the
     * size of the event's block list as this handler sees it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        try {
            Entity exploder = event.getEntity();
            Location location = event.getLocation();
            if (!isInArena(location)) {
                return;
            }
            EventPayloadWriter writer = payload()
                    .putString("entity_type", exploder == null ? "UNKNOWN" : exploder.getType().name())
                    .putDouble("yield", event.getYield())
                    .putInt("block_count", event.blockList().size());
            appendLocation(writer, location);
            emit(LegacyEventKinds.ENTITY_EXPLODE,
                    exploder == null ? -1 : exploder.getEntityId(), writer);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyEntityEventListener#onEntityExplode", t);
        }
    }

    /**
     * Emits one POTION_EFFECT record per reached entity and per effect, so a potion with two
     * effects reaching three entities produces six records.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent event) {
        try {
            if (event.getPotion() == null) {
                return;
            }
            if (!isInArena(event.getPotion().getLocation())) {
                return;
            }

            // Reading the effects is guarded on its own so that a failure here ends the handler
            // quietly instead of being logged.
            final Collection<PotionEffect> effects;
            try {
                effects = event.getPotion().getEffects();
            } catch (Throwable resolveFailure) {
                // Effects that cannot be resolved yield nothing to record.
                return;
            }
            if (effects == null || effects.isEmpty()) {
                return;
            }

            // Null entries are skipped before counting, so only non-null entities use up the
            // MAX_SPLASH_AFFECTED budget; with a cap of 16, the 17th non-null entity ends the
            // loop.
            int consideredAffected = 0;
            for (LivingEntity affected : event.getAffectedEntities()) {
                if (affected == null) {
                    continue;
                }
                // Cap the number of affected entities considered per splash.
                if (++consideredAffected > MAX_SPLASH_AFFECTED) {
                    break;
                }
                // Suppressed players have already been counted toward the cap but produce no
                // records.
                if (affected instanceof Player && suppressed((Player) affected)) {
                    continue;
                }

                // Entities the splash does not reach are omitted.
                double intensity = guardedIntensity(event, affected);
                if (intensity <= 0.0D) {
                    continue;
                }

                for (PotionEffect base : effects) {
                    if (base == null || base.getType() == null) {
                        continue;
                    }
                    // Instant effects keep their duration; others scale with intensity.
                    boolean instant = base.getType().isInstant();
                    // A non-instant effect of 200 ticks at intensity 0.75 is recorded as
                    // Math.round(150.0) = 150 ticks, while an instant effect keeps its 200.
                    int duration = instant
                            ? base.getDuration()
                            : (int) Math.round(base.getDuration() * intensity);
                    // Each effect starts a fresh payload from the shared writer, which is safe
                    // because the previous effect's payload was emitted at the end of the last
                    // iteration.
                    EventPayloadWriter writer = payload()
                            .putString("entity_type", affected.getType().name())
                            .putString("action", "ADDED")
                            .putString("cause", "POTION_SPLASH")
                            .putString("effect", PotionEffectKeys.toEffectKey(base.getType().getName()))
                            .putInt("amplifier", base.getAmplifier())
                            .putInt("duration", duration);
                    if (affected instanceof Player) {
                        writer.putUuid("player", ((Player) affected).getUniqueId());
                    }
                    emit(LegacyEventKinds.POTION_EFFECT, affected.getEntityId(), writer);
                }
            }
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyEntityEventListener#onPotionSplash", t);
        }
    }

    /**
     * Only the starting location must lie in the arena; the destination may be anywhere, and
     * appendTransition leaves out the "to" fields when it is null.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPortal(EntityPortalEvent event) {
        try {
            Entity entity = event.getEntity();
            Location from = event.getFrom();
            if (!isInArena(from)) {
                return;
            }
            EventPayloadWriter writer = payload()
                    .putString("entity_type", entity.getType().name());
            appendTransition(writer, from, event.getTo());
            emit(LegacyEventKinds.ENTITY_PORTAL, entity.getEntityId(), writer);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyEntityEventListener#onEntityPortal", t);
        }
    }

    /**
     * The arena test runs before the suppression test; either one ends the handler without a
     * record. The teleport cause is stored as its enum name.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent event) {
        try {
            Player player = event.getPlayer();
            Location from = event.getFrom();
            if (!isInArena(from)) {
                return;
            }
            if (suppressed(player)) {
                return;
            }
            EventPayloadWriter writer = payload()
                    .putUuid("player", player.getUniqueId())
                    .putString("cause", event.getCause().name());
            appendTransition(writer, from, event.getTo());
            emit(LegacyEventKinds.PLAYER_PORTAL, player.getEntityId(), writer);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyEntityEventListener#onPlayerPortal", t);
        }
    }

    /**
     * Has no ignoreCancelled flag and no region bounds check. It records when either the previous
     * world or the player's current world has the arena's world name, so both entering and leaving
     * the arena world are captured, with the player's position after the change.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        try {
            Player player = event.getPlayer();
            if (suppressed(player)) {
                return;
            }
            World from = event.getFrom();
            World to = player.getWorld();
            // A null world never matches, and a missing world name is written as an empty string
            // below.
            boolean fromArena = from != null && arena.getWorldName().equals(from.getName());
            boolean toArena = to != null && arena.getWorldName().equals(to.getName());
            if (!fromArena && !toArena) {
                return;
            }
            EventPayloadWriter writer = payload()
                    .putUuid("player", player.getUniqueId())
                    .putString("from_world", from == null ? "" : from.getName())
                    .putString("to_world", to == null ? "" : to.getName());
            appendLocation(writer, player.getLocation());
            emit(LegacyEventKinds.PLAYER_CHANGED_WORLD, player.getEntityId(), writer);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyEntityEventListener#onPlayerChangedWorld", t);
        }
    }

    /**
     * An owner who is a suppressed player drops the whole event. A tamer that is not a Player is
     * recorded with no "owner" field.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityTame(EntityTameEvent event) {
        try {
            LivingEntity entity = event.getEntity();
            if (!isInArena(entity.getLocation())) {
                return;
            }
            AnimalTamer owner = event.getOwner();
            if (owner instanceof Player && suppressed((Player) owner)) {
                return;
            }
            EventPayloadWriter writer = payload()
                    .putString("entity_type", entity.getType().name());
            if (owner instanceof Player) {
                writer.putUuid("owner", ((Player) owner).getUniqueId());
            }
            emit(LegacyEventKinds.ENTITY_TAME, entity.getEntityId(), writer);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyEntityEventListener#onEntityTame", t);
        }
    }

    /**
     * Only the rider's location is tested against the arena; the mount's id and type are recorded
     * regardless of where the mount is.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityMount(EntityMountEvent event) {
        try {
            Entity entity = event.getEntity();
            Entity mount = event.getMount();
            if (!isInArena(entity.getLocation())) {
                return;
            }
            if (entity instanceof Player && suppressed((Player) entity)) {
                return;
            }
            EventPayloadWriter writer = payload()
                    .putString("entity_type", entity.getType().name())
                    .putInt("mount_id", mount.getEntityId())
                    .putString("mount_type", mount.getType().name());
            appendPlayerIdentity(writer, entity);
            emit(LegacyEventKinds.ENTITY_MOUNT, entity.getEntityId(), writer);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyEntityEventListener#onEntityMount", t);
        }
    }

    /**
     * Mirrors onEntityMount, reading the entity being left from getDismounted().
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDismount(EntityDismountEvent event) {
        try {
            Entity entity = event.getEntity();
            Entity dismounted = event.getDismounted();
            if (!isInArena(entity.getLocation())) {
                return;
            }
            if (entity instanceof Player && suppressed((Player) entity)) {
                return;
            }
            EventPayloadWriter writer = payload()
                    .putString("entity_type", entity.getType().name())
                    .putInt("mount_id", dismounted.getEntityId())
                    .putString("mount_type", dismounted.getType().name());
            appendPlayerIdentity(writer, entity);
            emit(LegacyEventKinds.ENTITY_DISMOUNT, entity.getEntityId(), writer);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyEntityEventListener#onEntityDismount", t);
        }
    }

    /**
     * A suppressed player as target does not stop the record: target_id and target_type are still
     * written and only the UUID is left out. A null target yields just entity_type and reason.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityTarget(EntityTargetEvent event) {
        try {
            Entity entity = event.getEntity();
            if (!isInArena(entity.getLocation())) {
                return;
            }
            Entity target = event.getTarget();
            EventPayloadWriter writer = payload()
                    .putString("entity_type", entity.getType().name())
                    .putString("reason", event.getReason().name());
            if (target != null) {
                writer.putInt("target_id", target.getEntityId())
                        .putString("target_type", target.getType().name());
                if (target instanceof Player && !suppressed((Player) target)) {
                    writer.putUuid("target", ((Player) target).getUniqueId());
                }
            }
            emit(LegacyEventKinds.ENTITY_TARGET, entity.getEntityId(), writer);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyEntityEventListener#onEntityTarget", t);
        }
    }

    /**
     * The arena test uses the dropped item's location, not the player's.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        try {
            Player player = event.getPlayer();
            Item drop = event.getItemDrop();
            Location dropLocation = drop.getLocation();
            if (!isInArena(dropLocation)) {
                return;
            }
            if (suppressed(player)) {
                return;
            }
            EventPayloadWriter writer = payload().putUuid("player", player.getUniqueId());
            appendItem(writer, drop.getItemStack());
            appendLocation(writer, dropLocation);
            emit(LegacyEventKinds.ITEM_DROP, player.getEntityId(), writer);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyEntityEventListener#onPlayerDropItem", t);
        }
    }

    /**
     * Since the entity is always a Player, appendPlayerIdentity always adds the "player" UUID
     * here, next to the entity type, item and item location.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerPickupItem(PlayerPickupItemEvent event) {
        try {
            Player player = event.getPlayer();
            Item item = event.getItem();
            Location location = item.getLocation();
            if (!isInArena(location)) {
                return;
            }
            if (suppressed(player)) {
                return;
            }
            EventPayloadWriter writer = payload()
                    .putString("entity_type", player.getType().name());
            appendPlayerIdentity(writer, player);
            appendItem(writer, item.getItemStack());
            appendLocation(writer, location);
            emit(LegacyEventKinds.ITEM_PICKUP, player.getEntityId(), writer);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyEntityEventListener#onPlayerPickupItem", t);
        }
    }

    /**
     * Materials become namespaced keys by lower-casing the enum name, so STONE becomes
     * "minecraft:stone". "from" reads the block's type as it stands when this handler runs.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        try {
            Entity entity = event.getEntity();
            Block block = event.getBlock();
            if (!isInArena(block.getLocation())) {
                return;
            }
            if (entity instanceof Player && suppressed((Player) entity)) {
                return;
            }
            EventPayloadWriter writer = payload()
                    .putString("entity_type", entity.getType().name())
                    .putInt("x", block.getX())
                    .putInt("y", block.getY())
                    .putInt("z", block.getZ())
                    .putString("to", "minecraft:" + event.getTo().name().toLowerCase(Locale.ROOT))
                    .putString("from", "minecraft:" + block.getType().name().toLowerCase(Locale.ROOT));
            appendPlayerIdentity(writer, entity);
            emit(LegacyEventKinds.ENTITY_CHANGE_BLOCK, entity.getEntityId(), writer);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacyEntityEventListener#onEntityChangeBlock", t);
        }
    }

    /**
     * Writes "player" only for Player entities; any other entity adds no field.
     */
    private void appendPlayerIdentity(EventPayloadWriter writer, Entity entity) {
        if (entity instanceof Player) {
            writer.putUuid("player", ((Player) entity).getUniqueId());
        }
    }

    /**
     * A null stack leaves the writer unchanged; otherwise DIAMOND_SWORD becomes
     * "minecraft:diamond_sword" along with the stack amount.
     */
    private void appendItem(EventPayloadWriter writer, ItemStack stack) {
        if (stack == null) {
            return;
        }
        writer.putString("item", "minecraft:" + stack.getType().name().toLowerCase(Locale.ROOT))
                .putInt("amount", stack.getAmount());
    }

    /**
     * Each endpoint is written only when non-null, as from_world/fx/fy/fz and to_world/tx/ty/tz. A
     * location with no world writes an empty world name.
     */
    private void appendTransition(EventPayloadWriter writer, Location from, Location to) {
        if (from != null) {
            writer.putString("from_world", from.getWorld() == null ? "" : from.getWorld().getName())
                    .putDouble("fx", from.getX())
                    .putDouble("fy", from.getY())
                    .putDouble("fz", from.getZ());
        }
        if (to != null) {
            writer.putString("to_world", to.getWorld() == null ? "" : to.getWorld().getName())
                    .putDouble("tx", to.getX())
                    .putDouble("ty", to.getY())
                    .putDouble("tz", to.getZ());
        }
    }

    /**
     * onPotionSplash skips the entity when this returns zero or less; the fallback value of 1.0
     * leaves non-instant durations unscaled.
     */
    private static double guardedIntensity(PotionSplashEvent event, LivingEntity victim) {
        try {
            // Falls back to full intensity when the backend cannot resolve it.
            return event.getIntensity(victim);
        } catch (Throwable unknown) {
            return 1.0D;
        }
    }

    /**
     * A null location writes nothing, so such payloads carry no px/py/pz fields.
     */
    private void appendLocation(EventPayloadWriter writer, Location location) {
        if (location == null) {
            return;
        }
        writer.putDouble("px", location.getX())
                .putDouble("py", location.getY())
                .putDouble("pz", location.getZ());
    }

    /**
     * Resets and returns the calling thread's writer; whatever it held before is discarded, so the
     * previous payload must already have been emitted.
     */
    private EventPayloadWriter payload() {
        return payloadBuffer.get().reset();
    }

    /**
     * Hands the sink the kind code, the entity id and the writer's buffer with its current length;
     * the writer itself stays with this thread and is reset by the next payload() call.
     */
    private void emit(int kind, int entityId, EventPayloadWriter writer) {
        sink.accept(kind, entityId, writer.getBuffer(), writer.getLength());
    }

    /**
     * A location counts as inside only when its world name equals the arena's and containsPoint
     * accepts its exact coordinates; a null location or world is outside.
     */
    private boolean isInArena(Location location) {
        if (location == null || location.getWorld() == null) {
            return false;
        }
        return arena.getWorldName().equals(location.getWorld().getName())
                && arena.containsPoint(location.getX(), location.getY(), location.getZ());
    }
}
