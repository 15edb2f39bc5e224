// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block.sign;

/** The front or back of a sign. */
public enum Side {
    FRONT,
    BACK
}
