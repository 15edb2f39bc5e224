// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.plugin;

/** Which of several providers of one service wins: the highest. */
public enum ServicePriority {
    Lowest, Low, Normal, High, Highest
}
