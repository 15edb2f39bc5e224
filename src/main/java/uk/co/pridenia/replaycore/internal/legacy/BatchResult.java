package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Collections;
import java.util.List;

/** The per-event outcomes of one {@link BatchEvaluator} delivery, in batch order. */
public final class BatchResult {
    private final List<BatchEvaluator.Outcome> outcomes;

    public BatchResult(List<BatchEvaluator.Outcome> outcomes) {
        this.outcomes = Collections.unmodifiableList(outcomes);
    }

    public List<BatchEvaluator.Outcome> getOutcomes() {
        return outcomes;
    }

    public int outcomeCount() {
        return outcomes.size();
    }
}
