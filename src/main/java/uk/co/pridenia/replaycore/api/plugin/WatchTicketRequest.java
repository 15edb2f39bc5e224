package uk.co.pridenia.replaycore.api.plugin;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Request for a watch ticket: the replay asset and the player it is for.
 */
public final class WatchTicketRequest {
    private final String assetId;
    private final UUID viewerPlayerUuid;

    /**
     * @param assetId replay asset to watch, non-null
     * @param viewerPlayerUuid the player the ticket is for; may be null
     */
    public WatchTicketRequest(final String assetId, final UUID viewerPlayerUuid) {
        this.assetId = Objects.requireNonNull(assetId, "assetId must not be null");
        this.viewerPlayerUuid = viewerPlayerUuid;
    }

    public String assetId() {
        return assetId;
    }

    public Optional<UUID> viewerPlayerUuid() {
        return Optional.ofNullable(viewerPlayerUuid);
    }
}
