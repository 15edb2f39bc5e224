package uk.co.pridenia.replaycore.api.plugin;

import java.util.Objects;

/**
 * A team in a match scope.
 */
public final class ReplayTeam {
    private final String teamId;
    private final String name;
    private final String result;
    private final Integer placement;

    /**
     * @param teamId team key, non-null
     * @param name display name; may be null
     * @param result the team's result; may be null
     * @param placement final placement; may be null
     */
    public ReplayTeam(final String teamId, final String name, final String result, final Integer placement) {
        this.teamId = Objects.requireNonNull(teamId, "teamId must not be null");
        this.name = name;
        this.result = result;
        this.placement = placement;
    }

    public String teamId() {
        return teamId;
    }

    public String name() {
        return name;
    }

    public String result() {
        return result;
    }

    public Integer placement() {
        return placement;
    }
}
