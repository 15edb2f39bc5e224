package uk.co.pridenia.replaycore.internal.modern;

import java.util.Collections;
import java.util.List;

/**
 * One replay in a player's listing. Every field except the participants may be null; the
 * participants are never null.
 */
public final class ReplaySummary {
  private final String id;
  private final String displayName;
  private final String serverName;
  private final String integration;
  private final String startedAt;
  private final Long durationMs;
  private final String quality;
  private final List<ListedParticipant> participants;
  private final String visibility;
  private final String storageTier;

  public ReplaySummary(String id, String displayName, String serverName, String integration,
      String startedAt, Long durationMs, String quality, List<ListedParticipant> participants,
      String visibility, String storageTier) {
    this.id = id;
    this.displayName = displayName;
    this.serverName = serverName;
    this.integration = integration;
    this.startedAt = startedAt;
    this.durationMs = durationMs;
    this.quality = quality;
    this.participants = participants == null
        ? Collections.<ListedParticipant>emptyList()
        : Collections.unmodifiableList(participants);
    this.visibility = visibility;
    this.storageTier = storageTier;
  }

  public String getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getServerName() {
    return serverName;
  }

  /** The integration (game mode) the replay was captured on. */
  public String getIntegration() {
    return integration;
  }

  /** The category shown in chat: the integration the replay was captured on. */
  public String getCategory() {
    return integration;
  }

  public String getStartedAt() {
    return startedAt;
  }

  public Long getDurationMs() {
    return durationMs;
  }

  public String getQuality() {
    return quality;
  }

  public List<ListedParticipant> getParticipants() {
    return participants;
  }

  public String getVisibility() {
    return visibility;
  }

  public String getStorageTier() {
    return storageTier;
  }
}
