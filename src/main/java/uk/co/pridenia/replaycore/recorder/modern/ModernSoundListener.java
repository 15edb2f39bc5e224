/*
 * Turns Bukkit gameplay events inside one configured arena into recorded sound frames and hands
 * each frame to a RecordSink. Every handler runs at MONITOR priority inside a try block that logs
 * any Throwable to CaptureErrorLog. Each handler checks the arena bounds and player suppression
 * (exempt players or, when enabled, vanished players), then builds a payload in a per-thread
 * LegacyEventWriter. Most sounds go through emit as frame 64, while bell rings and shulker lid
 * states use frames 86 and 87. Chest, ender chest and shulker lids share an opener count per
 * block, so only the first open and the last close make a sound. Ender chest positions are learned
 * from the right-click that comes before the inventory open.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Chest;
import org.bukkit.block.DoubleChest;
import org.bukkit.block.ShulkerBox;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.EntityToggleGlideEvent;
import org.bukkit.event.entity.ExplosionPrimeEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.entity.ProjectileLaunchEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.projectiles.ProjectileSource;

import uk.co.pridenia.replaycore.internal.modern.Arena;
import uk.co.pridenia.replaycore.internal.modern.LegacyEventWriter;
import uk.co.pridenia.replaycore.internal.modern.PlayerExemptions;

/**
 * Keeps per-player lid and ender chest state in concurrent maps, so one instance must receive both
 * the open and the close event of an inventory for the counts to balance.
 */
public final class ModernSoundListener implements Listener {

    /**
     * Size passed to each thread's LegacyEventWriter when that thread first asks for one.
     */
    private static final int PAYLOAD_BYTES = 256;
    /**
     * Fall distance a mace holder must exceed for attackSoundFor to choose the mace id over the
     * normal or critical one.
     */
    private static final float MACE_SMASH_FALL_DISTANCE = 1.5f;

    private final RecordSink sink;
    private final Arena arena;
    private final boolean excludeVanished;
    private final PlayerExemptions exemptPlayers;
    /**
     * One writer per thread, reset before every payload; writeFrame receives the buffer along with
     * the position reached, which marks how far the current payload extends.
     */
    private final ThreadLocal<LegacyEventWriter> payloadBuffer =
            ThreadLocal.withInitial(() -> new LegacyEventWriter(PAYLOAD_BYTES));
    /**
     * Last ender chest block each player right-clicked, kept until a matching inventory open uses
     * it.
     */
    private final Map<UUID, Location> enderChestBlocks = new ConcurrentHashMap<>();
    /**
     * Ender chest block each player currently has open, moved here from enderChestBlocks on open
     * so the close can find the same block.
     */
    private final Map<UUID, Location> openEnderChestBlocks = new ConcurrentHashMap<>();
    /**
     * Number of viewers holding each lid open, keyed by lidKey; an absent key means zero.
     */
    private final Map<String, Integer> lidOpeners = new ConcurrentHashMap<>();
    /**
     * The single lid, if any, that each player currently holds open.
     */
    private final Map<UUID, LidState> playerLidStates = new ConcurrentHashMap<>();

    /**
     * What a player opened: the lid kind, its lidKey string, and the location used when a close
     * sound has to be emitted later.
     */
    private static final class LidState {
        private final LidType type;
        private final String key;
        private final Location location;

        private LidState(LidType type, String key, Location location) {
            this.type = type;
            this.key = key;
            this.location = location;
        }
    }

    private enum LidType {
        CHEST_LIKE,
        SHULKER
    }

    /**
     * Defaults: vanished players are recorded and a fresh PlayerExemptions is used.
     */
    public ModernSoundListener(RecordSink sink, Arena arena) {
        this(sink, arena, false, new PlayerExemptions());
    }

    /**
     * sink and arena are required, while a null exemptPlayers is replaced by a new instance so
     * that suppressed never has to check it for null.
     */
    public ModernSoundListener(RecordSink sink, Arena arena,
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
        this.exemptPlayers = exemptPlayers != null ? exemptPlayers : new PlayerExemptions();
    }

    /**
     * A null player is never suppressed, an exempt UUID always is, and a vanished player is
     * suppressed only when excludeVanished is set.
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

    private static Player playerShooter(Projectile projectile) {
        ProjectileSource shooter = projectile.getShooter();
        return shooter instanceof Player ? (Player) shooter : null;
    }

    /**
     * A failing isBlocking call is logged and treated as not blocking, so the victim still gets
     * its ordinary hit sound.
     */
    private static boolean isBlockingSafe(Player player) {
        try {
            return player.isBlocking();
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#isBlockingSafe", t);
            return false;
        }
    }

    /**
     * Fire, fire-tick and lava damage produce one victim sound and stop there. Any other damage
     * continues only when an entity caused it. The victim's id and category depend on whether it
     * is a Player and whether that player is blocking. A direct Player attacker then adds an
     * attack sound at its own position, which is checked against the arena separately because the
     * attacker may stand outside it.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        try {
            Entity victim = event.getEntity();
            Location location = victim.getLocation();
            if (!isInArena(location)) {
                return;
            }
            // A suppressed victim silences only its own sound; a visible attacker who hits it is
            // still recorded.
            boolean victimSuppressed = victim instanceof Player
                    && suppressed((Player) victim);
            if (isFireCause(event.getCause())) {
                if (!victimSuppressed) {
                    emit(61, 6, 1.0, 1.0, location, victim.getEntityId());
                }
                return;
            }
            if (!(event instanceof EntityDamageByEntityEvent)) {
                return;
            }
            Entity damager = ((EntityDamageByEntityEvent) event).getDamager();
            if (!victimSuppressed) {
                if (victim instanceof Player && isBlockingSafe((Player) victim)) {
                    emit(6, 7, 1.0, 1.0, location, victim.getEntityId());
                } else {
                    emit(victim instanceof Player ? 1 : 5,
                            victim instanceof Player ? 7 : 6,
                            1.0, 1.0, location, victim.getEntityId());
                }
            }
            // Only a Player dealing damage directly gets an attack sound here; arrow impacts are
            // written by onProjectileHit instead.
            if (!(damager instanceof Player) || damager instanceof Projectile) {
                return;
            }
            Player attacker = (Player) damager;
            if (suppressed(attacker)) {
                return;
            }
            Location attackerLoc = attacker.getLocation();
            if (isInArena(attackerLoc)) {
                emit(attackSoundFor(attacker), 7, 1.0, 1.0, attackerLoc, attacker.getEntityId());
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#onEntityDamage", t);
        }
    }

    /**
     * The mace check wins over the critical check. Holding MACE with fall distance 2.0 gives 29.
     * Fall distance 1.0 while airborne gives 3, because 1.0 is not above 1.5 but is above 0. Any
     * hit while on the ground gives 2.
     */
    private static int attackSoundFor(Player player) {
        boolean critical = player.getFallDistance() > 0
                && !player.isOnGround();
        org.bukkit.inventory.ItemStack held = player.getInventory().getItemInMainHand();
        // The held item is compared by type name, so no Material constant for the mace is
        // referenced.
        boolean mace = held != null
                && "MACE".equals(held.getType().name())
                && player.getFallDistance() > MACE_SMASH_FALL_DISTANCE;
        if (mace) {
            return 29;
        }
        return critical ? 3 : 2;
    }

    /**
     * These causes take the early fire branch in onEntityDamage, which skips the attacker lookup
     * entirely.
     */
    private static boolean isFireCause(EntityDamageEvent.DamageCause cause) {
        return cause == EntityDamageEvent.DamageCause.FIRE
                || cause == EntityDamageEvent.DamageCause.FIRE_TICK
                || cause == EntityDamageEvent.DamageCause.LAVA;
    }

    /**
     * A crossbow is told apart by the bow item's type name, and a null bow counts as a plain bow.
     * The category is 7 when a Player shoots and 6 for any other shooter.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityShootBow(EntityShootBowEvent event) {
        try {
            LivingEntity shooter = event.getEntity();
            Location location = shooter.getLocation();
            if (!isInArena(location)) {
                return;
            }
            if (shooter instanceof Player && suppressed((Player) shooter)) {
                return;
            }
            org.bukkit.inventory.ItemStack bow = event.getBow();
            boolean crossbow = bow != null && "CROSSBOW".equals(bow.getType().name());
            emit(crossbow ? 23 : 20, shooter instanceof Player ? 7 : 6, 1.0, 1.0,
                    location, shooter.getEntityId());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#onEntityShootBow", t);
        }
    }

    /**
     * AbstractArrow launches are skipped here because bow and crossbow shots already get their
     * sound in onEntityShootBow. Thrown items are written at half volume and half pitch.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectileLaunch(ProjectileLaunchEvent event) {
        try {
            Projectile projectile = event.getEntity();
            if (projectile instanceof AbstractArrow) {
                return;
            }
            Location location = projectile.getLocation();
            if (!isInArena(location)) {
                return;
            }
            Player shooter = playerShooter(projectile);
            if (shooter != null && suppressed(shooter)) {
                return;
            }
            // A zero from throwSoundFor marks an untracked projectile type, and nothing is
            // written.
            int id = throwSoundFor(projectile);
            if (id == 0) {
                return;
            }
            emit(id, 6, 0.5, 0.5, location, projectile.getEntityId());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#onProjectileLaunch", t);
        }
    }

    /**
     * Checks the listed throwable types in order and returns 0 for any other type.
     */
    private static int throwSoundFor(Projectile projectile) {
        if (projectile instanceof org.bukkit.entity.Snowball) {
            return 24;
        }
        if (projectile instanceof org.bukkit.entity.Egg) {
            return 25;
        }
        if (projectile instanceof org.bukkit.entity.EnderPearl) {
            return 26;
        }
        if (projectile instanceof org.bukkit.entity.ThrownPotion) {
            return 30;
        }
        if (projectile instanceof org.bukkit.entity.FishHook) {
            return 27;
        }
        return 0;
    }

    /**
     * suppressed(null) is false, so projectiles without a Player shooter are still recorded.
     * Arrows pick their id and category by whether they hit a Player. Tridents are AbstractArrows
     * but are kept out of that branch, so, like any unlisted projectile, they produce nothing.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onProjectileHit(ProjectileHitEvent event) {
        try {
            Projectile projectile = event.getEntity();
            Location location = projectile.getLocation();
            if (!isInArena(location)) {
                return;
            }
            if (suppressed(playerShooter(projectile))) {
                return;
            }
            if (projectile instanceof AbstractArrow && !(projectile instanceof Trident)) {
                boolean onPlayer = event.getHitEntity() instanceof Player;
                emit(onPlayer ? 22 : 21, onPlayer ? 7 : 6, 1.0, 1.2, location,
                        projectile.getEntityId());
            } else if (projectile instanceof org.bukkit.entity.EnderPearl) {
                emit(32, 7, 1.0, 1.0, location, projectile.getEntityId());
            } else if (projectile instanceof org.bukkit.entity.ThrownPotion) {
                emit(31, 6, 1.0, 1.0, location, projectile.getEntityId());
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#onProjectileHit", t);
        }
    }

    /**
     * Fuse start for explosives, with no player suppression check. A creeper is recognised by its
     * entity type name containing CREEPER, and it gets a different id, a different category and
     * half pitch.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplosionPrime(ExplosionPrimeEvent event) {
        try {
            Entity entity = event.getEntity();
            Location location = entity.getLocation();
            if (!isInArena(location)) {
                return;
            }
            boolean creeper = entity.getType().name().contains("CREEPER");
            emit(creeper ? 42 : 41, creeper ? 5 : 4, 1.0, creeper ? 0.5 : 1.0, location,
                    entity.getEntityId());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#onExplosionPrime", t);
        }
    }

    /**
     * The blast itself; the source entity may be null, in which case entity id -1 is written.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        try {
            Location location = event.getLocation();
            if (!isInArena(location)) {
                return;
            }
            Entity entity = event.getEntity();
            emit(40, 4, 4.0, 0.7, location, entity == null ? -1 : entity.getEntityId());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#onEntityExplode", t);
        }
    }

    /**
     * Place and break share category, volume and pitch and differ only in the sound id; the
     * player's entity id is attached.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        try {
            Location location = event.getBlock().getLocation();
            if (!isInArena(location)) {
                return;
            }
            if (suppressed(event.getPlayer())) {
                return;
            }
            emit(70, 4, 1.0, 0.8, location, event.getPlayer().getEntityId());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#onBlockPlace", t);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        try {
            Location location = event.getBlock().getLocation();
            if (!isInArena(location)) {
                return;
            }
            if (suppressed(event.getPlayer())) {
                return;
            }
            emit(71, 4, 1.0, 0.8, location, event.getPlayer().getEntityId());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#onBlockBreak", t);
        }
    }

    /**
     * Drinks use id 51 at half volume, and everything else consumed uses 50 at full volume.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerItemConsume(PlayerItemConsumeEvent event) {
        try {
            Player player = event.getPlayer();
            Location location = player.getLocation();
            if (!isInArena(location)) {
                return;
            }
            if (suppressed(player)) {
                return;
            }
            boolean drink = isDrink(event.getItem());
            emit(drink ? 51 : 50, 7, drink ? 0.5 : 1.0, 1.0, location, player.getEntityId());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#onPlayerItemConsume", t);
        }
    }

    /**
     * A null item counts as food. Honey bottle is matched by type name rather than by a Material
     * constant.
     */
    private static boolean isDrink(org.bukkit.inventory.ItemStack item) {
        if (item == null) {
            return false;
        }
        Material type = item.getType();
        return type == Material.POTION
                || type == Material.MILK_BUCKET
                || "HONEY_BOTTLE".equals(type.name());
    }

    /**
     * Applies the same arena and suppression checks as the other entity handlers; the category is
     * 7 for players and 6 otherwise.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityResurrect(EntityResurrectEvent event) {
        try {
            LivingEntity entity = event.getEntity();
            Location location = entity.getLocation();
            if (!isInArena(location)) {
                return;
            }
            if (entity instanceof Player && suppressed((Player) entity)) {
                return;
            }
            emit(7, entity instanceof Player ? 7 : 6, 1.0, 1.0, location,
                    entity.getEntityId());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#onEntityResurrect", t);
        }
    }

    /**
     * Only the start of gliding is recorded; stopping returns before any location lookup.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityToggleGlide(EntityToggleGlideEvent event) {
        try {
            if (!event.isGliding()) {
                return;
            }
            Entity entity = event.getEntity();
            Location location = entity.getLocation();
            if (!isInArena(location)) {
                return;
            }
            if (entity instanceof Player && suppressed((Player) entity)) {
                return;
            }
            emit(60, entity instanceof Player ? 7 : 6, 0.5, 1.0, location,
                    entity.getEntityId());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#onEntityToggleGlide", t);
        }
    }

    /**
     * Only right-clicks on a block matter. The block type routes the event to the door creak, the
     * bell ring or the ender chest memory, and all other blocks are ignored.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        try {
            if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
                return;
            }
            Block block = event.getClickedBlock();
            if (block == null) {
                return;
            }
            Material type = block.getType();
            if (isHandOpenableDoor(type)) {
                emitDoorCreak(block, event.getPlayer());
            } else if (type == Material.BELL) {
                emitBellRing(block, event.getBlockFace(), event.getPlayer());
            } else if (type == Material.ENDER_CHEST) {
                rememberEnderChest(block, event.getPlayer());
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#onPlayerInteract", t);
        }
    }

    /**
     * Picks 73 when the door's data currently reports open and 72 otherwise. Blocks whose data is
     * not Openable are skipped.
     */
    private void emitDoorCreak(Block block, Player player) {
        Location location = block.getLocation();
        if (!isInArena(location)) {
            return;
        }
        if (suppressed(player)) {
            return;
        }
        BlockData data = block.getBlockData();
        if (!(data instanceof Openable)) {
            return;
        }
        emit(((Openable) data).isOpen() ? 73 : 72, 4, 1.0, 1.0, location, player.getEntityId());
    }

    /**
     * Writes frame 86 with a direction and the bell block's coordinates. A null or non-horizontal
     * clicked face, such as clicking the top, falls back to the player's facing.
     */
    private void emitBellRing(Block block, BlockFace face, Player player) {
        Location location = block.getLocation();
        if (!isInArena(location)) {
            return;
        }
        if (suppressed(player)) {
            return;
        }
        BlockFace resolved = isHorizontalFace(face) ? face : player.getFacing();
        LegacyEventWriter writer = payloadBuffer.get().reset()
                .putString("dir", faceName(resolved))
                .putDouble("x", location.getX())
                .putDouble("y", location.getY())
                .putDouble("z", location.getZ());
        sink.writeFrame(86, player.getEntityId(), writer.getBuffer(), writer.getPosition());
    }

    /**
     * Stores the clicked ender chest and overwrites any earlier click. The arena check is deferred
     * until the inventory actually opens.
     */
    private void rememberEnderChest(Block block, Player player) {
        if (player == null) {
            return;
        }
        enderChestBlocks.put(player.getUniqueId(), block.getLocation());
    }

    private static boolean isHorizontalFace(BlockFace face) {
        return face == BlockFace.NORTH
                || face == BlockFace.EAST
                || face == BlockFace.SOUTH
                || face == BlockFace.WEST;
    }

    /**
     * A null face gives an empty string; otherwise the name is lowercased with Locale.ROOT, so
     * NORTH becomes north.
     */
    private static String faceName(BlockFace face) {
        return face == null ? "" : face.name().toLowerCase(Locale.ROOT);
    }

    /**
     * OAK_DOOR matches and IRON_DOOR is excluded explicitly. OAK_TRAPDOOR does not match, because
     * its name has no underscore directly before DOOR.
     */
    private static boolean isHandOpenableDoor(Material material) {
        return material.name().endsWith("_DOOR") && material != Material.IRON_DOOR;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        try {
            handleInventoryLid(event.getInventory(), true, event.getPlayer());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#onInventoryOpen", t);
        }
    }

    /**
     * Registered without ignoreCancelled, so every close event reaches the lid bookkeeping and can
     * release an opener count taken at open.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        try {
            handleInventoryLid(event.getInventory(), false, event.getPlayer());
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#onInventoryClose", t);
        }
    }

    /**
     * Routes by inventory holder: chests and double chests first, then shulker boxes, then ender
     * chests. Any other inventory, opened or closed, clears the viewer's remembered ender chest
     * click, so that click cannot be tied to a later ender chest open.
     */
    private void handleInventoryLid(Inventory inventory, boolean opening, HumanEntity viewer) {
        if (inventory == null) {
            return;
        }
        InventoryHolder holder = inventory.getHolder();
        if (holder instanceof Chest || holder instanceof DoubleChest) {
            emitChestLid(inventory.getLocation(), opening, viewer);
            return;
        }
        if (holder instanceof ShulkerBox) {
            emitShulkerState(((ShulkerBox) holder).getLocation(), opening, viewer);
            return;
        }
        if (isEnderChestInventory(inventory, viewer, opening)) {
            emitEnderChestLid(opening, viewer);
        } else {
            clearRememberedEnderChestClick(viewer);
        }
    }

    /**
     * Prefers the inventory type. If the type is null or getType throws, it falls back to
     * requiring that the viewer is the holder and that a remembered block exists: in
     * enderChestBlocks when opening, and in openEnderChestBlocks when closing.
     */
    private boolean isEnderChestInventory(Inventory inventory, HumanEntity viewer, boolean opening) {
        try {
            InventoryType type = inventory.getType();
            if (type != null) {
                return "ENDER_CHEST".equals(type.name());
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernSoundListener#inventoryType", t);
        }
        // Fallback: an ender chest inventory is held by the viewer, so rely on the remembered clicked block.
        if (viewer == null || inventory.getHolder() != viewer) {
            return false;
        }
        UUID id = viewer.getUniqueId();
        return opening
                ? enderChestBlocks.containsKey(id)
                : openEnderChestBlocks.containsKey(id);
    }

    private void clearRememberedEnderChestClick(HumanEntity viewer) {
        if (viewer == null) {
            return;
        }
        enderChestBlocks.remove(viewer.getUniqueId());
    }

    /**
     * Players go through handlePlayerLid, while other viewers use only the shared counter. A
     * suppressed player's open is ignored entirely. Its close still releases any lid state without
     * a sound, which decrements that lid's count so it stays correct for other viewers.
     */
    private void emitChestLid(Location location, boolean opening, HumanEntity viewer) {
        if (location == null || !isInArena(location)) {
            return;
        }
        if (viewer instanceof Player) {
            Player player = (Player) viewer;
            if (suppressed(player)) {
                if (!opening) {
                    handlePlayerLid(player, location, LidType.CHEST_LIKE, false);
                }
                return;
            }
            if (!handlePlayerLid(player, location, LidType.CHEST_LIKE, opening)) {
                return;
            }
        } else if (!updateLidOpeners(location, opening)) {
            return;
        }
        emitChestLikeLid(opening, location, viewer);
    }

    /**
     * The location comes from enderChestBlocks on open and from openEnderChestBlocks on close; a
     * missing entry means no matching right-click was seen, and nothing is written. For a
     * suppressed viewer, a close only releases an open location that is still held.
     */
    private void emitEnderChestLid(boolean opening, HumanEntity viewer) {
        if (viewer == null) {
            return;
        }
        if (viewer instanceof Player && suppressed((Player) viewer)) {
            Location open = opening ? null : openEnderChestBlocks.remove(viewer.getUniqueId());
            if (open != null) {
                handlePlayerLid((Player) viewer, open, LidType.CHEST_LIKE, false);
            }
            return;
        }
        UUID id = viewer.getUniqueId();
        Location location = opening ? enderChestBlocks.get(id) : openEnderChestBlocks.get(id);
        if (location == null || !isInArena(location)) {
            return;
        }
        if (viewer instanceof Player) {
            if (!handlePlayerLid((Player) viewer, location, LidType.CHEST_LIKE, opening)) {
                return;
            }
            if (opening) {
                // The two-argument removes drop an entry only if it still maps to this location,
                // so a newer click is left untouched.
                enderChestBlocks.remove(id, location);
                openEnderChestBlocks.put(id, location);
            } else {
                openEnderChestBlocks.remove(id, location);
            }
        } else if (!updateLidOpeners(location, opening)) {
            return;
        }
        emitChestLikeLid(opening, location, viewer);
    }

    /**
     * Follows the same flow as emitChestLid, but the result goes out as a shulker state frame
     * rather than as a sound id.
     */
    private void emitShulkerState(Location location, boolean open, HumanEntity viewer) {
        if (location == null || !isInArena(location)) {
            return;
        }
        if (viewer instanceof Player) {
            Player player = (Player) viewer;
            if (suppressed(player)) {
                if (!open) {
                    handlePlayerLid(player, location, LidType.SHULKER, false);
                }
                return;
            }
            if (!handlePlayerLid(player, location, LidType.SHULKER, open)) {
                return;
            }
        } else if (!updateLidOpeners(location, open)) {
            return;
        }
        emitShulkerPayload(open, location, viewer);
    }

    // Tracks the single lid each player holds open; returns whether the lid sound should play.
    private boolean handlePlayerLid(Player player, Location location, LidType type, boolean opening) {
        // Worked example: a player opens chest A, which stores state A and moves its count from 0
        // to 1, so this returns true. The player then opens shulker B without closing A. A's count
        // drops from 1 to 0 and its close is emitted, then B is stored and its count goes from 0
        // to 1. Reopening the same lid returns false without counting twice, and a close that does
        // not match the stored lid is ignored.
        UUID id = player.getUniqueId();
        String key = lidKey(location);
        LidState previous = playerLidStates.get(id);
        if (opening) {
            if (previous != null) {
                if (previous.type == type && previous.key.equals(key)) {
                    return false;
                }
                if (decrementLidOpeners(previous.key)) {
                    emitPlayerLidClose(previous, player);
                }
            }
            playerLidStates.put(id, new LidState(type, key, location));
            return incrementLidOpeners(key);
        }
        if (previous == null || previous.type != type || !previous.key.equals(key)) {
            return false;
        }
        // The two-argument remove leaves the entry alone if it was replaced by a newer state in
        // the meantime.
        playerLidStates.remove(id, previous);
        return decrementLidOpeners(key);
    }

    /**
     * Close sound for a lid the player left by opening another one; shulkers use the state frame
     * and other lids use sound id 75.
     */
    private void emitPlayerLidClose(LidState previous, Player player) {
        if (previous.type == LidType.SHULKER) {
            emitShulkerPayload(false, previous.location, player);
        } else {
            emit(75, 4, 0.5, 1.0, previous.location, player.getEntityId());
        }
    }

    /**
     * Category 4 at half volume; a null viewer is written as entity id -1.
     */
    private void emitChestLikeLid(boolean opening, Location location, HumanEntity viewer) {
        emit(opening ? 74 : 75, 4, 0.5, 1.0, location,
                viewer == null ? -1 : viewer.getEntityId());
    }

    /**
     * Frame 87 carries an open flag and the lid's coordinates; a null viewer is written as entity
     * id -1.
     */
    private void emitShulkerPayload(boolean open, Location location, HumanEntity viewer) {
        int viewerEntity = viewer == null ? -1 : viewer.getEntityId();
        LegacyEventWriter writer = payloadBuffer.get().reset()
                .putBoolean("open", open)
                .putDouble("x", location.getX())
                .putDouble("y", location.getY())
                .putDouble("z", location.getZ());
        sink.writeFrame(87, viewerEntity, writer.getBuffer(), writer.getPosition());
    }

    // Returns true when the first opener arrives at this lid.
    private boolean incrementLidOpeners(String key) {
        // The compute lambda cannot assign a local variable, so a one-element array carries the
        // result out. An absent or zero count becomes 1 and returns true; a count of 2 becomes 3
        // and returns false.
        final boolean[] changed = new boolean[1];
        lidOpeners.compute(key, (k, current) -> {
            int openers = current == null ? 0 : current;
            if (openers <= 0) {
                changed[0] = true;
                return 1;
            }
            return openers + 1;
        });
        return changed[0];
    }

    // Returns true when the last opener leaves this lid.
    private boolean decrementLidOpeners(String key) {
        // A count of 2 becomes 1 and returns false, and a count of 1 removes the key and returns
        // true. An absent or non-positive count stays absent and returns false, so an unmatched
        // close never drives the count negative.
        final boolean[] changed = new boolean[1];
        lidOpeners.compute(key, (k, current) -> {
            int openers = current == null ? 0 : current;
            if (openers <= 0) {
                return null;
            }
            if (openers == 1) {
                changed[0] = true;
                return null;
            }
            return openers - 1;
        });
        return changed[0];
    }

    /**
     * Counter path used for viewers that are not Players, with no per-player state.
     */
    private boolean updateLidOpeners(Location location, boolean opening) {
        String key = lidKey(location);
        return opening ? incrementLidOpeners(key) : decrementLidOpeners(key);
    }

    /**
     * Builds the key from the world name and block coordinates, for example world|10|64|-3. Any
     * locations within the same block therefore share one counter, whatever their fractional
     * position.
     */
    private static String lidKey(Location location) {
        return location.getWorld().getName()
                + "|" + location.getBlockX()
                + "|" + location.getBlockY()
                + "|" + location.getBlockZ();
    }

    /**
     * Builds the common sound frame 64 with sound id, category, volume, pitch and exact
     * coordinates. It does no arena or suppression check of its own, so callers must run those
     * first.
     */
    private void emit(int sound, int category, double volume, double pitch,
                      Location location, int entityId) {
        LegacyEventWriter writer = payloadBuffer.get().reset()
                .putInt("sound", sound)
                .putInt("cat", category)
                .putDouble("vol", volume)
                .putDouble("pitch", pitch)
                .putDouble("x", location.getX())
                .putDouble("y", location.getY())
                .putDouble("z", location.getZ());
        sink.writeFrame(64, entityId, writer.getBuffer(), writer.getPosition());
    }

    /**
     * A location is inside only if it is non-null, has a world whose name equals the arena's world
     * name, and arena.contains accepts its coordinates.
     */
    private boolean isInArena(Location location) {
        return location != null
                && location.getWorld() != null
                && arena.getWorldName().equals(location.getWorld().getName())
                && arena.contains(location.getX(), location.getY(), location.getZ());
    }
}
