// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.scoreboard;

/** Hands out the server's scoreboards. */
public interface ScoreboardManager {

    /** The scoreboard players see unless a plug-in gives them another. */
    Scoreboard getMainScoreboard();
}
