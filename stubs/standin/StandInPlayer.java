// Stand-in of the Paper server for this project's tests and runs: an online player.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Pose;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * A player with a name, an offline-mode UUID, a client locale ({@code en_us} unless set), operator
 * status, explicit permissions, the messages it was sent, and the inventory it has open.
 */
public final class StandInPlayer implements Player {

    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final List<String> messages = new ArrayList<>();
    private final List<Component> components = new ArrayList<>();
    private final List<BaseComponent[]> bungeeMessages = new ArrayList<>();
    private Player killer;
    private final Map<String, Boolean> permissions = new HashMap<>();
    private String locale = "en_us";
    private boolean op;
    private Inventory open;
    private ItemStack cursor;

    StandInPlayer(final StandInServer server, final String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.entityScheduler();
    }

    @Override
    public String getLocale() {
        return locale;
    }

    /** Sets the locale the client reports, e.g. {@code fr_fr}. */
    public void setLocale(final String locale) {
        this.locale = locale;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(final boolean op) {
        this.op = op;
    }

    /** Grants ({@code true}) or denies ({@code false}) {@code permission} explicitly; {@code null} drops the grant. */
    public void setPermission(final String permission, final Boolean value) {
        if (value == null) {
            permissions.remove(permission);
        } else {
            permissions.put(permission, value);
        }
    }

    @Override
    public boolean hasPermission(final String permission) {
        return server.permits(op, permissions, permission);
    }

    @Override
    public void sendMessage(final String message) {
        messages.add(message);
        server.print("[to " + name + "] " + message);
    }

    /** Every message this player was sent, oldest first. */
    public List<String> messages() {
        return Collections.unmodifiableList(messages);
    }

    /**
     * Opens at once with no InventoryOpenEvent fired, so no listener can cancel it, unlike Paper.
     */
    @Override
    public void openInventory(final Inventory inventory) {
        open = inventory;
        server.print("[to " + name + "] opened " + inventory);
    }

    @Override
    public void closeInventory() {
        if (open != null) {
            open = null;
            server.print("[to " + name + "] closed the inventory");
        }
    }

    /** The top inventory of the window this player has open, or {@code null}. */
    public Inventory openedInventory() {
        return open;
    }

    /** The item held on the cursor after an uncancelled click, or {@code null}. */
    public ItemStack cursor() {
        return cursor;
    }

    void setCursor(final ItemStack item) {
        cursor = item;
    }

    @Override
    public boolean performCommand(final String command) {
        return server.dispatch(this, command);
    }

    // ---- the player in the world: plain state, changed through the setters below ------------
    /** Entity ids are handed out in join order, from 1. */
    private static final AtomicInteger NEXT_ENTITY_ID = new AtomicInteger();

    /** Eye height of a standing player. */
    private static final double EYE_HEIGHT = 1.62;

    private final int entityId = NEXT_ENTITY_ID.incrementAndGet();

    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);

    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();

    private final List<String> pluginMessages = new ArrayList<>();

    private Location location;

    private Vector velocity = new Vector();

    private GameMode gameMode = GameMode.SURVIVAL;

    private boolean sneaking;

    private boolean sprinting;

    private double health = 20.0;

    /** Where the player stands: set by {@link #teleport}; before that the first world's spawn. */
    private Location position() {
        if (location == null) {
            final List<World> worlds = server.getWorlds();
            location = worlds.isEmpty() ? new Location(null, 0.5, 64.0, 0.5) : worlds.get(0).getSpawnLocation();
        }
        return location;
    }

    /** Moves the player to {@code to}. */
    public void teleport(final Location to) {
        // Moves the player with no PlayerTeleportEvent fired, unlike Paper, so listeners never see
        // or cancel the move.
        location = to.clone();
    }

    public void setVelocity(final Vector to) {
        velocity = to.clone();
    }

    public void setSneaking(final boolean value) {
        sneaking = value;
    }

    public void setSprinting(final boolean value) {
        sprinting = value;
    }

    /**
     * Any value is kept, even below 0 or above 20; Paper throws IllegalArgumentException for
     * health outside 0 to the max health.
     */
    public void setHealth(final double value) {
        health = value;
    }

    public void setGameMode(final GameMode mode) {
        gameMode = mode;
    }

    /** Attaches {@code value} under {@code key}, as a plug-in would. */
    public void setMetadata(final String key, final MetadataValue value) {
        // Appends every value, even a second one from the same plug-in, which Bukkit's metadata
        // store would replace instead.
        metadata.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /** Every plug-in message sent to this player's client, as {@code channel:byte count}. */
    public List<String> pluginMessages() {
        return Collections.unmodifiableList(pluginMessages);
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public World getWorld() {
        return position().getWorld();
    }

    @Override
    public Location getLocation() {
        return position().clone();
    }

    @Override
    public Location getLocation(final Location loc) {
        if (loc == null) {
            return null;
        }
        final Location at = position();
        loc.setWorld(at.getWorld());
        loc.setX(at.getX());
        loc.setY(at.getY());
        loc.setZ(at.getZ());
        loc.setYaw(at.getYaw());
        loc.setPitch(at.getPitch());
        return loc;
    }

    @Override
    public Location getEyeLocation() {
        final Location eye = getLocation();
        eye.setY(eye.getY() + EYE_HEIGHT);
        return eye;
    }

    @Override
    public double getEyeHeight() {
        return EYE_HEIGHT;
    }

    @Override
    public BoundingBox getBoundingBox() {
        final Location at = position();
        final double height = sneaking ? 1.5 : 1.8;
        return new BoundingBox(at.getX() - 0.3, at.getY(), at.getZ() - 0.3,
                at.getX() + 0.3, at.getY() + height, at.getZ() + 0.3);
    }

    @Override
    public BlockFace getFacing() {
        final float yaw = (position().getYaw() % 360 + 360) % 360;
        if (yaw >= 45 && yaw < 135) {
            return BlockFace.WEST;
        }
        if (yaw >= 135 && yaw < 225) {
            return BlockFace.NORTH;
        }
        if (yaw >= 225 && yaw < 315) {
            return BlockFace.EAST;
        }
        return BlockFace.SOUTH;
    }

    @Override
    public float getBodyYaw() {
        return position().getYaw();
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    /**
     * Read from the velocity alone, so any vertical speed counts as airborne; Paper takes the
     * on-ground flag from the player's reported movement.
     */
    @Override
    public boolean isOnGround() {
        return velocity.getY() == 0.0;
    }

    /**
     * Always 0 here, as are the fire and freeze ticks below; Paper tracks them as the player
     * falls, burns or freezes.
     */
    @Override
    public float getFallDistance() {
        return 0f;
    }

    @Override
    public int getFireTicks() {
        return 0;
    }

    @Override
    public int getFreezeTicks() {
        return 0;
    }

    @Override
    public Pose getPose() {
        return health <= 0 ? Pose.DYING : sneaking ? Pose.SNEAKING : Pose.STANDING;
    }

    @Override
    public boolean isGlowing() {
        return false;
    }

    @Override
    public boolean isInvisible() {
        return false;
    }

    @Override
    public Entity getVehicle() {
        return null;
    }

    @Override
    public boolean isInsideVehicle() {
        return false;
    }

    @Override
    public boolean isDead() {
        return health <= 0;
    }

    @Override
    public boolean isValid() {
        return isOnline() && !isDead();
    }

    @Override
    public String getCustomName() {
        return null;
    }

    @Override
    public Component customName() {
        return null;
    }

    @Override
    public Component displayName() {
        return Component.text(name);
    }

    /**
     * Only other online players are found; Paper also returns every other kind of entity within
     * the box.
     */
    @Override
    public List<Entity> getNearbyEntities(final double x, final double y, final double z) {
        final Location at = position();
        final List<Entity> near = new ArrayList<>();
        for (final StandInPlayer other : server.players()) {
            final Location there = other.position();
            if (other != this && there.getWorld() == at.getWorld()
                    && Math.abs(there.getX() - at.getX()) <= x && Math.abs(there.getY() - at.getY()) <= y
                    && Math.abs(there.getZ() - at.getZ()) <= z) {
                near.add(other);
            }
        }
        return near;
    }

    @Override
    public List<MetadataValue> getMetadata(final String key) {
        final List<MetadataValue> values = metadata.get(key);
        return values == null ? Collections.<MetadataValue>emptyList() : Collections.unmodifiableList(values);
    }

    @Override
    public boolean hasMetadata(final String key) {
        return metadata.containsKey(key);
    }

    @Override
    public double getHealth() {
        return health;
    }

    /**
     * Fixed at 20 whatever the max-health attribute says.
     */
    @Override
    public double getMaxHealth() {
        return 20.0;
    }

    @Override
    public double getAbsorptionAmount() {
        return 0.0;
    }

    @Override
    public int getRemainingAir() {
        return getMaximumAir();
    }

    @Override
    public int getMaximumAir() {
        return 300;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    /** Sets the player who dealt the killing blow, as the server does when a player kills this one; {@code null} for none. */
    public void setKiller(final Player killer) {
        this.killer = killer;
    }

    @Override
    public Collection<PotionEffect> getActivePotionEffects() {
        return Collections.emptyList();
    }

    @Override
    public EntityEquipment getEquipment() {
        return inventory;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemInHand() {
        return inventory.getItemInMainHand();
    }

    @Override
    public boolean hasActiveItem() {
        return false;
    }

    @Override
    public ItemStack getActiveItem() {
        return new ItemStack(Material.AIR);
    }

    @Override
    public EquipmentSlot getActiveItemHand() {
        return EquipmentSlot.HAND;
    }

    @Override
    public int getActiveItemRemainingTime() {
        return 0;
    }

    @Override
    public int getActiveItemUsedTime() {
        return 0;
    }

    @Override
    public boolean isHandRaised() {
        return false;
    }

    @Override
    public boolean isRiptiding() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }

    @Override
    public boolean isSleeping() {
        return false;
    }

    @Override
    public float getAttackCooldown() {
        return 1.0f;
    }

    @Override
    public GameMode getGameMode() {
        return gameMode;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public boolean isSprinting() {
        return sprinting;
    }

    @Override
    public float getExp() {
        return 0f;
    }

    @Override
    public int getLevel() {
        return 0;
    }

    @Override
    public int getFoodLevel() {
        return 20;
    }

    @Override
    public float getSaturation() {
        return 5.0f;
    }

    @Override
    public int getPing() {
        return 0;
    }

    @Override
    public Scoreboard getScoreboard() {
        return server.getScoreboardManager() == null ? null : server.getScoreboardManager().getMainScoreboard();
    }

    @Override
    public boolean isOnline() {
        return server.players().contains(this);
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public void sendMessage(final Component message) {
        components.add(message);
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    /** Every component message this player was sent (click events kept), oldest first. */
    public List<Component> components() {
        return Collections.unmodifiableList(components);
    }

    /** Every Bungee chat message this player was sent through spigot() (click events kept), oldest first. */
    public List<BaseComponent[]> bungeeMessages() {
        return Collections.unmodifiableList(bungeeMessages);
    }

    /**
     * Records every message with no check that the source registered the channel for sending;
     * Paper throws then, and drops messages on channels the client did not register.
     */
    @Override
    public void sendPluginMessage(final Plugin source, final String channel, final byte[] message) {
        pluginMessages.add(channel + ":" + message.length);
    }

    @Override
    public Player.Spigot spigot() {
        return new Player.Spigot() {
            @Override
            public void sendMessage(final BaseComponent... components) {
                bungeeMessages.add(components.clone());
                StandInPlayer.this.sendMessage(BaseComponent.toLegacyText(components));
            }
        };
    }
}
