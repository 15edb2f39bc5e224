// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.util;

/** An armour stand pose angle in radians (x, y, z). */
public class EulerAngle {

    private final double x;
    private final double y;
    private final double z;

    public EulerAngle(final double x, final double y, final double z) {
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
}
