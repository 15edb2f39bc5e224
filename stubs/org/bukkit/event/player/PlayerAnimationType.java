// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.event.player;

/** The arm animations a client sends. */
public enum PlayerAnimationType {
    ARM_SWING
}
