// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.util.Vector;
import net.kyori.adventure.text.Component;
import org.bukkit.block.BlockFace;
import org.bukkit.util.BoundingBox;

/** Something in a world: a player, a mob, a dropped item. */
public interface Entity {

    /** The scheduler that runs tasks on the tick of the region holding this entity. */
    EntityScheduler getScheduler();

    /** The server-wide numeric id of this entity (the one in packets). */
    int getEntityId();

    UUID getUniqueId();

    EntityType getType();

    World getWorld();

    /** A copy of the current position. */
    Location getLocation();

    Vector getVelocity();

    boolean isOnGround();

    float getFallDistance();

    /** Ticks left burning; 0 or less when not on fire. */
    int getFireTicks();

    /** The entity this one rides, or {@code null}. */
    Entity getVehicle();

    boolean isInsideVehicle();

    boolean isDead();

    /** Alive and still in its world. */
    boolean isValid();

    /** The name tag, or {@code null}. */
    String getCustomName();

    /** The other entities within the given distances along each axis. */
    List<Entity> getNearbyEntities(double x, double y, double z);

    /** The values plug-ins attached under {@code key}. */
    List<MetadataValue> getMetadata(String key);

    boolean hasMetadata(String key);

    /** Copies the current position into {@code loc} and returns it ({@code null}: returns null). */
    Location getLocation(Location loc);

    /** The box the entity fills. */
    BoundingBox getBoundingBox();

    /** The horizontal direction the entity faces. */
    BlockFace getFacing();

    Pose getPose();

    boolean isGlowing();

    /** Ticks spent in powder snow. */
    int getFreezeTicks();

    /** The name tag as a component, or {@code null}. */
    Component customName();
}
