package uk.co.pridenia.replaycore.api.plugin;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Answer to a watch-ticket request: a ready ticket, or word that the asset is still being prepared.
 */
public final class WatchTicketResult {
    private final String assetId;
    private final boolean ready;
    private final ProcessingState processingState;
    private final int retryAfterSeconds;
    private final String ticket;
    private final URI redemptionUrl;
    private final List<PlaybackSegment> playback;
    private final Instant expiresAt;
    private final long expiresInSeconds;
    private final boolean singleUse;

    private WatchTicketResult(final String assetId, final boolean ready, final ProcessingState processingState,
            final int retryAfterSeconds, final String ticket, final URI redemptionUrl,
            final List<PlaybackSegment> playback, final Instant expiresAt, final long expiresInSeconds,
            final boolean singleUse) {
        this.assetId = assetId;
        this.ready = ready;
        this.processingState = processingState;
        this.retryAfterSeconds = retryAfterSeconds;
        this.ticket = ticket;
        this.redemptionUrl = redemptionUrl;
        this.playback = playback == null
                ? Collections.<PlaybackSegment>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(playback));
        this.expiresAt = expiresAt;
        this.expiresInSeconds = expiresInSeconds;
        this.singleUse = singleUse;
    }

    /**
     * The asset is not playable yet; ask again after the hinted delay.
     *
     * @param retryAfterSeconds suggested delay, 0 when none was given
     */
    public static WatchTicketResult preparing(final String assetId, final ProcessingState processingState,
            final int retryAfterSeconds) {
        return new WatchTicketResult(assetId, false, processingState, retryAfterSeconds, null, null, null,
                null, 0L, false);
    }

    /**
     * A ticket the player can redeem.
     *
     * @param redemptionUrl where the ticket is redeemed; may be null
     * @param playback segments to play, in order
     * @param expiresInSeconds lifetime hint in seconds, 0 when none was given
     */
    public static WatchTicketResult ready(final String assetId, final String ticket, final URI redemptionUrl,
            final List<PlaybackSegment> playback, final Instant expiresAt, final long expiresInSeconds,
            final boolean singleUse) {
        return new WatchTicketResult(assetId, true, ProcessingState.READY, 0, ticket, redemptionUrl, playback,
                expiresAt, expiresInSeconds, singleUse);
    }

    public String assetId() {
        return assetId;
    }

    /** @return true for a ticket, false while the asset is being prepared */
    public boolean isReady() {
        return ready;
    }

    public ProcessingState processingState() {
        return processingState;
    }

    public int retryAfterSeconds() {
        return retryAfterSeconds;
    }

    public Optional<String> ticket() {
        return Optional.ofNullable(ticket);
    }

    public Optional<URI> redemptionUrl() {
        return Optional.ofNullable(redemptionUrl);
    }

    /** @return immutable playback segments; empty while preparing */
    public List<PlaybackSegment> playback() {
        return playback;
    }

    public Optional<Instant> expiresAt() {
        return Optional.ofNullable(expiresAt);
    }

    public long expiresInSeconds() {
        return expiresInSeconds;
    }

    public boolean singleUse() {
        return singleUse;
    }

    /** One replay segment of a ticket's playback, over a tick range. */
    public static final class PlaybackSegment {
        private final String replayId;
        private final int sequenceIndex;
        private final long startTick;
        private final long endTick;

        public PlaybackSegment(final String replayId, final int sequenceIndex, final long startTick,
                final long endTick) {
            this.replayId = replayId;
            this.sequenceIndex = sequenceIndex;
            this.startTick = startTick;
            this.endTick = endTick;
        }

        public String replayId() {
            return replayId;
        }

        public int sequenceIndex() {
            return sequenceIndex;
        }

        public long startTick() {
            return startTick;
        }

        public long endTick() {
            return endTick;
        }
    }
}
