// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

/** A world's border: centre, size and warnings. */
public interface WorldBorder {

    Location getCenter();

    /** The side length in blocks. */
    double getSize();

    /** Damage per block per second outside the border and its buffer. */
    double getDamageAmount();

    double getDamageBuffer();

    int getWarningDistance();

    int getWarningTime();
}
