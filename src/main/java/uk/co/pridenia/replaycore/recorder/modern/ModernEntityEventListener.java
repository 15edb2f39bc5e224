/*
 * Records entity and player activity inside one arena as binary frames passed to a RecordSink.
 * Every handler runs at MONITOR priority and follows the same steps: it checks a location against
 * the arena, drops suppressed players, writes named fields into this thread's reusable writer, and
 * emits a frame. Each frame carries a ModernEventKinds code and an entity id. Each handler body
 * catches every Throwable and logs it to CaptureErrorLog, so no exception reaches Bukkit's event
 * dispatch. Most handlers also set ignoreCancelled, so events another plugin cancelled are never
 * recorded.
 */
package uk.co.pridenia.replaycore.recorder.modern;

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
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.EntityTargetEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.inventory.ItemStack;
import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

public final class ModernEntityEventListener implements Listener {

    /**
     * Capacity given to each thread's LegacyEventWriter when it is first created; one writer is
     * then reused for every event on that thread.
     */
    private static final int PAYLOAD_BYTES = 1024;

    private final RecordSink sink;
    private final Arena arena;
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;
    /**
     * Each thread gets its own writer, so handlers running on different threads never write into
     * the same buffer. Within one thread, a payload must be emitted before the next payload()
     * call, because that call resets and reuses the same writer.
     */
    private final ThreadLocal<LegacyEventWriter> payloadBuffer =
            ThreadLocal.withInitial(() -> new LegacyEventWriter(PAYLOAD_BYTES));

    /**
     * Vanished players are recorded here and exemptions start from a new PlayerExemptions
     * instance.
     */
    public ModernEntityEventListener(RecordSink sink, Arena arena) {
        this(sink, arena, false, new PlayerExemptions());
    }

    public ModernEntityEventListener(RecordSink sink, Arena arena,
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
        // A null exemption set is replaced, so suppressed() can call isExempt without a null
        // check.
        this.exemptPlayers = exemptPlayers == null ? new PlayerExemptions() : exemptPlayers;
    }

    /**
     * Returns true if {@code player} should be excluded from the recording, i.e. when
     * the player is registered in the {@link PlayerExemptions} set, or is vanished while
     * vanished players are excluded. A null player is never suppressed.
     */
    private boolean suppressed(Player player) {
        if (player == null) {
            return false;
        }
        if (exemptPlayers.isExempt(player.getUniqueId())) {
            return true;
        }
        return excludeVanished && RecordingFilters.isVanished(player);
    }

    // --- entity events ------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        try {
            Entity entity = event.getEntity();
            Block block = event.getBlock();
            // The changed block's position, not the entity's position, decides whether the change
            // is inside the arena.
            if (!isInArena(block.getLocation())) return;

            // Only players can be suppressed; block changes by other entities are always recorded.
            if (entity instanceof Player && suppressed((Player) entity)) return;

            LegacyEventWriter writer = payload()
                    .putString("entity_type", entity.getType().name())
                    .putInt("x", block.getX())
                    .putInt("y", block.getY())
                    .putInt("z", block.getZ())
                    .putString("to", event.getTo().getKey().toString())
                    .putString("from", block.getType().getKey().toString());
            // Adds the player UUID only when the entity is a player; mobs such as endermen are
            // recorded with their type alone.
            appendPlayerIdentity(writer, entity);
            emit(ModernEventKinds.ENTITY_CHANGE_BLOCK, entity.getEntityId(), writer);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernEntityEventListener#onEntityChangeBlock", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPortal(EntityPortalEvent event) {
        try {
            Entity entity = event.getEntity();
            Location from = event.getFrom();
            // Only the source location is tested, so an entity leaving the arena through a portal
            // is recorded. An entity arriving from outside is not.
            if (!isInArena(from)) return;
            LegacyEventWriter writer = payload().putString("entity_type", entity.getType().name());
            appendTransition(writer, from, event.getTo());
            emit(ModernEventKinds.ENTITY_PORTAL, entity.getEntityId(), writer);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernEntityEventListener#onEntityPortal", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent event) {
        try {
            Player player = event.getPlayer();
            Location from = event.getFrom();
            // The arena test runs before the suppression test, so players outside the arena never
            // reach the exemption lookup.
            if (!isInArena(from)) return;
            if (suppressed(player)) return;
            LegacyEventWriter writer = payload()
                    .putUuid("player", player.getUniqueId())
                    .putString("cause", event.getCause().name());
            appendTransition(writer, from, event.getTo());
            emit(ModernEventKinds.PLAYER_PORTAL, player.getEntityId(), writer);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernEntityEventListener#onPlayerPortal", t);
        }
    }

    /**
     * PlayerChangedWorldEvent is not cancellable in Bukkit, so this handler has no ignoreCancelled
     * flag.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        try {
            Player player = event.getPlayer();
            if (suppressed(player)) return;
            // Emit only if either the source or the destination world is the arena's world.
            World from = event.getFrom();
            // The event fires after the move, so the player's current world is the destination.
            World to = player.getWorld();
            // Example: with arena world "arena", moving from "lobby" to "arena" matches on the
            // destination and is recorded. Moving from "lobby" to "nether" matches neither side
            // and returns.
            boolean touchesArena = (from != null && arena.worldName().equals(from.getName()))
                    || (to != null && arena.worldName().equals(to.getName()));
            if (!touchesArena) return;
            LegacyEventWriter writer = payload()
                    .putUuid("player", player.getUniqueId())
                    .putString("from_world", from == null ? "" : from.getName())
                    .putString("to_world", to == null ? "" : to.getName());
            // The position recorded is where the player stands in the new world.
            appendLocation(writer, player.getLocation());
            emit(ModernEventKinds.PLAYER_CHANGED_WORLD, player.getEntityId(), writer);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernEntityEventListener#onPlayerChangedWorld", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplosionPrime(ExplosionPrimeEvent event) {
        try {
            Entity entity = event.getEntity();
            // The priming entity's own location decides inclusion, and the same location is
            // written as px/py/pz.
            if (!isInArena(entity.getLocation())) return;
            LegacyEventWriter writer = payload()
                    .putString("entity_type", entity.getType().name())
                    .putDouble("radius", event.getRadius())
                    .putBoolean("fire", event.getFire());
            appendLocation(writer, entity.getLocation());
            emit(ModernEventKinds.EXPLOSION_PRIME, entity.getEntityId(), writer);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernEntityEventListener#onExplosionPrime", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        try {
            // Entity may be null; the location decides whether this lands inside the arena.
            Entity entity = event.getEntity();
            Location loc = event.getLocation();
            if (!isInArena(loc)) return;
            LegacyEventWriter writer = payload()
                    .putString("entity_type", entity == null ? "UNKNOWN" : entity.getType().name())
                    .putDouble("yield", event.getYield())
                    .putInt("block_count", event.blockList().size());
            appendLocation(writer, loc);
            // With no source entity, the frame uses -1 as its id and the payload type "UNKNOWN".
            emit(ModernEventKinds.ENTITY_EXPLODE, entity == null ? -1 : entity.getEntityId(), writer);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernEntityEventListener#onEntityExplode", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityTarget(EntityTargetEvent event) {
        try {
            Entity entity = event.getEntity();
            // Only the targeting entity's position is checked. A target outside the arena is still
            // recorded.
            if (!isInArena(entity.getLocation())) return;
            Entity target = event.getTarget();
            LegacyEventWriter writer = payload()
                    .putString("entity_type", entity.getType().name())
                    .putString("reason", event.getReason().name());
            if (target != null) {
                // target_id and target_type are written for every non-null target, including
                // exempted or vanished players.
                writer.putInt("target_id", target.getEntityId())
                      .putString("target_type", target.getType().name());
                // The player UUID is only recorded when the targeted player is not
                // exempted/vanished; the event itself is still recorded.
                if (target instanceof Player && !suppressed((Player) target)) {
                    writer.putUuid("target", ((Player) target).getUniqueId());
                }
            }
            emit(ModernEventKinds.ENTITY_TARGET, entity.getEntityId(), writer);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernEntityEventListener#onEntityTarget", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityTame(EntityTameEvent event) {
        try {
            LivingEntity entity = event.getEntity();
            if (!isInArena(entity.getLocation())) return;
            AnimalTamer owner = event.getOwner();
            // Drop the event entirely when the taming player is exempted/vanished.
            if (owner instanceof Player && suppressed((Player) owner)) return;
            LegacyEventWriter writer = payload().putString("entity_type", entity.getType().name());
            // Non-player owners get no owner field at all.
            if (owner instanceof Player) {
                writer.putUuid("owner", ((Player) owner).getUniqueId());
            }
            emit(ModernEventKinds.ENTITY_TAME, entity.getEntityId(), writer);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernEntityEventListener#onEntityTame", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        try {
            LivingEntity entity = event.getEntity();
            Item item = event.getItem();
            // The picked-up item's location decides inclusion, and that location is also what gets
            // written.
            if (!isInArena(item.getLocation())) return;
            if (entity instanceof Player && suppressed((Player) entity)) return;
            LegacyEventWriter writer = payload().putString("entity_type", entity.getType().name());
            appendPlayerIdentity(writer, entity);
            appendItem(writer, item.getItemStack());
            appendLocation(writer, item.getLocation());
            emit(ModernEventKinds.ITEM_PICKUP, entity.getEntityId(), writer);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernEntityEventListener#onEntityPickupItem", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        try {
            Player player = event.getPlayer();
            Item drop = event.getItemDrop();
            // Inclusion is decided by where the player stands, but the recorded position is the
            // dropped item's spawn location.
            if (!isInArena(player.getLocation())) return;
            if (suppressed(player)) return;
            LegacyEventWriter writer = payload().putUuid("player", player.getUniqueId());
            appendItem(writer, drop.getItemStack());
            appendLocation(writer, drop.getLocation());
            emit(ModernEventKinds.ITEM_DROP, player.getEntityId(), writer);
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernEntityEventListener#onPlayerDropItem", t);
        }
    }

    // --- helpers ------------------------------------------------------------

    private void appendTransition(LegacyEventWriter writer, Location from, Location to) {
        // Writes source fields with an f prefix and destination fields with a t prefix. A null
        // side is left out entirely, and a location without a world gets an empty world name.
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

    private void appendLocation(LegacyEventWriter writer, Location loc) {
        // A null location adds no px/py/pz fields rather than failing.
        if (loc == null) return;
        writer.putDouble("px", loc.getX())
                .putDouble("py", loc.getY())
                .putDouble("pz", loc.getZ());
    }

    private void appendItem(LegacyEventWriter writer, ItemStack stack) {
        if (stack == null) return;
        // The item is recorded as its namespaced material key, for example "minecraft:stone", with
        // its stack amount.
        writer.putString("item", stack.getType().getKey().toString())
                .putInt("amount", stack.getAmount());
    }

    private void appendPlayerIdentity(LegacyEventWriter writer, Entity entity) {
        if (entity instanceof Player) {
            writer.putUuid("player", ((Player) entity).getUniqueId());
        }
    }

    /**
     * Returns this thread's shared writer after calling reset() on it. Every handler therefore
     * starts writing fields from a fresh state.
     */
    private LegacyEventWriter payload() {
        return payloadBuffer.get().reset();
    }

    private void emit(int kind, int entityId, LegacyEventWriter writer) {
        // Passes the writer's backing buffer together with its current position, which marks the
        // end of the bytes written for this event.
        sink.writeFrame(kind, entityId, writer.getBuffer(), writer.getPosition());
    }

    /**
     * Returns false for a null location or a location without a world, so such events are never
     * recorded. Otherwise the world name must equal the arena's, and only then are the coordinates
     * tested against the arena bounds.
     */
    private boolean isInArena(Location loc) {
        if (loc == null || loc.getWorld() == null) return false;
        if (!arena.worldName().equals(loc.getWorld().getName())) return false;
        return arena.contains(loc.getX(), loc.getY(), loc.getZ());
    }
}
