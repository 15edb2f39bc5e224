package uk.co.pridenia.replaycore.internal.modern;

import java.util.List;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;

/**
 * Accepts a batch of external-subject records.
 */
public interface ExternalSubjectSink {

    /**
     * Receives the whole batch in one call and reports the outcome as a publish result.
     */
    ExternalSubjectPublishResult offer(List<ExternalSubjectRecord> records);
}
