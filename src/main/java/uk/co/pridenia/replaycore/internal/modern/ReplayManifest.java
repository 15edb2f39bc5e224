package uk.co.pridenia.replaycore.internal.modern;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import uk.co.pridenia.replaycore.api.plugin.ReplayParticipant;
import uk.co.pridenia.replaycore.api.plugin.ReplayTeam;

/**
 * Immutable coverage snapshot of an open scope, sent to the cloud at begin and again after each
 * archive rotation. The sealed segments are carried in {@link #getSegments()}; the archive the
 * scope is still being recorded into is the open replay segment ({@link #getReplayArchiveId()}
 * from {@link #getReplayStartTick()}). The descriptive fields and the external pair have the same
 * names and order as in {@link ScopeFinalizeCommand}.
 */
public final class ReplayManifest {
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
    private final String replayTitle;
    private final String mapName;
    private final String gameVersion;
    private final String serverName;
    private final Integer maxPlayers;
    private final Integer durationTicks;
    private final String sourceLabel;
    private final Map<String, String> metadata;
    private final long startTick;
    private final List<ScopeSegment> segments;
    private final String replayArchiveId;
    private final long replayStartTick;
    private final Long replaySegmentFirstTick;
    private final String externalArchiveId;
    private final String externalSegmentId;

    /**
     * @throws IllegalArgumentException when {@code replayArchiveId} is blank: without an archive
     *                                  being recorded there is nothing for the scope to cover
     */
    public ReplayManifest(String idempotencyKey,
                          String collectionId,
                          String scopeId,
                          String externalMatchId,
                          String category,
                          String mode,
                          String policyId,
                          List<String> worlds,
                          List<ReplayParticipant> participants,
                          List<ReplayTeam> teams,
                          Set<UUID> spectators,
                          String replayTitle,
                          String mapName,
                          String gameVersion,
                          String serverName,
                          Integer maxPlayers,
                          Integer durationTicks,
                          String sourceLabel,
                          Map<String, String> metadata,
                          long startTick,
                          List<ScopeSegment> segments,
                          String replayArchiveId,
                          long replayStartTick,
                          Long replaySegmentFirstTick,
                          String externalArchiveId,
                          String externalSegmentId) {
        if (replayArchiveId == null || replayArchiveId.trim().isEmpty()) {
            throw new IllegalArgumentException("replayArchiveId must not be blank");
        }
        this.idempotencyKey = idempotencyKey;
        this.collectionId = collectionId;
        this.scopeId = scopeId;
        this.externalMatchId = externalMatchId;
        this.category = category;
        this.mode = mode;
        this.policyId = policyId;
        // Read-only views, as in ScopeFinalizeCommand; the store hands over fresh copies.
        this.worlds = Collections.unmodifiableList(worlds);
        this.participants = Collections.unmodifiableList(participants);
        this.teams = Collections.unmodifiableList(teams);
        this.spectators = Collections.unmodifiableSet(spectators);
        this.replayTitle = replayTitle;
        this.mapName = mapName;
        this.gameVersion = gameVersion;
        this.serverName = serverName;
        this.maxPlayers = maxPlayers;
        this.durationTicks = durationTicks;
        this.sourceLabel = sourceLabel;
        this.metadata = Collections.unmodifiableMap(metadata);
        this.startTick = startTick;
        this.segments = Collections.unmodifiableList(segments);
        this.replayArchiveId = replayArchiveId;
        this.replayStartTick = replayStartTick;
        this.replaySegmentFirstTick = replaySegmentFirstTick;
        this.externalArchiveId = externalArchiveId;
        this.externalSegmentId = externalSegmentId;
    }

    /** The registration's idempotency key, the same for every snapshot of one scope. */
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
    public String getReplayTitle() { return replayTitle; }
    public String getMapName() { return mapName; }
    public String getGameVersion() { return gameVersion; }
    public String getServerName() { return serverName; }
    public Integer getMaxPlayers() { return maxPlayers; }
    public Integer getDurationTicks() { return durationTicks; }
    public String getSourceLabel() { return sourceLabel; }
    public Map<String, String> getMetadata() { return metadata; }
    /** The scope's start on the cumulative clock. */
    public long getStartTick() { return startTick; }
    /** The sealed segments, oldest first. */
    public List<ScopeSegment> getSegments() { return segments; }
    public String getReplayArchiveId() { return replayArchiveId; }
    /** Where the scope entered the open archive, in that archive's local ticks. */
    public long getReplayStartTick() { return replayStartTick; }
    /** The open archive's first tick, or {@code null} when not known. */
    public Long getReplaySegmentFirstTick() { return replaySegmentFirstTick; }
    public String getExternalArchiveId() { return externalArchiveId; }
    public String getExternalSegmentId() { return externalSegmentId; }
}
