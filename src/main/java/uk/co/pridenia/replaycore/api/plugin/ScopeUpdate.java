package uk.co.pridenia.replaycore.api.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Changes to an open match scope. Empty parts leave the scope unchanged.
 */
public final class ScopeUpdate {
    private final List<ReplayParticipant> participantsJoined;
    private final Set<UUID> participantsLeft;
    private final List<ReplayTeam> teams;
    private final Map<String, String> metadata;

    /**
     * Every argument may be null, which is treated as empty.
     *
     * @param participantsJoined participants added or replaced
     * @param participantsLeft UUIDs of participants removed
     * @param teams teams added or replaced
     * @param metadata metadata entries added or replaced
     */
    public ScopeUpdate(final List<ReplayParticipant> participantsJoined, final Set<UUID> participantsLeft,
            final List<ReplayTeam> teams, final Map<String, String> metadata) {
        this.participantsJoined = participantsJoined == null
                ? Collections.<ReplayParticipant>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(participantsJoined));
        this.participantsLeft = participantsLeft == null
                ? Collections.<UUID>emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(participantsLeft));
        this.teams = teams == null
                ? Collections.<ReplayTeam>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(teams));
        this.metadata = metadata == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(metadata));
    }

    public List<ReplayParticipant> participantsJoined() {
        return participantsJoined;
    }

    public Set<UUID> participantsLeft() {
        return participantsLeft;
    }

    public List<ReplayTeam> teams() {
        return teams;
    }

    public Map<String, String> metadata() {
        return metadata;
    }
}
