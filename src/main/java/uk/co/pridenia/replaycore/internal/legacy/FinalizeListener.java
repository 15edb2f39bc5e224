package uk.co.pridenia.replaycore.internal.legacy;

/** Runs one finalize taken off the {@link FinalizeCoordinator}'s queue. */
interface FinalizeListener {

    void process(PendingFinalize command);
}
