package uk.co.pridenia.replaycore.internal.legacy;

import java.util.List;

import uk.co.pridenia.replaycore.api.plugin.ExternalSubjectPublishResult;

/** Accepts batches of external-subject records for publishing. */
public interface ExternalSubjectPublisher {

    /**
     * A whole batch is passed per call, and the outcome comes back as the returned result.
     */
    ExternalSubjectPublishResult offer(List<ExternalSubjectRecord> records);
}
