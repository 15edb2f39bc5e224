package uk.co.pridenia.replaycore.internal.legacy;

import java.util.List;

/**
 * Delivers one batch of scope events to the cloud for {@link MatchScopeService}. A thrown
 * exception fails the whole batch, which is queued again.
 */
public interface BatchEvaluator {

    /** The cloud's verdict on one delivered event. */
    enum Outcome { ACCEPTED, RETRYABLE, REJECTED_PERMANENT }

    /** @return one outcome per entry, in the order given */
    BatchResult evaluate(List<ScopeEventEntry> entries) throws Exception;
}
