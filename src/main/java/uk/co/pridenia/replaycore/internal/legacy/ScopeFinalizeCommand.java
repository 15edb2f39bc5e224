/*
 * Describes one ended scope as final fields that the single constructor sets once and plain
 * getters return; there are no setters or copy methods. The object never changes after
 * construction, apart from changes the caller makes to the collections it passed in. Scalar
 * fields, including the boxed player and team counts, are stored as given and may be null. The six
 * collection arguments must be non-null.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import uk.co.pridenia.replaycore.api.plugin.ReplayParticipant;
import uk.co.pridenia.replaycore.api.plugin.ReplayTeam;
import uk.co.pridenia.replaycore.internal.modern.ScopeSegment;

/**
 * Immutable input for finalizing an ended scope, built by {@link MatchScopeService} and spooled
 * in its outbox until {@link CloudRegistrar#finishScope} succeeds. Collections are read-only
 * views of the caller's objects. The seven descriptive fields after the spectators carry the
 * scope's competition hierarchy, which {@link CloudRegistrar} passes on in the same order.
 */
public final class ScopeFinalizeCommand {
    /**
     * The object keeps this key for its whole life, so every read of one spooled command returns
     * the same key across repeated finishScope attempts.
     */
    private final String idempotencyKey;
    private final String collectionId;
    private final String scopeId;
    private final String externalMatchId;
    private final String category;
    private final String mode;
    private final String policyId;
    private final List<String> worlds;
    private final List<ReplayParticipant> participants;
    private final List<ReplayTeam> teams;
    private final Set<UUID> spectators;
    private final String title;
    private final String ownerName;
    private final String sourceVersion;
    private final String gameVersion;
    /**
     * Boxed so a count can be absent; unboxing a null here throws NullPointerException, so readers
     * must test for null first.
     */
    private final Integer playerCount;
    private final Integer teamCount;
    private final String recordingVersion;
    private final Map<String, String> metadata;
    private final List<ScopeSegment> segments;
    /**
     * Both ticks are stored exactly as given; the constructor does not check that the start comes
     * before the end.
     */
    private final long windowStartTick;
    private final long windowEndTick;
    private final String integrationKey;
    private final String externalRecordingId;

    /**
     * Arguments are positional, and many neighbours share a type, for example the four Strings
     * from title through gameVersion, so swapping two of them still compiles; callers must keep
     * this exact order.
     */
    public ScopeFinalizeCommand(String idempotencyKey, String collectionId, String scopeId,
                                String externalMatchId, String category, String mode, String policyId,
                                List<String> worlds, List<ReplayParticipant> participants,
                                List<ReplayTeam> teams, Set<UUID> spectators, String title,
                                String ownerName, String sourceVersion, String gameVersion,
                                Integer playerCount, Integer teamCount, String recordingVersion,
                                Map<String, String> metadata, List<ScopeSegment> segments,
                                long windowStartTick, long windowEndTick, String integrationKey,
                                String externalRecordingId) {
        this.idempotencyKey = idempotencyKey;
        this.collectionId = collectionId;
        this.scopeId = scopeId;
        this.externalMatchId = externalMatchId;
        this.category = category;
        this.mode = mode;
        this.policyId = policyId;
        // Collections.unmodifiableList throws NullPointerException on a null argument, so each
        // wrap here also acts as a null check; an empty collection is the way to pass none.
        this.worlds = Collections.unmodifiableList(worlds);
        this.participants = Collections.unmodifiableList(participants);
        this.teams = Collections.unmodifiableList(teams);
        this.spectators = Collections.unmodifiableSet(spectators);
        this.title = title;
        this.ownerName = ownerName;
        this.sourceVersion = sourceVersion;
        this.gameVersion = gameVersion;
        this.playerCount = playerCount;
        this.teamCount = teamCount;
        this.recordingVersion = recordingVersion;
        // The view blocks put and remove through getMetadata, but entries the caller later adds to
        // its own map still show up here.
        this.metadata = Collections.unmodifiableMap(metadata);
        this.segments = Collections.unmodifiableList(segments);
        this.windowStartTick = windowStartTick;
        this.windowEndTick = windowEndTick;
        this.integrationKey = integrationKey;
        this.externalRecordingId = externalRecordingId;
    }

    /**
     * The collection getters return the stored views directly, so any attempt to modify what they
     * return throws UnsupportedOperationException.
     */
    public String getIdempotencyKey() { return idempotencyKey; }
    public String getCollectionId() { return collectionId; }
    public String getScopeId() { return scopeId; }
    public String getExternalMatchId() { return externalMatchId; }
    public String getCategory() { return category; }
    public String getMode() { return mode; }
    public String getPolicyId() { return policyId; }
    public List<String> getWorlds() { return worlds; }
    public List<ReplayParticipant> getParticipants() { return participants; }
    public List<ReplayTeam> getTeams() { return teams; }
    public Set<UUID> getSpectators() { return spectators; }
    public String getTitle() { return title; }
    public String getOwnerName() { return ownerName; }
    public String getSourceVersion() { return sourceVersion; }
    public String getGameVersion() { return gameVersion; }
    public Integer getPlayerCount() { return playerCount; }
    public Integer getTeamCount() { return teamCount; }
    public String getRecordingVersion() { return recordingVersion; }
    public Map<String, String> getMetadata() { return metadata; }
    public List<ScopeSegment> getSegments() { return segments; }
    public long getWindowStartTick() { return windowStartTick; }
    public long getWindowEndTick() { return windowEndTick; }
    /** The external recording's integration key, or {@code null} when none was named. */
    public String getIntegrationKey() { return integrationKey; }
    /** The external recording's id, or {@code null} when none was named. */
    public String getExternalRecordingId() { return externalRecordingId; }
}
