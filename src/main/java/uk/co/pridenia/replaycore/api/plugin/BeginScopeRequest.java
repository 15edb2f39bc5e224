/*
 * Immutable value that carries everything needed to begin a match scope, built through the nested
 * Builder. builder() fixes the five identifying strings, optional setters collect the collections,
 * the competition placement, the metadata and the external recording link, and build() snapshots
 * them into the request. Only the idempotency key is checked for null; the other identifying
 * strings and every scalar optional may be null. Each collection is copied at build time and
 * wrapped read-only, so later changes to a list, set or map handed to the builder do not reach a
 * built request.
 */
package uk.co.pridenia.replaycore.api.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Request to begin a match scope. A repeated request with the same idempotency key returns the
 * scope begun first.
 */
public final class BeginScopeRequest {
    private final String idempotencyKey;
    private final String externalMatchId;
    private final String category;
    private final String mode;
    private final String policyId;
    private final List<String> worlds;
    private final List<ReplayParticipant> participants;
    private final List<ReplayTeam> teams;
    private final Set<UUID> spectators;
    private final String competitionId;
    private final String seriesId;
    private final String roundId;
    private final String bracketMatchId;
    /**
     * gameNumber and bestOf are boxed so that null can mean unset, where an int would default to
     * 0.
     */
    private final Integer gameNumber;
    private final Integer bestOf;
    private final String partyEventId;
    private final Map<String, String> metadata;
    private final String externalRecordingIntegrationKey;
    private final String externalRecordingId;

    /**
     * Runs only from Builder.build(), so each request reflects the builder's state at that moment,
     * and two build() calls give two independent requests.
     */
    private BeginScopeRequest(final Builder builder) {
        this.idempotencyKey = builder.idempotencyKey;
        this.externalMatchId = builder.externalMatchId;
        this.category = builder.category;
        this.mode = builder.mode;
        this.policyId = builder.policyId;
        // Copying into a new ArrayList before wrapping detaches the request from the caller's
        // list; wrapping alone would give a read-only view that still shows the caller's later
        // edits.
        this.worlds = Collections.unmodifiableList(new ArrayList<>(builder.worlds));
        this.participants = Collections.unmodifiableList(new ArrayList<>(builder.participants));
        this.teams = Collections.unmodifiableList(new ArrayList<>(builder.teams));
        // LinkedHashSet keeps the spectators in the order the source set iterated them.
        this.spectators = Collections.unmodifiableSet(new LinkedHashSet<>(builder.spectators));
        this.competitionId = builder.competitionId;
        this.seriesId = builder.seriesId;
        this.roundId = builder.roundId;
        this.bracketMatchId = builder.bracketMatchId;
        this.gameNumber = builder.gameNumber;
        this.bestOf = builder.bestOf;
        this.partyEventId = builder.partyEventId;
        // LinkedHashMap keeps the iteration order of the caller's metadata map in the copy.
        this.metadata = Collections.unmodifiableMap(new LinkedHashMap<>(builder.metadata));
        this.externalRecordingIntegrationKey = builder.externalRecordingIntegrationKey;
        this.externalRecordingId = builder.externalRecordingId;
    }

    /**
     * @param idempotencyKey key that makes a retried begin return the same scope, non-null
     * @param externalMatchId the integrator's match id
     * @param category replay category
     * @param mode game mode
     * @param policyId capture policy id
     */
    public static Builder builder(final String idempotencyKey, final String externalMatchId,
            final String category, final String mode, final String policyId) {
        // Hands straight to the private Builder constructor, which is where a null idempotency key
        // is rejected; the other four arguments are stored as given, null included.
        return new Builder(idempotencyKey, externalMatchId, category, mode, policyId);
    }

    public String idempotencyKey() {
        return idempotencyKey;
    }

    public String externalMatchId() {
        return externalMatchId;
    }

    public String category() {
        return category;
    }

    public String mode() {
        return mode;
    }

    public String policyId() {
        return policyId;
    }

    /** @return immutable world names, never null */
    public List<String> worlds() {
        return worlds;
    }

    /** @return immutable participants, never null */
    public List<ReplayParticipant> participants() {
        return participants;
    }

    /** @return immutable teams, never null */
    public List<ReplayTeam> teams() {
        return teams;
    }

    /** @return immutable spectator UUIDs, never null */
    public Set<UUID> spectators() {
        return spectators;
    }

    public String competitionId() {
        return competitionId;
    }

    public String seriesId() {
        return seriesId;
    }

    public String roundId() {
        return roundId;
    }

    public String bracketMatchId() {
        return bracketMatchId;
    }

    public Integer gameNumber() {
        return gameNumber;
    }

    public Integer bestOf() {
        return bestOf;
    }

    public String partyEventId() {
        return partyEventId;
    }

    /** @return immutable metadata, never null */
    public Map<String, String> metadata() {
        return metadata;
    }

    /** @return integration key of the external recording this scope records, or null */
    public String externalRecordingIntegrationKey() {
        return externalRecordingIntegrationKey;
    }

    /** @return the integrator's id of the external recording, or null */
    public String externalRecordingId() {
        return externalRecordingId;
    }

    /** Builder of {@link BeginScopeRequest}; null collections are treated as empty. */
    public static final class Builder {
        private final String idempotencyKey;
        private final String externalMatchId;
        private final String category;
        private final String mode;
        private final String policyId;
        /**
         * Defaults are shared immutable empty collections, so a request built without calling a
         * setter gets an empty collection, never null.
         */
        private List<String> worlds = Collections.emptyList();
        private List<ReplayParticipant> participants = Collections.emptyList();
        private List<ReplayTeam> teams = Collections.emptyList();
        private Set<UUID> spectators = Collections.emptySet();
        private String competitionId;
        private String seriesId;
        private String roundId;
        private String bracketMatchId;
        private Integer gameNumber;
        private Integer bestOf;
        private String partyEventId;
        private Map<String, String> metadata = Collections.emptyMap();
        private String externalRecordingIntegrationKey;
        private String externalRecordingId;

        /**
         * Private, so builder(...) is the only way to obtain a Builder.
         */
        private Builder(final String idempotencyKey, final String externalMatchId, final String category,
                final String mode, final String policyId) {
            // Fails fast with NullPointerException before any setter can run.
            this.idempotencyKey = Objects.requireNonNull(idempotencyKey, "idempotencyKey must not be null");
            this.externalMatchId = externalMatchId;
            this.category = category;
            this.mode = mode;
            this.policyId = policyId;
        }

        public Builder worlds(final List<String> value) {
            // Stores the caller's list by reference, and the copy happens only at build time, so
            // edits made to it before build() are still picked up. Example: passing a list, then
            // adding "arena2" to it, then calling build() gives a request whose worlds include
            // "arena2".
            this.worlds = value == null ? Collections.<String>emptyList() : value;
            return this;
        }

        public Builder participants(final List<ReplayParticipant> value) {
            this.participants = value == null ? Collections.<ReplayParticipant>emptyList() : value;
            return this;
        }

        public Builder teams(final List<ReplayTeam> value) {
            this.teams = value == null ? Collections.<ReplayTeam>emptyList() : value;
            return this;
        }

        /**
         * Null resets to the empty set, the same as never calling this setter.
         */
        public Builder spectators(final Set<UUID> value) {
            this.spectators = value == null ? Collections.<UUID>emptySet() : value;
            return this;
        }

        /** Sets where the match sits in a competition; every value may be null. */
        public Builder competitionHierarchy(final String competitionId, final String seriesId,
                final String roundId, final String bracketMatchId, final Integer gameNumber,
                final Integer bestOf, final String partyEventId) {
            // Overwrites all seven fields at once, so a second call replaces earlier values and
            // resets to null any argument passed as null.
            this.competitionId = competitionId;
            this.seriesId = seriesId;
            this.roundId = roundId;
            this.bracketMatchId = bracketMatchId;
            this.gameNumber = gameNumber;
            this.bestOf = bestOf;
            this.partyEventId = partyEventId;
            return this;
        }

        public Builder metadata(final Map<String, String> value) {
            this.metadata = value == null ? Collections.<String, String>emptyMap() : value;
            return this;
        }

        /** Links the scope to an external recording, see {@link ReplayCoreExternalSubjectApi}. */
        public Builder externalRecording(final String integrationKey, final String externalRecordingId) {
            // Either value may be null; nothing checks that both are set together.
            this.externalRecordingIntegrationKey = integrationKey;
            this.externalRecordingId = externalRecordingId;
            return this;
        }

        /**
         * Can be called more than once; each call copies the current collections anew.
         */
        public BeginScopeRequest build() {
            return new BeginScopeRequest(this);
        }
    }
}
