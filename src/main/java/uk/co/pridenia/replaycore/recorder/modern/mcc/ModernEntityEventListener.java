/*
 * Records entity and player events that happen inside one arena and writes each one to an
 * EventSink as a kind code, a subject entity id and a key-value payload. Every handler does the
 * same steps in order. It checks a location with isInArena and, where a player is involved, skips
 * the event if suppressed() says so. It then fills the current thread's reused PayloadBuilder,
 * adds shared fields through the append helpers, and calls emit. Handlers run at MONITOR priority,
 * and all except onPlayerChangedWorld ignore cancelled events. Each handler catches every
 * Throwable and hands it to ErrorLogger, so no failure reaches the event dispatcher.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcc;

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
import uk.co.pridenia.replaycore.internal.modern.mcc.ArenaRegion;
import uk.co.pridenia.replaycore.internal.modern.mcc.PayloadBuilder;
import uk.co.pridenia.replaycore.internal.modern.mcc.PlayerSet;

/**
 * Bukkit listener that records entity and player-environment events inside the arena.
 */
public final class ModernEntityEventListener implements Listener {

    /**
     * Initial size given to PayloadBuilder when a thread first asks for its builder.
     */
    private static final int PAYLOAD_BYTES = 1024;

    private final EventSink sink;
    private final ArenaRegion arena;
    private final boolean excludeVanished;
    private final PlayerSet exemptPlayers;
    /**
     * Holds one builder per thread, created the first time that thread needs it. payload() resets
     * and hands back that same builder every time, so a handler must emit before anything on the
     * same thread starts a new payload.
     */
    private final ThreadLocal<PayloadBuilder> payloadBuffer =
            ThreadLocal.withInitial(() -> new PayloadBuilder(PAYLOAD_BYTES));

    /**
     * Turns off vanish exclusion and uses an empty exempt set, so only the arena check filters
     * events.
     */
    public ModernEntityEventListener(EventSink sink, ArenaRegion arena) {
        this(sink, arena, false, new PlayerSet());
    }

    /**
     * A null sink or arena fails at once with IllegalArgumentException. A null exempt set becomes
     * an empty one, so suppressed() can call contains without checking for null.
     */
    public ModernEntityEventListener(EventSink sink, ArenaRegion arena,
                               boolean excludeVanished, PlayerSet exempt) {
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exempt == null ? new PlayerSet() : exempt;
    }

    /**
     * A null player is never suppressed. An exempt player is always suppressed, whatever the
     * vanish setting. A non-exempt player is suppressed only when excludeVanished is true and
     * VanishChecker reports them as vanished.
     */
    private boolean suppressed(Player player) {
        if (player == null) {
            return false;
        }
        if (exemptPlayers.contains(player.getUniqueId())) {
            return true;
        }
        return excludeVanished && VanishChecker.isVanished(player);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        try {
            Entity entity = event.getEntity();
            Block block = event.getBlock();
            // The arena test uses the block's location, not the entity's, so an entity standing
            // outside the arena that changes a block inside it is still recorded.
            if (!isInArena(block.getLocation())) {
                return;
            }
            if (entity instanceof Player player && suppressed(player)) {
                return;
            }

            // "from" is the block's type as read from the block during this handler, and "to" is
            // the material the event carries. Both are written as namespaced keys.
            PayloadBuilder builder = payload()
                    .put("entity_type", entity.getType().name())
                    .put("x", block.getX())
                    .put("y", block.getY())
                    .put("z", block.getZ())
                    .put("to", event.getTo().getKey().toString())
                    .put("from", block.getType().getKey().toString());
            // Adds the player UUID only when the entity changing the block is a player.
            appendPlayerIdentity(builder, entity);
            emit(ModernEventKinds.ENTITY_CHANGE_BLOCK, entity.getEntityId(), builder);
        } catch (Throwable t) {
            ErrorLogger.log("ModernEntityEventListener#onEntityChangeBlock", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPortal(EntityPortalEvent event) {
        try {
            Entity entity = event.getEntity();
            Location from = event.getFrom();
            // Only the departure point counts, so an entity that arrives in the arena through a
            // portal from outside is not recorded here.
            if (!isInArena(from)) {
                return;
            }
            PayloadBuilder builder = payload()
                    .put("entity_type", entity.getType().name());
            // Writes both ends of the trip. appendTransition leaves out either end if it is null.
            appendTransition(builder, from, event.getTo());
            emit(ModernEventKinds.ENTITY_PORTAL, entity.getEntityId(), builder);
        } catch (Throwable t) {
            ErrorLogger.log("ModernEntityEventListener#onEntityPortal", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent event) {
        try {
            Player player = event.getPlayer();
            Location from = event.getFrom();
            // The origin rule matches onEntityPortal. Suppression is checked only after the origin
            // is known to be inside the arena.
            if (!isInArena(from)) {
                return;
            }
            if (suppressed(player)) {
                return;
            }
            PayloadBuilder builder = payload()
                    .put("player", player.getUniqueId())
                    .put("cause", event.getCause().name());
            appendTransition(builder, from, event.getTo());
            emit(ModernEventKinds.PLAYER_PORTAL, player.getEntityId(), builder);
        } catch (Throwable t) {
            ErrorLogger.log("ModernEntityEventListener#onPlayerPortal", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        try {
            Player player = event.getPlayer();
            if (suppressed(player)) {
                return;
            }
            World from = event.getFrom();
            // The event supplies only the world left, so the destination is taken from the world
            // the player is in now.
            World to = player.getWorld();
            // The check matches by world name only, with no bounds check, and either side is
            // enough. For example, leaving the arena's world for any other world is recorded, and
            // so is entering it.
            boolean arenaInvolved = (from != null && arena.getWorldName().equals(from.getName()))
                    || (to != null && arena.getWorldName().equals(to.getName()));
            if (!arenaInvolved) {
                return;
            }
            PayloadBuilder builder = payload()
                    .put("player", player.getUniqueId())
                    .put("from_world", from == null ? "" : from.getName())
                    .put("to_world", to == null ? "" : to.getName());
            // Records the player's current position, which lies in the same world that "to" was
            // read from.
            appendLocation(builder, player.getLocation());
            emit(ModernEventKinds.PLAYER_CHANGED_WORLD, player.getEntityId(), builder);
        } catch (Throwable t) {
            ErrorLogger.log("ModernEntityEventListener#onPlayerChangedWorld", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplosionPrime(ExplosionPrimeEvent event) {
        try {
            Entity entity = event.getEntity();
            // The arena test and the recorded position both come from the entity being primed.
            if (!isInArena(entity.getLocation())) {
                return;
            }
            PayloadBuilder builder = payload()
                    .put("entity_type", entity.getType().name())
                    .put("radius", event.getRadius())
                    .put("fire", event.getFire());
            appendLocation(builder, entity.getLocation());
            emit(ModernEventKinds.EXPLOSION_PRIME, entity.getEntityId(), builder);
        } catch (Throwable t) {
            ErrorLogger.log("ModernEntityEventListener#onExplosionPrime", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        try {
            Entity entity = event.getEntity();
            // The test uses the event's location because the exploding entity can be null.
            Location location = event.getLocation();
            if (!isInArena(location)) {
                return;
            }
            PayloadBuilder builder = payload()
                    .put("entity_type", entity == null ? "UNKNOWN" : entity.getType().name())
                    .put("yield", event.getYield())
                    .put("block_count", event.blockList().size());
            appendLocation(builder, location);
            emit(ModernEventKinds.ENTITY_EXPLODE, entity == null ? -1 : entity.getEntityId(), builder);
        } catch (Throwable t) {
            ErrorLogger.log("ModernEntityEventListener#onEntityExplode", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityTarget(EntityTargetEvent event) {
        try {
            Entity entity = event.getEntity();
            // Only the targeting entity must be inside the arena. The target may be anywhere.
            if (!isInArena(entity.getLocation())) {
                return;
            }
            Entity target = event.getTarget();
            PayloadBuilder builder = payload()
                    .put("entity_type", entity.getType().name())
                    .put("reason", event.getReason().name());
            // A null target writes no target fields, so the record then holds only the entity type
            // and the reason.
            if (target != null) {
                builder.put("target_id", target.getEntityId())
                        .put("target_type", target.getType().name());
                // When the target is a suppressed player, the event is still emitted with the
                // target's id and type, but without the player UUID.
                if (target instanceof Player targetPlayer && !suppressed(targetPlayer)) {
                    builder.put("target", targetPlayer.getUniqueId());
                }
            }
            emit(ModernEventKinds.ENTITY_TARGET, entity.getEntityId(), builder);
        } catch (Throwable t) {
            ErrorLogger.log("ModernEntityEventListener#onEntityTarget", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityTame(EntityTameEvent event) {
        try {
            LivingEntity entity = event.getEntity();
            if (!isInArena(entity.getLocation())) {
                return;
            }
            AnimalTamer owner = event.getOwner();
            // A suppressed owner drops the whole event, unlike a suppressed target in
            // onEntityTarget.
            if (owner instanceof Player player && suppressed(player)) {
                return;
            }
            PayloadBuilder builder = payload()
                    .put("entity_type", entity.getType().name());
            // An owner that is not a player is not written.
            if (owner instanceof Player ownerPlayer) {
                builder.put("owner", ownerPlayer.getUniqueId());
            }
            emit(ModernEventKinds.ENTITY_TAME, entity.getEntityId(), builder);
        } catch (Throwable t) {
            ErrorLogger.log("ModernEntityEventListener#onEntityTame", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        try {
            LivingEntity entity = event.getEntity();
            Item item = event.getItem();
            // The arena test uses the item's location, not the location of the entity picking it
            // up.
            if (!isInArena(item.getLocation())) {
                return;
            }
            if (entity instanceof Player player && suppressed(player)) {
                return;
            }
            PayloadBuilder builder = payload()
                    .put("entity_type", entity.getType().name());
            appendPlayerIdentity(builder, entity);
            appendItem(builder, item.getItemStack());
            appendLocation(builder, item.getLocation());
            emit(ModernEventKinds.ITEM_PICKUP, entity.getEntityId(), builder);
        } catch (Throwable t) {
            ErrorLogger.log("ModernEntityEventListener#onEntityPickupItem", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        try {
            Player player = event.getPlayer();
            Item drop = event.getItemDrop();
            // The arena test uses the player's location, but the recorded position is the dropped
            // item's.
            if (!isInArena(player.getLocation())) {
                return;
            }
            if (suppressed(player)) {
                return;
            }
            PayloadBuilder builder = payload().put("player", player.getUniqueId());
            appendItem(builder, drop.getItemStack());
            appendLocation(builder, drop.getLocation());
            emit(ModernEventKinds.ITEM_DROP, player.getEntityId(), builder);
        } catch (Throwable t) {
            ErrorLogger.log("ModernEntityEventListener#onPlayerDropItem", t);
        }
    }

    /**
     * Writes the departure under from_world, fx, fy and fz, and the arrival under to_world, tx, ty
     * and tz. A null end is left out. A null world is written as an empty string.
     */
    private void appendTransition(PayloadBuilder builder, Location from, Location to) {
        if (from != null) {
            builder.put("from_world", from.getWorld() == null ? "" : from.getWorld().getName())
                    .put("fx", from.getX())
                    .put("fy", from.getY())
                    .put("fz", from.getZ());
        }
        if (to != null) {
            builder.put("to_world", to.getWorld() == null ? "" : to.getWorld().getName())
                    .put("tx", to.getX())
                    .put("ty", to.getY())
                    .put("tz", to.getZ());
        }
    }

    /**
     * Writes the coordinates under px, py and pz. A null location adds nothing.
     */
    private void appendLocation(PayloadBuilder builder, Location location) {
        if (location == null) {
            return;
        }
        builder.put("px", location.getX())
                .put("py", location.getY())
                .put("pz", location.getZ());
    }

    /**
     * Writes the material's namespaced key and the stack size. A null stack adds nothing.
     */
    private void appendItem(PayloadBuilder builder, ItemStack item) {
        if (item == null) {
            return;
        }
        builder.put("item", item.getType().getKey().toString())
                .put("amount", item.getAmount());
    }

    private void appendPlayerIdentity(PayloadBuilder builder, Entity entity) {
        if (entity instanceof Player player) {
            builder.put("player", player.getUniqueId());
        }
    }

    /**
     * Returns the calling thread's shared builder after reset, so every payload starts from that
     * reset state.
     */
    private PayloadBuilder payload() {
        return payloadBuffer.get().reset();
    }

    /**
     * Sends the builder's buffer together with its length, which marks how much of the buffer
     * holds this payload.
     */
    private void emit(int kind, int entityId, PayloadBuilder builder) {
        sink.write(kind, entityId, builder.bytes(), builder.length());
    }

    /**
     * Any null along the way (a null location or a null world) gives false before arena is asked.
     * The world name must equal the arena's before the bounds test with arena.contains runs.
     */
    private boolean isInArena(Location location) {
        return location != null
                && location.getWorld() != null
                && arena.getWorldName().equals(location.getWorld().getName())
                && arena.contains(location.getX(), location.getY(), location.getZ());
    }
}
