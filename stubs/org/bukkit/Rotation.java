// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

/** The eight rotations of an item in an item frame, clockwise in 45-degree steps. */
public enum Rotation {
    NONE, CLOCKWISE_45, CLOCKWISE, CLOCKWISE_135, FLIPPED, FLIPPED_45, COUNTER_CLOCKWISE, COUNTER_CLOCKWISE_45
}
