/*
 * Records selected Bukkit entity and player events that happen inside one arena as records handed
 * to a RecordSink. Each handler runs at MONITOR priority and first filters by arena, using world
 * name plus bounds through isInArena, and by player suppression. It then fills the calling
 * thread's reused PayloadBuilder with key/value fields and calls emit with an event kind and the
 * actor's entity id. Because the builder is shared per thread, each handler must finish building
 * and emitting before another payload() call on that thread. Every handler catches Throwable and
 * reports it to ErrorLog, so a failure drops only that one record and does not reach the event
 * dispatcher.
 */
package uk.co.pridenia.replaycore.recorder.modern.mcb;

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
import uk.co.pridenia.replaycore.internal.modern.mcb.Arena;
import uk.co.pridenia.replaycore.internal.modern.mcb.ExemptPlayers;
import uk.co.pridenia.replaycore.internal.modern.mcb.PayloadBuilder;

/**
 * Captures world entity lifecycle and simulation events:
 *
 * <ul>
 *   <li>{@link ModernEventKinds#ENTITY_CHANGE_BLOCK} - an entity changes a block
 *       (enderman, falling block, ...).</li>
 *   <li>{@link ModernEventKinds#ENTITY_PORTAL} / {@link ModernEventKinds#PLAYER_PORTAL}
 *       / {@link ModernEventKinds#PLAYER_CHANGED_WORLD} - portal teleports and
 *       world changes.</li>
 *   <li>{@link ModernEventKinds#EXPLOSION_PRIME} / {@link ModernEventKinds#ENTITY_EXPLODE}
 *       - creeper, TNT, fireball explosions.</li>
 *   <li>{@link ModernEventKinds#ENTITY_TARGET} - mob target changes.</li>
 *   <li>{@link ModernEventKinds#ENTITY_TAME} - taming successes.</li>
 *   <li>{@link ModernEventKinds#ITEM_PICKUP} / {@link ModernEventKinds#ITEM_DROP} -
 *       item pickups and drops.</li>
 * </ul>
 *
 * <h2>Exempt / vanished players</h2>
 * Events whose player actor is exempt, or vanished while vanished players are
 * excluded, are dropped. Non-player actors are always recorded. For
 * {@link ModernEventKinds#ENTITY_TARGET} a suppressed target player only loses its
 * UUID from the payload; the event itself is still recorded.
 */
public final class ModernEntityEventListener implements Listener {

    /**
     * Capacity argument given to each thread's PayloadBuilder when it is first created.
     */
    private static final int PAYLOAD_BYTES = 1024;

    private final RecordSink sink;
    private final Arena arena;
    private final boolean excludeVanished;
    private final ExemptPlayers exemptPlayers;

    /**
     * One builder per thread, created lazily and reused across events; payload() resets it, so a
     * builder obtained for one event must not be held past the next payload() call on the same
     * thread.
     */
    private final ThreadLocal<PayloadBuilder> payloadBuffer = ThreadLocal.withInitial(
            () -> new PayloadBuilder(PAYLOAD_BYTES));

    /**
     * Convenience form: vanished players are recorded, and a new ExemptPlayers is supplied.
     */
    public ModernEntityEventListener(RecordSink sink, Arena arena) {
        this(sink, arena, false, new ExemptPlayers());
    }

    public ModernEntityEventListener(RecordSink sink, Arena arena,
                                     boolean excludeVanished, ExemptPlayers exemptPlayers) {
        // Sink and arena are dereferenced on every recorded event, so they are rejected here
        // rather than failing later inside the handlers.
        if (sink == null) {
            throw new IllegalArgumentException("sink must not be null");
        }
        if (arena == null) {
            throw new IllegalArgumentException("arena must not be null");
        }
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        // A null exempt set is replaced rather than stored, so suppressed never has to null-check
        // it.
        this.exemptPlayers = exemptPlayers == null ? new ExemptPlayers() : exemptPlayers;
    }

    /** Returns true if the given player must be suppressed from the record. */
    private boolean suppressed(Player player) {
        // Exemption is checked first, and the vanish lookup runs only when excludeVanished is set;
        // with it false, a vanished player who is not exempt is not suppressed.
        if (player == null) return false;
        if (exemptPlayers.contains(player.getUniqueId())) return true;
        return excludeVanished && VanishSupport.isVanished(player);
    }

    /** ENTITY_CHANGE_BLOCK - an entity changes a block inside the arena. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        try {
            Entity entity = event.getEntity();
            Block block = event.getBlock();
            // The arena test uses the block's position, not the entity's, so an entity standing
            // outside the arena that changes a block inside it is still recorded.
            if (!isInArena(block.getLocation())) return;
            // Only player actors can be suppressed; any other entity passes straight through.
            if (entity instanceof Player tp && suppressed(tp)) return;

            // The event fires before the change is applied, so the block still reports its prior
            // material for "from", while getTo supplies the new one.
            PayloadBuilder b = payload()
                    .put("entity_type", entity.getType().name())
                    .put("x", block.getX())
                    .put("y", block.getY())
                    .put("z", block.getZ())
                    .put("to", event.getTo().getKey().toString())
                    .put("from", block.getType().getKey().toString());
            appendPlayerIdentity(b, entity);
            // Keyed on the acting entity's id, so a player actor carries both its entity id and
            // its UUID.
            emit(ModernEventKinds.ENTITY_CHANGE_BLOCK, entity.getEntityId(), b);
        } catch (Throwable t) {
            ErrorLog.report("ModernEntityEventListener#onEntityChangeBlock", t);
        }
    }

    /** ENTITY_PORTAL - entity-only portal teleport (no player actor). */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPortal(EntityPortalEvent event) {
        try {
            Entity entity = event.getEntity();
            Location from = event.getFrom();
            // Only the origin is tested, so an entity leaving the arena through a portal is
            // recorded but one arriving from outside is not.
            if (!isInArena(from)) return;

            PayloadBuilder b = payload().put("entity_type", entity.getType().name());
            appendTransition(b, from, event.getTo());
            emit(ModernEventKinds.ENTITY_PORTAL, entity.getEntityId(), b);
        } catch (Throwable t) {
            ErrorLog.report("ModernEntityEventListener#onEntityPortal", t);
        }
    }

    /** PLAYER_PORTAL - player-initiated portal teleport (nether/end). */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerPortal(PlayerPortalEvent event) {
        try {
            Player player = event.getPlayer();
            Location from = event.getFrom();
            if (!isInArena(from)) return;
            // Suppression is checked after the arena test; either one failing drops the event.
            if (suppressed(player)) return;

            PayloadBuilder b = payload()
                    .put("player", player.getUniqueId())
                    .put("cause", event.getCause().name());
            // A null destination simply leaves out the to_world and tx/ty/tz fields.
            appendTransition(b, from, event.getTo());
            emit(ModernEventKinds.PLAYER_PORTAL, player.getEntityId(), b);
        } catch (Throwable t) {
            ErrorLog.report("ModernEntityEventListener#onPlayerPortal", t);
        }
    }

    /** PLAYER_CHANGED_WORLD - player moved across world boundaries. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        try {
            Player player = event.getPlayer();
            // This handler has no ignoreCancelled, and suppression is tested before any world
            // check, so a suppressed player is never recorded here whatever the worlds.
            if (suppressed(player)) return;

            // Record if either endpoint sits in the arena's world.
            World fromW = event.getFrom();
            // The event reports only the origin world; the destination is read from the player,
            // who is already in the new world when this fires.
            World toW = player.getWorld();
            // Only world names are compared, not arena bounds: with arena world "arena", a move
            // from "lobby" to "arena" is recorded even if the player lands outside the arena
            // region.
            boolean inArena = (fromW != null && arena.worldName().equals(fromW.getName()))
                    || (toW != null && arena.worldName().equals(toW.getName()));
            if (!inArena) return;

            // Missing worlds are written as empty strings, so both keys are present whenever this
            // payload is built.
            PayloadBuilder b = payload()
                    .put("player", player.getUniqueId())
                    .put("from_world", fromW == null ? "" : fromW.getName())
                    .put("to_world", toW == null ? "" : toW.getName());
            // The position recorded is the player's current one, which lies in the destination
            // world.
            appendLocation(b, player.getLocation());
            emit(ModernEventKinds.PLAYER_CHANGED_WORLD, player.getEntityId(), b);
        } catch (Throwable t) {
            ErrorLog.report("ModernEntityEventListener#onPlayerChangedWorld", t);
        }
    }

    /**
     * EXPLOSION_PRIME - an explosive entity is about to explode. Fires before
     * blocks are destroyed; {@link EntityExplodeEvent} follows with the blast list.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplosionPrime(ExplosionPrimeEvent event) {
        try {
            Entity entity = event.getEntity();
            // The exploding entity's current location decides arena membership and is also written
            // as px/py/pz.
            if (!isInArena(entity.getLocation())) return;

            PayloadBuilder b = payload()
                    .put("entity_type", entity.getType().name())
                    .put("radius", event.getRadius())
                    .put("fire", event.getFire());
            appendLocation(b, entity.getLocation());
            emit(ModernEventKinds.EXPLOSION_PRIME, entity.getEntityId(), b);
        } catch (Throwable t) {
            ErrorLog.report("ModernEntityEventListener#onExplosionPrime", t);
        }
    }

    /** ENTITY_EXPLODE - the explosion actually occurs; the block list isn't
     *  emitted, only its size. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        try {
            Entity entity = event.getEntity();
            Location loc = event.getLocation();
            // The location comes from the event rather than the entity, so the arena test still
            // works when the entity is null.
            if (!isInArena(loc)) return;

            // The event's entity may be null; its type then falls back to "UNKNOWN" and emit gets
            // actor id -1. Only the size of the block list is stored, not the blocks themselves.
            PayloadBuilder b = payload()
                    .put("entity_type", entity == null ? "UNKNOWN" : entity.getType().name())
                    .put("yield", event.getYield())
                    .put("block_count", event.blockList().size());
            appendLocation(b, loc);
            emit(ModernEventKinds.ENTITY_EXPLODE, entity == null ? -1 : entity.getEntityId(), b);
        } catch (Throwable t) {
            ErrorLog.report("ModernEntityEventListener#onEntityExplode", t);
        }
    }

    /** ENTITY_TARGET - a mob picks a new target. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityTarget(EntityTargetEvent event) {
        try {
            Entity entity = event.getEntity();
            // Only the targeting mob's position is tested, so a target standing outside the arena
            // does not stop the record.
            if (!isInArena(entity.getLocation())) return;

            // The event is keyed on the mob's entity id. A suppressed target
            // player keeps the event but loses its UUID from the payload.
            Entity target = event.getTarget();
            PayloadBuilder b = payload()
                    .put("entity_type", entity.getType().name())
                    .put("reason", event.getReason().name());
            // A null target, where the mob drops its target, still emits an event carrying only
            // entity_type and reason.
            if (target != null) {
                b.put("target_id", target.getEntityId());
                b.put("target_type", target.getType().name());
                // target_id and target_type are already written at this point; the suppression
                // check only decides whether the player's UUID is added.
                if (target instanceof Player tp) {
                    if (!suppressed(tp)) {
                        b.put("target", tp.getUniqueId());
                    }
                }
            }
            emit(ModernEventKinds.ENTITY_TARGET, entity.getEntityId(), b);
        } catch (Throwable t) {
            ErrorLog.report("ModernEntityEventListener#onEntityTarget", t);
        }
    }

    /** ENTITY_TAME - an entity is tamed. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityTame(EntityTameEvent event) {
        try {
            LivingEntity entity = event.getEntity();
            if (!isInArena(entity.getLocation())) return;
            AnimalTamer owner = event.getOwner();
            // A suppressed player owner drops the whole event; tamers that are not players are
            // never suppressed.
            if (owner instanceof Player tp && suppressed(tp)) return;

            PayloadBuilder b = payload()
                    .put("entity_type", entity.getType().name());
            // Owners that are not players produce no owner field.
            if (owner instanceof Player tp) b.put("owner", tp.getUniqueId());
            emit(ModernEventKinds.ENTITY_TAME, entity.getEntityId(), b);
        } catch (Throwable t) {
            ErrorLog.report("ModernEntityEventListener#onEntityTame", t);
        }
    }

    /** ITEM_PICKUP - entity or player picks up a dropped item. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        try {
            LivingEntity entity = event.getEntity();
            Item item = event.getItem();
            // The arena test uses the item's position, and the payload records that same position
            // rather than the picker's.
            if (!isInArena(item.getLocation())) return;
            if (entity instanceof Player tp && suppressed(tp)) return;

            PayloadBuilder b = payload().put("entity_type", entity.getType().name());
            // A player UUID is added only when the picker is a player, so a mob pickup carries
            // only entity_type, item and location.
            appendPlayerIdentity(b, entity);
            appendItem(b, item.getItemStack());
            appendLocation(b, item.getLocation());
            emit(ModernEventKinds.ITEM_PICKUP, entity.getEntityId(), b);
        } catch (Throwable t) {
            ErrorLog.report("ModernEntityEventListener#onEntityPickupItem", t);
        }
    }

    /** ITEM_DROP - player drops an item. */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        try {
            Player player = event.getPlayer();
            Item item = event.getItemDrop();
            // Arena membership depends on where the player stands, while the recorded px/py/pz
            // come from the spawned item entity.
            if (!isInArena(player.getLocation())) return;
            if (suppressed(player)) return;

            PayloadBuilder b = payload().put("player", player.getUniqueId());
            appendItem(b, item.getItemStack());
            appendLocation(b, item.getLocation());
            emit(ModernEventKinds.ITEM_DROP, player.getEntityId(), b);
        } catch (Throwable t) {
            ErrorLog.report("ModernEntityEventListener#onPlayerDropItem", t);
        }
    }

    // ---- helpers --------------------------------------------------------

    private void appendTransition(PayloadBuilder b, Location from, Location to) {
        // Each endpoint is optional: a null one leaves out its world and coordinate keys, and a
        // location without a world writes an empty world name.
        if (from != null) {
            b.put("from_world", from.getWorld() == null ? "" : from.getWorld().getName())
                    .put("fx", from.getX()).put("fy", from.getY()).put("fz", from.getZ());
        }
        if (to != null) {
            b.put("to_world", to.getWorld() == null ? "" : to.getWorld().getName())
                    .put("tx", to.getX()).put("ty", to.getY()).put("tz", to.getZ());
        }
    }

    private void appendLocation(PayloadBuilder b, Location loc) {
        // A null location adds nothing, so px/py/pz can be absent from a payload.
        if (loc == null) return;
        b.put("px", loc.getX()).put("py", loc.getY()).put("pz", loc.getZ());
    }

    private void appendItem(PayloadBuilder b, ItemStack stack) {
        // Stores the material's namespaced key and the stack size; a null stack adds nothing.
        if (stack == null) return;
        b.put("item", stack.getType().getKey().toString())
                .put("amount", stack.getAmount());
    }

    /** Stamps a {@code player} UUID iff the entity is actually a Bukkit Player.
     *  Non-player actors are left payload-clean. */
    private void appendPlayerIdentity(PayloadBuilder b, Entity entity) {
        if (entity instanceof Player p) {
            b.put("player", p.getUniqueId());
        }
    }

    private PayloadBuilder payload() {
        // Clears this thread's builder and returns it; every handler calls this before writing, so
        // fields from the previous event on the thread never carry into the next.
        return payloadBuffer.get().reset();
    }

    private void emit(int kindId, int actorEntityId, PayloadBuilder b) {
        // Hands the sink the builder's data and size while the builder still holds this event's
        // payload; the next payload() call on this thread resets it.
        sink.record(kindId, actorEntityId, b.data(), b.size());
    }

    private boolean isInArena(Location loc) {
        // A null location, or one with no world, counts as outside.
        if (loc == null || loc.getWorld() == null) return false;
        // The world name must match before bounds are checked, because arena.contains takes only
        // coordinates: (10, 64, 10) in another world is rejected even if those coordinates lie
        // inside the region.
        if (!arena.worldName().equals(loc.getWorld().getName())) return false;
        return arena.contains(loc.getX(), loc.getY(), loc.getZ());
    }
}
