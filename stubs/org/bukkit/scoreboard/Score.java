// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.scoreboard;

/** One entry's score on an objective. */
public interface Score {

    boolean isScoreSet();

    int getScore();
}
