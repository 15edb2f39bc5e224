// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.scoreboard;

/** A scoreboard objective. */
public interface Objective {

    String getName();

    String getDisplayName();

    Score getScore(String entry);

    /** What the objective counts, e.g. {@code dummy} or {@code playerKillCount}. */
    String getCriteria();
}
