/*
 * Holds one recording session's id, server id, optional integration name and start time for the
 * recording session API. The constructor rejects blank ids and a null start time, and normalises
 * the integration name: blank becomes absent, anything else is trimmed. Equality and hashing cover
 * all four fields, so snapshots built from the same values compare equal and can serve as map or
 * set keys.
 */
package uk.co.pridenia.replaycore.recorder.core.clip;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

import uk.co.pridenia.replaycore.api.plugin.RecordingSession;

/**
 * Immutable value-type implementation of {@link RecordingSession}.
 */
public final class RecordingSessionSnapshot implements RecordingSession {
  private final String sessionId;
  private final String serverId;
  private final String integration;
  private final Instant startedAt;

  /**
   * Compose a snapshot.
   *
   * @param sessionId session id (must not be null/empty)
   * @param serverId  server id (must not be null/empty)
   * @param integration integration name, or {@code null}; blank values count as absent
   * @param startedAt capture start timestamp (must not be null)
   */
  public RecordingSessionSnapshot(
      String sessionId,
      String serverId,
      String integration,
      Instant startedAt) {
    // The blank check trims, but the stored id keeps its whitespace, so " a" and "a" make
    // different snapshots.
    if (sessionId == null || sessionId.trim().isEmpty()) {
      throw new IllegalArgumentException("sessionId must not be empty");
    }
    if (serverId == null || serverId.trim().isEmpty()) {
      throw new IllegalArgumentException("serverId must not be empty");
    }
    if (startedAt == null) {
      throw new IllegalArgumentException("startedAt must not be null");
    }
    this.sessionId = sessionId;
    this.serverId = serverId;
    // Trimming here makes equals compare normalised names: " pvp " and "pvp" give equal snapshots,
    // and "" and null both read as absent.
    this.integration = integration == null || integration.trim().isEmpty()
        ? null
        : integration.trim();
    this.startedAt = startedAt;
  }

  @Override
  public String sessionId() {
    return sessionId;
  }

  @Override
  public String serverId() {
    return serverId;
  }

  @Override
  public Optional<String> integration() {
    // An absent integration comes back as an empty Optional, never as an empty string.
    return Optional.ofNullable(integration);
  }

  @Override
  public Instant startedAt() {
    return startedAt;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof RecordingSessionSnapshot)) return false;
    RecordingSessionSnapshot that = (RecordingSessionSnapshot) other;
    // The constructor makes sessionId, serverId and startedAt non-null, so plain equals is used
    // for them; only integration needs a null-aware comparison.
    return sessionId.equals(that.sessionId)
        && serverId.equals(that.serverId)
        && java.util.Objects.equals(integration, that.integration)
        && startedAt.equals(that.startedAt);
  }

  @Override
  public int hashCode() {
    return Objects.hash(sessionId, serverId, integration, startedAt);
  }

  @Override
  public String toString() {
    // Ids are quoted but integration is not, and it prints as null when absent.
    return "RecordingSessionSnapshot{"
        + "sessionId='"
        + sessionId
        + '\''
        + ", serverId='"
        + serverId
        + '\''
        + ", integration="
        + integration
        + ", startedAt="
        + startedAt
        + '}';
  }
}
