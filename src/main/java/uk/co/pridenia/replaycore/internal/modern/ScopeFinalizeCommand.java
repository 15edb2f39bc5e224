/*
 * Immutable set of inputs for finalizing one scope: identifiers, match and player details, display
 * fields, metadata, recorded segments and the tick range. Construction checks that required
 * strings are non-blank, that required collections are non-null, and that the two external
 * recording ids are given together or not at all. The shorter constructor leaves both external ids
 * null, and everything is then read through getters.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import uk.co.pridenia.replaycore.api.plugin.ReplayParticipant;
import uk.co.pridenia.replaycore.api.plugin.ReplayTeam;

public final class ScopeFinalizeCommand {
    /**
     * Required and non-blank, like the six fields after it.
     */
    private final String idempotencyKey;
    private final String collectionId;
    private final String scopeId;
    private final String externalMatchId;
    private final String category;
    private final String mode;
    private final String policyId;
    /**
     * Required collections; each is the caller's collection wrapped in an unmodifiable view, not a
     * copy, so the caller's later changes stay visible here.
     */
    private final List<String> worlds;
    private final List<ReplayParticipant> participants;
    private final List<ReplayTeam> teams;
    private final Set<UUID> spectators;
    /**
     * Optional display fields, stored as given and possibly null; maxPlayers and durationTicks are
     * boxed so they can be absent.
     */
    private final String replayTitle;
    private final String mapName;
    private final String gameVersion;
    private final String serverName;
    private final Integer maxPlayers;
    private final Integer durationTicks;
    private final String sourceLabel;
    private final Map<String, String> metadata;
    private final List<ScopeSegment> segments;
    private final long startTick;
    private final long endTick;
    /**
     * Both null or both non-null, as the constructor enforces; blank values are not rejected for
     * these.
     */
    private final String externalArchiveId;
    private final String externalSegmentId;

    /**
     * Leaves the external archive and segment ids null, which passes the together-or-neither
     * check.
     */
    public ScopeFinalizeCommand(String idempotencyKey,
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
                                List<ScopeSegment> segments,
                                long startTick,
                                long endTick) {
        this(idempotencyKey, collectionId, scopeId, externalMatchId, category, mode, policyId,
                worlds, participants, teams, spectators, replayTitle, mapName, gameVersion,
                serverName, maxPlayers, durationTicks, sourceLabel, metadata, segments,
                startTick, endTick, null, null);
    }

    /**
     * Fails with IllegalArgumentException for a blank required string, but with
     * NullPointerException naming the field for a null collection or map.
     */
    public ScopeFinalizeCommand(String idempotencyKey,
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
                                List<ScopeSegment> segments,
                                long startTick,
                                long endTick,
                                String externalArchiveId,
                                String externalSegmentId) {
        // Checks run in field order, so the first invalid argument determines which exception is
        // thrown.
        this.idempotencyKey = requireNonBlank(idempotencyKey, "idempotencyKey");
        this.collectionId = requireNonBlank(collectionId, "collectionId");
        this.scopeId = requireNonBlank(scopeId, "scopeId");
        this.externalMatchId = requireNonBlank(externalMatchId, "externalMatchId");
        this.category = requireNonBlank(category, "category");
        this.mode = requireNonBlank(mode, "mode");
        this.policyId = requireNonBlank(policyId, "policyId");
        this.worlds = Collections.unmodifiableList(Objects.requireNonNull(worlds, "worlds"));
        this.participants = Collections.unmodifiableList(Objects.requireNonNull(participants, "participants"));
        this.teams = Collections.unmodifiableList(Objects.requireNonNull(teams, "teams"));
        this.spectators = Collections.unmodifiableSet(Objects.requireNonNull(spectators, "spectators"));
        this.replayTitle = replayTitle;
        this.mapName = mapName;
        this.gameVersion = gameVersion;
        this.serverName = serverName;
        this.maxPlayers = maxPlayers;
        this.durationTicks = durationTicks;
        this.sourceLabel = sourceLabel;
        this.metadata = Collections.unmodifiableMap(Objects.requireNonNull(metadata, "metadata"));
        this.segments = Collections.unmodifiableList(Objects.requireNonNull(segments, "segments"));
        this.startTick = startTick;
        this.endTick = endTick;
        // Supplying exactly one id is rejected: archive id "a" with a null segment id throws,
        // while two nulls or two values pass.
        if ((externalArchiveId == null) != (externalSegmentId == null)) {
            throw new IllegalArgumentException("external recording identity must be supplied together");
        }
        this.externalArchiveId = externalArchiveId;
        this.externalSegmentId = externalSegmentId;
    }

    /**
     * Whitespace-only values such as "  " count as blank, but an accepted value is returned
     * untrimmed, so surrounding spaces are kept in the field.
     */
    private static String requireNonBlank(String value, String field) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        return value;
    }

    public String getIdempotencyKey() { return idempotencyKey; }
    public String getCollectionId() { return collectionId; }
    public String getScopeId() { return scopeId; }
    public String getExternalMatchId() { return externalMatchId; }
    public String getCategory() { return category; }
    public String getMode() { return mode; }
    public String getPolicyId() { return policyId; }
    /**
     * Collection getters return the unmodifiable views, so calling a mutator on them throws
     * UnsupportedOperationException.
     */
    public List<String> getWorlds() { return worlds; }
    public List<ReplayParticipant> getParticipants() { return participants; }
    public List<ReplayTeam> getTeams() { return teams; }
    public Set<UUID> getSpectators() { return spectators; }
    /**
     * These optional fields may return null.
     */
    public String getReplayTitle() { return replayTitle; }
    public String getMapName() { return mapName; }
    public String getGameVersion() { return gameVersion; }
    public String getServerName() { return serverName; }
    public Integer getMaxPlayers() { return maxPlayers; }
    public Integer getDurationTicks() { return durationTicks; }
    public String getSourceLabel() { return sourceLabel; }
    public Map<String, String> getMetadata() { return metadata; }
    public List<ScopeSegment> getSegments() { return segments; }
    public long getStartTick() { return startTick; }
    public long getEndTick() { return endTick; }
    /**
     * Either both of these return null or both return a value.
     */
    public String getExternalArchiveId() { return externalArchiveId; }
    public String getExternalSegmentId() { return externalSegmentId; }
}
