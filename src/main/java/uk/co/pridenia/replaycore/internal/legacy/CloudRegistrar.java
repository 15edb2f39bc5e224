package uk.co.pridenia.replaycore.internal.legacy;

import java.time.Instant;

import uk.co.pridenia.replaycore.api.plugin.ProcessingState;

/**
 * The cloud side of {@link MatchScopeService}: registers an open scope's archive coverage and
 * finalizes an ended scope. A thrown {@link ReplayException} is a permanent refusal; any other
 * exception is retried.
 */
public interface CloudRegistrar {

    /**
     * Registers or refreshes the coverage of an open scope.
     *
     * @return the cloud's collection id for the scope, or {@code null} when it gave none
     */
    String beginScope(RecordingDescriptor command) throws Exception;

    /**
     * Opens the scope's cloud collection and finalizes it. A permanent refusal is returned as a
     * {@link ProcessingState#FAILED} outcome.
     */
    FinalizeOutcome finishScope(ScopeFinalizeCommand command) throws Exception;

    /**
     * What the cloud reported for one finalize call. The ids, urls, failure code and playable time
     * may be {@code null}.
     */
    final class FinalizeOutcome {
        private final String cloudCollectionId;
        private final String assetId;
        private final ProcessingState processingState;
        private final String failureCode;
        private final boolean retryable;
        private final Instant playableAt;
        private final String resourceUrl;
        private final String watchUrl;
        private final boolean watchTicketEligible;

        public FinalizeOutcome(String cloudCollectionId, String assetId, ProcessingState processingState,
                               String failureCode, boolean retryable, Instant playableAt,
                               String resourceUrl, String watchUrl, boolean watchTicketEligible) {
            this.cloudCollectionId = cloudCollectionId;
            this.assetId = assetId;
            this.processingState = processingState;
            this.failureCode = failureCode;
            this.retryable = retryable;
            this.playableAt = playableAt;
            this.resourceUrl = resourceUrl;
            this.watchUrl = watchUrl;
            this.watchTicketEligible = watchTicketEligible;
        }

        public String getCloudCollectionId() {
            return cloudCollectionId;
        }

        public String getAssetId() {
            return assetId;
        }

        public ProcessingState getProcessingState() {
            return processingState;
        }

        public String getFailureCode() {
            return failureCode;
        }

        public boolean isRetryable() {
            return retryable;
        }

        public Instant getPlayableAt() {
            return playableAt;
        }

        public String getResourceUrl() {
            return resourceUrl;
        }

        public String getWatchUrl() {
            return watchUrl;
        }

        public boolean isWatchTicketEligible() {
            return watchTicketEligible;
        }
    }
}
