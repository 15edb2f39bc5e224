// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

/** A position in a world, with a look direction (yaw, pitch). */
public class Location implements Cloneable {

    /**
     * Held as a plain reference in this stub, unlike Bukkit, which keeps the world weakly so that
     * getWorld throws once the world has been unloaded; here getWorld always returns it.
     */
    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(final World world, final double x, final double y, final double z) {
        this(world, x, y, z, 0.0F, 0.0F);
    }

    public Location(final World world, final double x, final double y, final double z,
                    final float yaw, final float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    /** The block coordinate holding this position (rounded down). */
    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    @Override
    public Location clone() {
        try {
            return (Location) super.clone();
        } catch (final CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public String toString() {
        return "Location{world=" + world + ",x=" + x + ",y=" + y + ",z=" + z + ",yaw=" + yaw + ",pitch=" + pitch + "}";
    }

    public void setWorld(final World to) {
        world = to;
    }

    public void setX(final double to) {
        x = to;
    }

    public void setY(final double to) {
        y = to;
    }

    public void setZ(final double to) {
        z = to;
    }

    public void setYaw(final float to) {
        yaw = to;
    }

    public void setPitch(final float to) {
        pitch = to;
    }
}
