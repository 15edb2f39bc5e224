// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.scoreboard;

import java.util.Set;

/** A scoreboard: objectives, teams, entries. */
public interface Scoreboard {

    /** The objective shown in {@code slot}, or {@code null}. */
    Objective getObjective(DisplaySlot slot);

    Set<Team> getTeams();

    /** Every entry with a score on any objective. */
    Set<String> getEntries();

    Set<Objective> getObjectives();

    /** The team {@code entry} is on, or {@code null}. */
    Team getEntryTeam(String entry);
}
