// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.util;

/** A 3D vector (velocities, directions). */
public class Vector implements Cloneable {

    protected double x;
    protected double y;
    protected double z;

    public Vector() {
        this(0.0, 0.0, 0.0);
    }

    public Vector(final double x, final double y, final double z) {
        this.x = x;
        this.y = y;
        this.z = z;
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

    /** Subtracts {@code other} from this vector in place and returns this vector. */
    public Vector subtract(final Vector other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }

    @Override
    public Vector clone() {
        try {
            return (Vector) super.clone();
        } catch (final CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public String toString() {
        return x + "," + y + "," + z;
    }
}
