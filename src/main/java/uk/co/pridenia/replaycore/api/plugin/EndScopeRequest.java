package uk.co.pridenia.replaycore.api.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Request to end a match scope, with final participants, teams and metadata merged into the scope.
 */
public final class EndScopeRequest {
    private final String idempotencyKey;
    private final List<ReplayParticipant> participants;
    private final List<ReplayTeam> teams;
    private final Map<String, String> metadata;

    private EndScopeRequest(final Builder builder) {
        this.idempotencyKey = builder.idempotencyKey;
        this.participants = Collections.unmodifiableList(new ArrayList<>(builder.participants));
        this.teams = Collections.unmodifiableList(new ArrayList<>(builder.teams));
        this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(builder.metadata));
    }

    /**
     * @param idempotencyKey key that makes a retried end return the same result, non-null
     */
    public static Builder builder(final String idempotencyKey) {
        return new Builder(idempotencyKey);
    }

    public String idempotencyKey() {
        return idempotencyKey;
    }

    /** @return immutable participants, never null */
    public List<ReplayParticipant> participants() {
        return participants;
    }

    /** @return immutable teams, never null */
    public List<ReplayTeam> teams() {
        return teams;
    }

    /** @return immutable metadata, never null */
    public Map<String, String> metadata() {
        return metadata;
    }

    /** Builder of {@link EndScopeRequest}; null collections are treated as empty. */
    public static final class Builder {
        private final String idempotencyKey;
        private List<ReplayParticipant> participants = Collections.emptyList();
        private List<ReplayTeam> teams = Collections.emptyList();
        private Map<String, String> metadata = Collections.emptyMap();

        private Builder(final String idempotencyKey) {
            this.idempotencyKey = Objects.requireNonNull(idempotencyKey, "idempotencyKey must not be null");
        }

        public Builder participants(final List<ReplayParticipant> value) {
            this.participants = value == null ? Collections.<ReplayParticipant>emptyList() : value;
            return this;
        }

        public Builder teams(final List<ReplayTeam> value) {
            this.teams = value == null ? Collections.<ReplayTeam>emptyList() : value;
            return this;
        }

        public Builder metadata(final Map<String, String> value) {
            this.metadata = value == null ? Collections.<String, String>emptyMap() : value;
            return this;
        }

        public EndScopeRequest build() {
            return new EndScopeRequest(this);
        }
    }
}
