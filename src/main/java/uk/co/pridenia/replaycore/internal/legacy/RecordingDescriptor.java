/*
 * Immutable description of one recording: its identifiers, match details and participants, and
 * where the open and closed segments lie in ticks. The constructors only validate and store.
 * Required strings must be non-blank, collections non-null and ticks non-negative, and the
 * external recording id and token come as a pair. Collections are exposed through unmodifiable
 * wrappers. closedSegments is copied first, while the other collections stay views over the
 * caller's instances, so later changes the caller makes to those still show through.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import uk.co.pridenia.replaycore.api.plugin.ReplayParticipant;
import uk.co.pridenia.replaycore.api.plugin.ReplayTeam;
import uk.co.pridenia.replaycore.internal.modern.ScopeSegment;

public final class RecordingDescriptor {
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
  private final String gameVersion;
  private final String gameBuild;
  private final String serverName;
  private final String matchTitle;
  private final Integer roundNumber;
  private final Integer roundCount;
  private final String mapName;
  private final Map<String, String> metadata;
  private final long startTick;
  private final List<ScopeSegment> closedSegments;
  private final String openSegmentArchiveId;
  private final long openSegmentStartTick;
  /**
   * Null when the open segment has no first tick; otherwise it is non-negative.
   */
  private final Long openSegmentFirstTick;
  /**
   * Null together with externalRecordingToken, or both are set.
   */
  private final String externalRecordingId;
  private final String externalRecordingToken;

  /**
   * Same as the full constructor with no external recording identity.
   */
  public RecordingDescriptor(
      String idempotencyKey,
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
      String gameVersion,
      String gameBuild,
      String serverName,
      String matchTitle,
      Integer roundNumber,
      Integer roundCount,
      String mapName,
      Map<String, String> metadata,
      long startTick,
      List<ScopeSegment> closedSegments,
      String openSegmentArchiveId,
      long openSegmentStartTick,
      Long openSegmentFirstTick) {
    this(
        idempotencyKey,
        collectionId,
        scopeId,
        externalMatchId,
        category,
        mode,
        policyId,
        worlds,
        participants,
        teams,
        spectators,
        gameVersion,
        gameBuild,
        serverName,
        matchTitle,
        roundNumber,
        roundCount,
        mapName,
        metadata,
        startTick,
        closedSegments,
        openSegmentArchiveId,
        openSegmentStartTick,
        openSegmentFirstTick,
        null,
        null);
  }

  /**
   * Rejects bad strings and ticks with IllegalArgumentException, and a null collection with
   * NullPointerException naming it. The optional match details from gameVersion to mapName are
   * stored without checks.
   */
  public RecordingDescriptor(
      String idempotencyKey,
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
      String gameVersion,
      String gameBuild,
      String serverName,
      String matchTitle,
      Integer roundNumber,
      Integer roundCount,
      String mapName,
      Map<String, String> metadata,
      long startTick,
      List<ScopeSegment> closedSegments,
      String openSegmentArchiveId,
      long openSegmentStartTick,
      Long openSegmentFirstTick,
      String externalRecordingId,
      String externalRecordingToken) {
    this.idempotencyKey = requireNonBlank(idempotencyKey, "idempotencyKey");
    this.collectionId = requireNonBlank(collectionId, "collectionId");
    this.scopeId = requireNonBlank(scopeId, "scopeId");
    this.externalMatchId = requireNonBlank(externalMatchId, "externalMatchId");
    this.category = requireNonBlank(category, "category");
    this.mode = requireNonBlank(mode, "mode");
    this.policyId = requireNonBlank(policyId, "policyId");
    this.worlds = Collections.unmodifiableList(Objects.requireNonNull(worlds, "worlds"));
    this.participants =
        Collections.unmodifiableList(Objects.requireNonNull(participants, "participants"));
    this.teams = Collections.unmodifiableList(Objects.requireNonNull(teams, "teams"));
    this.spectators = Collections.unmodifiableSet(Objects.requireNonNull(spectators, "spectators"));
    this.gameVersion = gameVersion;
    this.gameBuild = gameBuild;
    this.serverName = serverName;
    this.matchTitle = matchTitle;
    this.roundNumber = roundNumber;
    this.roundCount = roundCount;
    this.mapName = mapName;
    this.metadata = Collections.unmodifiableMap(Objects.requireNonNull(metadata, "metadata"));
    // Zero is allowed; only negative ticks are rejected.
    if (startTick < 0L) throw new IllegalArgumentException("startTick must not be negative");
    this.startTick = startTick;
    // Copied before wrapping, so later changes to the caller's list do not show here.
    this.closedSegments =
        Collections.unmodifiableList(new ArrayList<ScopeSegment>(Objects.requireNonNull(closedSegments, "closedSegments")));
    this.openSegmentArchiveId = requireNonBlank(openSegmentArchiveId, "openSegmentArchiveId");
    if (openSegmentStartTick < 0L) {
      throw new IllegalArgumentException("openSegmentStartTick must not be negative");
    }
    this.openSegmentStartTick = openSegmentStartTick;
    // Null is allowed and means no first tick is known.
    if (openSegmentFirstTick != null && openSegmentFirstTick < 0L) {
      throw new IllegalArgumentException("openSegmentFirstTick must not be negative");
    }
    this.openSegmentFirstTick = openSegmentFirstTick;
    // The external identity is given as a pair: both parts or neither.
    if (externalRecordingId == null ^ externalRecordingToken == null) {
      throw new IllegalArgumentException(
          "external recording identity must be supplied together");
    }
    this.externalRecordingId = externalRecordingId;
    this.externalRecordingToken = externalRecordingToken;
  }

  /**
   * Rejects null and strings that are empty after trimming, such as three spaces, but returns the
   * original, so " abc " is kept with its spaces.
   */
  private static String requireNonBlank(String s, String name) {
    if (s == null || s.trim().isEmpty()) throw new IllegalArgumentException(name + " must not be blank");
    return s;
  }

  public String getIdempotencyKey() {
    return idempotencyKey;
  }

  public String getCollectionId() {
    return collectionId;
  }

  public String getScopeId() {
    return scopeId;
  }

  public String getExternalMatchId() {
    return externalMatchId;
  }

  public String getCategory() {
    return category;
  }

  public String getMode() {
    return mode;
  }

  public String getPolicyId() {
    return policyId;
  }

  /**
   * Returns the unmodifiable view; add or remove calls on it throw UnsupportedOperationException.
   */
  public List<String> getWorlds() {
    return worlds;
  }

  public List<ReplayParticipant> getParticipants() {
    return participants;
  }

  public List<ReplayTeam> getTeams() {
    return teams;
  }

  public Set<UUID> getSpectators() {
    return spectators;
  }

  public String getGameVersion() {
    return gameVersion;
  }

  public String getGameBuild() {
    return gameBuild;
  }

  public String getServerName() {
    return serverName;
  }

  public String getMatchTitle() {
    return matchTitle;
  }

  public Integer getRoundNumber() {
    return roundNumber;
  }

  public Integer getRoundCount() {
    return roundCount;
  }

  public String getMapName() {
    return mapName;
  }

  public Map<String, String> getMetadata() {
    return metadata;
  }

  public long getStartTick() {
    return startTick;
  }

  /**
   * A snapshot taken at construction, unlike the other collection getters.
   */
  public List<ScopeSegment> getClosedSegments() {
    return closedSegments;
  }

  public String getOpenSegmentArchiveId() {
    return openSegmentArchiveId;
  }

  public long getOpenSegmentStartTick() {
    return openSegmentStartTick;
  }

  public Long getOpenSegmentFirstTick() {
    return openSegmentFirstTick;
  }

  /**
   * Either both external getters return null or neither does.
   */
  public String getExternalRecordingId() {
    return externalRecordingId;
  }

  public String getExternalRecordingToken() {
    return externalRecordingToken;
  }
}
