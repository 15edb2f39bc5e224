/*
 * Contract for handling a list of scope events and reporting a list of outcomes, each accepted,
 * permanently rejected or retryable.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public interface EventBatchProcessor {

    BatchResult process(List<ScopeEventEntry> events) throws Exception;

    enum ProcessingOutcome {
        ACCEPTED,
        REJECTED_PERMANENT,
        RETRYABLE
    }

    final class BatchResult {
        private final List<ProcessingOutcome> outcomes;

        public BatchResult(List<ProcessingOutcome> outcomes) {
            if (outcomes == null) {
                throw new IllegalArgumentException("outcomes must not be null");
            }
            // Copied before the null check, so later changes to the caller's list can neither
            // bypass validation nor alter the stored, unmodifiable outcomes.
            List<ProcessingOutcome> copied = new ArrayList<>(outcomes);
            for (ProcessingOutcome o : copied) {
                if (o == null) {
                    throw new IllegalArgumentException("outcomes must not contain null");
                }
            }
            this.outcomes = Collections.unmodifiableList(copied);
        }

        public List<ProcessingOutcome> getOutcomes() {
            return outcomes;
        }

        public int getOutcomeCount() {
            return outcomes.size();
        }
    }
}
