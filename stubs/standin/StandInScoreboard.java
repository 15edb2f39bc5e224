// Stand-in of the Paper server for this project's tests and runs: the main scoreboard.
package standin;

import java.util.Collections;
import java.util.Set;

import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/**
 * The server's main scoreboard and its manager. Nothing on the stand-in server registers
 * objectives or teams, so it holds none.
 */
public final class StandInScoreboard implements ScoreboardManager, Scoreboard {

    @Override
    public Scoreboard getMainScoreboard() {
        return this;
    }

    @Override
    public Objective getObjective(final DisplaySlot slot) {
        return null;
    }

    @Override
    public Set<Objective> getObjectives() {
        return Collections.emptySet();
    }

    @Override
    public Set<Team> getTeams() {
        return Collections.emptySet();
    }

    @Override
    public Team getEntryTeam(final String entry) {
        return null;
    }

    @Override
    public Set<String> getEntries() {
        return Collections.emptySet();
    }
}
