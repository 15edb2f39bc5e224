package uk.co.pridenia.replaycore.internal.modern;

import java.time.Instant;

import uk.co.pridenia.replaycore.api.plugin.ProcessingState;

/**
 * The cloud side of the match-scope service: registers a scope's archive coverage and finalizes
 * an ended scope. A retryable failure is thrown (any exception but
 * {@link CoverageRegistrationException}); a permanent finalize refusal is returned as a
 * {@link ProcessingState#FAILED} outcome.
 */
public interface CloudRegistrar {

    /**
     * Registers or refreshes the coverage of an open scope.
     *
     * @return the cloud's collection id for the scope, or null if the cloud gave none
     * @throws CoverageRegistrationException when the cloud refuses the coverage permanently
     */
    String registerCoverage(ReplayManifest manifest) throws Exception;

    /**
     * Creates the scope's collection in the cloud and finalizes it with the given command.
     */
    FinalizeOutcome createScope(ScopeFinalizeCommand command) throws Exception;

    /**
     * What the cloud reported for one finalize call. The ids, urls, failure code and playable
     * time may be null.
     */
    final class FinalizeOutcome {
        private final String cloudCollectionId;
        private final String assetId;
        private final ProcessingState state;
        private final String failureCode;
        private final boolean retryable;
        private final Instant playableAt;
        private final String resourceUrl;
        private final String watchUrl;
        private final boolean watchTicketEligible;

        public FinalizeOutcome(String cloudCollectionId, String assetId, ProcessingState state,
                String failureCode, boolean retryable, Instant playableAt, String resourceUrl,
                String watchUrl, boolean watchTicketEligible) {
            this.cloudCollectionId = cloudCollectionId;
            this.assetId = assetId;
            this.state = state;
            this.failureCode = failureCode;
            this.retryable = retryable;
            this.playableAt = playableAt;
            this.resourceUrl = resourceUrl;
            this.watchUrl = watchUrl;
            this.watchTicketEligible = watchTicketEligible;
        }

        public String cloudCollectionId() { return cloudCollectionId; }
        public String assetId() { return assetId; }
        public ProcessingState state() { return state; }
        public String failureCode() { return failureCode; }
        public boolean retryable() { return retryable; }
        public Instant playableAt() { return playableAt; }
        public String resourceUrl() { return resourceUrl; }
        public String watchUrl() { return watchUrl; }
        public boolean watchTicketEligible() { return watchTicketEligible; }
    }
}
