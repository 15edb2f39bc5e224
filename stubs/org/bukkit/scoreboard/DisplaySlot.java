// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.scoreboard;

/** Where an objective is shown. */
public enum DisplaySlot {
    SIDEBAR
}
