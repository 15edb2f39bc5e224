/*
 * Turns Bukkit gameplay events inside a recorded arena into sound entries. Each handler checks
 * that the relevant location lies in the arena's world and bounds, and drops events from exempt
 * or, optionally, vanished players. It then picks a sound id, category, volume and pitch and calls
 * emit, which encodes them into a per-thread payload writer and hands the bytes to the chunk sink.
 * Ender chest lids need two steps: onPlayerInteract remembers the clicked block for each player,
 * so the later inventory open and close events, which carry no block, can place the sound. Every
 * handler catches any Throwable and passes it to ReplayLog.logErrorOnce with its own name, so a
 * failure never propagates into the server's event dispatch.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Fish;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.projectiles.ProjectileSource;

import uk.co.pridenia.replaycore.internal.legacy.Arena;
import uk.co.pridenia.replaycore.internal.legacy.EventPayloadWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Captures sound-trigger events and writes them to the event stream.
 */
final class LegacySoundListener implements Listener {
    /**
     * Capacity given to each thread's EventPayloadWriter when it is first created.
     */
    private static final int PAYLOAD_BYTES = 256;
    private final ChunkSink sink;
    private final Arena arena;
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;
    /**
     * Each thread gets its own writer, built on that thread's first get, so handlers running on
     * different threads never share a payload buffer; within one thread the same writer is handed
     * to every putSound call.
     */
    private final ThreadLocal<EventPayloadWriter> payloadBuffer = new ThreadLocal() {
        protected EventPayloadWriter createBuffer() {
            return new EventPayloadWriter(PAYLOAD_BYTES);
        }

        // The raw ThreadLocal calls initialValue on the first get per thread, and it simply
        // delegates to createBuffer.
        @Override
        protected Object initialValue() {
            return createBuffer();
        }
    };

    /** last ender chest block each player right-clicked, indexed by UUID */
    private final Map<UUID, Location> enderChestBlocks = new ConcurrentHashMap<UUID, Location>();

    /**
     * Uses excludeVanished false and a freshly constructed PlayerExemptions.
     */
    LegacySoundListener(ChunkSink sink, Arena arena) {
        this(sink, arena, false, new PlayerExemptions());
    }

    /**
     * Sink and arena are required, while a null exemption set is replaced with a new
     * PlayerExemptions so suppressed can call contains without its own null check.
     */
    LegacySoundListener(ChunkSink sink, Arena arena, boolean excludeVanished, PlayerExemptions exemptPlayers) {
        if (sink == null)
            throw new IllegalArgumentException("sink must not be null");
        if (arena == null)
            throw new IllegalArgumentException("arena must not be null");
        this.sink = sink;
        this.arena = arena;
        this.excludeVanished = excludeVanished;
        this.exemptPlayers = exemptPlayers != null ? exemptPlayers : new PlayerExemptions();
    }

    /**
     * True when a player's sounds must not be recorded: either their UUID is in the exemption set,
     * or vanished exclusion is on and RecordingRules reports them vanished. A null player, as
     * passed for non-player sources, is never suppressed.
     */
    private boolean suppressed(Player p) {
        if (p == null) return false;
        if (exemptPlayers.contains(p.getUniqueId())) return true;
        return excludeVanished && RecordingRules.isVanished(p);
    }

    /**
     * Returns the shooter only when it is a player; a mob or block source gives null, which
     * callers treat as not suppressed.
     */
    private static Player playerShooter(Projectile projectile) {
        ProjectileSource shooter = projectile.getShooter();
        return shooter instanceof Player ? (Player) shooter : null;
    }

    // -------------------------------------------------------------------------
    // Entity damage / bow / projectile events
    // -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent evt) {
        // Fire damage emits one victim sound and stops; other damage continues only when an entity
        // caused it, emitting a victim sound and, for a melee player attacker, a second sound at
        // the attacker.
        try {
            Entity victim = evt.getEntity();
            Location loc = victim.getLocation();
            if (!isInArena(loc)) return;

            // A suppressed victim silences only its own sound; the attacker branch below still
            // runs.
            boolean victimSuppressed = victim instanceof Player && suppressed((Player) victim);
            String cause = evt.getCause().name();

            // Fire-type causes return here, so burning never reaches the attacker branch even when
            // the event has a damager.
            if (EventTypeMappings.isFireDamage(cause)) {
                if (!victimSuppressed) {
                    emit(61, 6, 1.0, 1.0, loc, victim.getEntityId());
                }
                return;
            }

            // Damage with no damaging entity, such as a fall, records nothing unless it was fire.
            if (!(evt instanceof EntityDamageByEntityEvent)) return;
            EntityDamageByEntityEvent byEntity = (EntityDamageByEntityEvent) evt;
            Entity damager = byEntity.getDamager();
            boolean victimIsEntity = victim instanceof Player;

            if (!victimSuppressed) {
                // A player victim gets category 7 and the variant for a true flag; any other
                // entity gets category 6 and the false-flag variant.
                int variant = EventTypeMappings.alternateVariantForFlag(victimIsEntity);
                int category = victimIsEntity ? 7 : 6;
                emit(variant, category, 1.0, 1.0, loc, victim.getEntityId());
            }

            // For a ranged hit the damager is the projectile itself, so only melee hits by a
            // player reach this branch.
            if (damager instanceof Player && !(damager instanceof Projectile)) {
                Player attacker = (Player) damager;
                // A suppressed attacker ends the handler; the victim sound has already been
                // emitted.
                if (suppressed(attacker)) return;
                Location attackerLoc = attacker.getLocation();
                // The attacker may stand outside the arena while the victim is inside, and then
                // only the victim sound is recorded.
                if (isInArena(attackerLoc)) {
                    // Critical means falling while airborne: a fall distance of 0.6 with
                    // isOnGround false gives true, and standing with fall distance 0 gives false.
                    boolean crit = attacker.getFallDistance() > 0.0F && !attacker.isOnGround();
                    int variant = EventTypeMappings.variantForFlag(crit);
                    emit(variant, 7, 1.0, 1.0, attackerLoc, attacker.getEntityId());
                }
            }
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacySoundListener#onEntityDamage", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityShootBow(EntityShootBowEvent evt) {
        try {
            LivingEntity shooter = evt.getEntity();
            Location loc = shooter.getLocation();
            if (!isInArena(loc)) return;
            if (shooter instanceof Player && suppressed((Player) shooter)) return;
            // Players get category 7 and mobs such as skeletons get category 6; the sound id 20 is
            // the same for both.
            int category = shooter instanceof Player ? 7 : 6;
            emit(20, category, 1.0, 1.0, loc, shooter.getEntityId());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacySoundListener#onEntityShootBow", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent evt) {
        try {
            Projectile projectile = evt.getEntity();
            // Arrows record nothing here; bow shots are recorded by onEntityShootBow.
            if (projectile instanceof Arrow) return;
            Location loc = projectile.getLocation();
            if (!isInArena(loc)) return;
            Player shooter = playerShooter(projectile);
            if (shooter != null && suppressed(shooter)) return;

            int soundEvent = EventTypeMappings.getThrownEntityTypeId(evt.getEntityType().name());
            // A mapping result of 0 means no sound for this entity type and ends the handler.
            if (soundEvent == 0) return;
            emit(soundEvent, 6, 0.5, 0.5, loc, projectile.getEntityId());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacySoundListener#onProjectileLaunch", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onProjectileHit(ProjectileHitEvent evt) {
        try {
            Projectile projectile = evt.getEntity();
            Location loc = projectile.getLocation();
            if (!isInArena(loc)) return;
            Player shooter = playerShooter(projectile);
            if (shooter != null && suppressed(shooter)) return;

            int soundEvent = EventTypeMappings.getShotEntityTypeId(evt.getEntityType().name());
            if (soundEvent == 0) return;

            // Id 32 takes category 7 and pitch 1.0; every other id uses category 6 and pitch 1.2.
            boolean player = soundEvent == 32;
            emit(soundEvent, player ? 7 : 6, 1.0,
                    player ? 1.0 : 1.2, loc, projectile.getEntityId());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacySoundListener#onProjectileHit", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPotionSplash(PotionSplashEvent evt) {
        try {
            // No suppression check is made here, so only the arena bounds decide, and the entry is
            // tagged with the potion's own entity id.
            if (evt.getPotion() == null) return;
            Location loc = evt.getPotion().getLocation();
            if (!isInArena(loc)) return;
            emit(31, 6, 1.0, 1.0, loc, evt.getPotion().getEntityId());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacySoundListener#onPotionSplash", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerFish(PlayerFishEvent evt) {
        try {
            String state = evt.getState().name();
            // Only states accepted by isFishingEvent go further; the suppression check comes
            // before the location lookup.
            if (!EventTypeMappings.isFishingEvent(state)) return;

            if (suppressed(evt.getPlayer())) return;
            Fish hook = evt.getHook();
            // The sound is placed at the hook when there is one and at the player otherwise, but
            // it is always tagged with the player's entity id.
            Location loc = hook != null ? hook.getLocation() : evt.getPlayer().getLocation();
            if (!isInArena(loc)) return;
            emit(28, 6, 0.5, 1.0, loc, evt.getPlayer().getEntityId());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacySoundListener#onPlayerFish", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplosionPrime(ExplosionPrimeEvent evt) {
        try {
            Entity explosive = evt.getEntity();
            Location loc = explosive.getLocation();
            if (!isInArena(loc)) return;
            // A type name containing CREEPER gives id 42, category 5 and pitch 0.5; any other
            // primed explosive, for example TNT, gives 41, category 4 and pitch 1.0.
            boolean creeper = explosive.getType().name().contains("CREEPER");
            int soundEvent = creeper ? 42 : 41;
            emit(soundEvent, creeper ? 5 : 4, 1.0, creeper ? 0.5 : 1.0, loc, explosive.getEntityId());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacySoundListener#onExplosionPrime", t);
        }
    }

    // -------------------------------------------------------------------------
    // Block events
    // -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent evt) {
        try {
            Location loc = evt.getLocation();
            if (!isInArena(loc)) return;
            Entity source = evt.getEntity();
            // No suppression check applies to explosions, and a null source entity is written as
            // entity id -1.
            emit(40, 4, 4.0, 0.7, loc, source != null ? source.getEntityId() : -1);
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacySoundListener#onEntityExplode", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent evt) {
        try {
            // The block's location is used rather than the player's, so the coordinates are whole
            // block values.
            Location loc = evt.getBlock().getLocation();
            if (!isInArena(loc)) return;
            if (suppressed(evt.getPlayer())) return;
            emit(70, 4, 1.0, 0.8, loc, evt.getPlayer().getEntityId());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacySoundListener#onBlockPlace", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent evt) {
        try {
            Location loc = evt.getBlock().getLocation();
            if (!isInArena(loc)) return;
            if (suppressed(evt.getPlayer())) return;
            emit(71, 4, 1.0, 0.8, loc, evt.getPlayer().getEntityId());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacySoundListener#onBlockBreak", t);
        }
    }

    // -------------------------------------------------------------------------
    // Item / consumable events
    // -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerItemConsume(PlayerItemConsumeEvent evt) {
        try {
            Player player = evt.getPlayer();
            Location loc = player.getLocation();
            if (!isInArena(loc)) return;
            if (suppressed(player)) return;
            // The consumable case needs a non-null item whose type name passes isConsumableUse and
            // gives id 51 at volume 0.5; anything else gives 50 at volume 1.0.
            boolean potion = evt.getItem() != null && EventTypeMappings.isConsumableUse(evt.getItem().getType().name());
            int soundEvent = potion ? 51 : 50;
            emit(soundEvent, 7, potion ? 0.5 : 1.0, 1.0, loc, player.getEntityId());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacySoundListener#onPlayerItemConsume", t);
        }
    }

    // -------------------------------------------------------------------------
    // Chest / ender chest open-close sounds
    // -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent evt) {
        try {
            // Only right-clicks on an ender chest block are stored; each new click overwrites the
            // player's entry, which emitEnderChestLid reads later.
            if (evt.getAction() != Action.RIGHT_CLICK_BLOCK) return;
            Block block = evt.getClickedBlock();
            if (block == null || block.getType() != Material.ENDER_CHEST) return;
            if (evt.getPlayer() == null) return;
            enderChestBlocks.put(evt.getPlayer().getUniqueId(), block.getLocation());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacySoundListener#onPlayerInteract", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent evt) {
        try {
            handleChestLid(evt.getInventory(), true, evt.getPlayer());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacySoundListener#onInventoryOpen", t);
        }
    }

    /**
     * Close follows the same path as open with opening false, and it runs even for cancelled
     * closes because ignoreCancelled is not set.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent evt) {
        try {
            handleChestLid(evt.getInventory(), false, evt.getPlayer());
        } catch (Throwable t) {
            ReplayLog.logErrorOnce("LegacySoundListener#onInventoryClose", t);
        }
    }

    /**
     * Chest and double-chest inventories take their location from the holder; ender chest
     * inventories, whose holder is neither of these, fall back to the block remembered from the
     * player's last click.
     */
    private void handleChestLid(Inventory inv, boolean opening, HumanEntity viewer) {
        if (inv == null) return;
        InventoryHolder holder = inv.getHolder();
        if (holder instanceof Chest || holder instanceof DoubleChest) {
            emitChestLid(holder, opening ? 74 : 75, viewer);
            return;
        }
        if (inv.getType() == InventoryType.ENDER_CHEST) {
            emitEnderChestLid(opening, viewer);
        }
    }

    private void emitEnderChestLid(boolean opening, HumanEntity viewer) {
        if (viewer == null) return;
        UUID uid = viewer.getUniqueId();
        // Opening reads the stored block and keeps it, while closing removes it. A close therefore
        // consumes the location of the last click, and a close with no earlier click records
        // nothing.
        Location loc = opening ? enderChestBlocks.get(uid) : enderChestBlocks.remove(uid);
        if (loc == null || !isInArena(loc)) return;
        if (viewer instanceof Player && suppressed((Player) viewer)) return;
        // Uses the same ids 74 and 75 as ordinary chests, so replays see one open and one close
        // sound for both chest kinds.
        emit(opening ? 74 : 75,
                4, 0.5, 1.0, loc, viewer.getEntityId());
    }

    /**
     * Repeats the holder type check to obtain a location. A null viewer is written as entity id
     * -1, and only a player viewer can suppress the sound.
     */
    private void emitChestLid(InventoryHolder holder, int soundEvent, HumanEntity viewer) {
        Location loc;
        if (holder instanceof Chest) {
            loc = ((Chest) holder).getLocation();
        } else if (holder instanceof DoubleChest) {
            loc = ((DoubleChest) holder).getLocation();
        } else {
            return;
        }
        if (!isInArena(loc)) return;
        if (viewer instanceof Player && suppressed((Player) viewer)) return;
        emit(soundEvent, 4, 0.5, 1.0, loc, viewer != null ? viewer.getEntityId() : -1);
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private void emit(int soundEvent, int category, double volume, double pitch, Location loc, int entityId) {
        // putSound writes the sound fields and the x, y and z of loc into this thread's writer;
        // the sink then receives code 64, the entity id, the buffer and its used length.
        EventPayloadWriter pw = EventTypeMappings.putSound(
                payloadBuffer.get(), soundEvent, category, volume, pitch, loc.getX(), loc.getY(), loc.getZ());
        sink.accept(64, entityId, pw.getBuffer(), pw.getLength());
    }

    /**
     * Requires a non-null location and world, a world name equal to the arena's, and coordinates
     * accepted by arena.contains; any null gives false rather than throwing.
     */
    private boolean isInArena(Location p) {
        return p != null && p.getWorld() != null
                && arena.getWorldName().equals(p.getWorld().getName())
                && arena.contains(p.getX(), p.getY(), p.getZ());
    }
}
