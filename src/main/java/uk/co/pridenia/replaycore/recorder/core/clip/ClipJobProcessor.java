package uk.co.pridenia.replaycore.recorder.core.clip;

/** Worker callback for an accepted clip job. */
@FunctionalInterface
public interface ClipJobProcessor {
    /**
     * May throw anything. The queue counts a throw as a failure and releases the requester's slot
     * either way.
     */
    void process(ClipJob job) throws Exception;
}
