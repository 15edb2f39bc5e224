package uk.co.pridenia.replaycore.internal.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One replay row of a cloud listing. Text fields may be null; the participants list never is.
 * The chat listing reads the short accessors, the inventory menu the getters: the title is the
 * display name, the game mode the integration, and the creation time the start time.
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

    public ReplaySummary(final String id, final String displayName, final String serverName,
                         final String integration, final String startedAt, final Long durationMs,
                         final String quality, final List<ListedParticipant> participants,
                         final String visibility, final String storageTier) {
        this.id = id;
        this.displayName = displayName;
        this.serverName = serverName;
        this.integration = integration;
        this.startedAt = startedAt;
        this.durationMs = durationMs;
        this.quality = quality;
        this.participants = participants == null ? Collections.<ListedParticipant>emptyList()
                : Collections.unmodifiableList(new ArrayList<ListedParticipant>(participants));
        this.visibility = visibility;
        this.storageTier = storageTier;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String serverName() {
        return serverName;
    }

    public String integration() {
        return integration;
    }

    /** The start time as the cloud sent it (RFC 3339 text). */
    public String startedAt() {
        return startedAt;
    }

    /** Null when the cloud did not report a duration. */
    public Long durationMs() {
        return durationMs;
    }

    public String quality() {
        return quality;
    }

    public List<ListedParticipant> participants() {
        return participants;
    }

    public String visibility() {
        return visibility;
    }

    public String storageTier() {
        return storageTier;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return displayName;
    }

    public String getGameMode() {
        return integration;
    }

    public String getServer() {
        return serverName;
    }

    public String getCreatedAt() {
        return startedAt;
    }

    public Long getDuration() {
        return durationMs;
    }

    public String getQuality() {
        return quality;
    }

    public String getVisibility() {
        return visibility;
    }

    public List<ListedParticipant> getPlayers() {
        return participants;
    }
}
