package uk.co.pridenia.replaycore.api.plugin;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * A player taking part in a match scope.
 */
public final class ReplayParticipant {
    private final UUID uuid;
    private final String username;
    private final String teamId;
    private final ParticipantRole role;
    private final Instant joinedAt;
    private final Instant leftAt;
    private final String result;

    /**
     * @param uuid player UUID, non-null
     * @param username player name; may be null
     * @param teamId team key, see {@link ReplayTeam#teamId()}; may be null
     * @param role participant role, non-null
     * @param joinedAt when the player joined; may be null
     * @param leftAt when the player left; may be null
     * @param result the player's result, e.g. "win"; may be null
     */
    public ReplayParticipant(final UUID uuid, final String username, final String teamId,
            final ParticipantRole role, final Instant joinedAt, final Instant leftAt, final String result) {
        this.uuid = Objects.requireNonNull(uuid, "uuid must not be null");
        this.username = username;
        this.teamId = teamId;
        this.role = Objects.requireNonNull(role, "role must not be null");
        this.joinedAt = joinedAt;
        this.leftAt = leftAt;
        this.result = result;
    }

    public UUID uuid() {
        return uuid;
    }

    public String username() {
        return username;
    }

    public String teamId() {
        return teamId;
    }

    public ParticipantRole role() {
        return role;
    }

    public Instant joinedAt() {
        return joinedAt;
    }

    public Instant leftAt() {
        return leftAt;
    }

    public String result() {
        return result;
    }
}
