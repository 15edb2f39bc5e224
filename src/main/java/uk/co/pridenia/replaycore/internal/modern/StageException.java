package uk.co.pridenia.replaycore.internal.modern;

/**
 * Exception thrown when a pipeline stage fails unexpectedly.
 *
 * <p>This is a checked exception to enforce error handling in the pipeline coordinator.
 * It wraps the underlying cause and provides context about which stage failed.
 */
public final class StageException extends Exception {

    private final String stage;
    private final PipelineEvent event;

    public StageException(String stage, PipelineEvent event, String message) {
        // Messages read as "[SerialiseStage] serialisation failed; event=...". The event suffix
        // appears only when an event is given.
        super("[" + stage + "] " + message + (event != null ? "; event=" + event : ""));
        this.stage = stage;
        this.event = event;
    }

    public StageException(String stage, PipelineEvent event, String message, Throwable cause) {
        super("[" + stage + "] " + message + (event != null ? "; event=" + event : ""), cause);
        this.stage = stage;
        this.event = event;
    }

    /** Get the name of the stage that failed. */
    public String getStage() {
        return stage;
    }

    /** Get the event being processed when the exception occurred (may be null). */
    public PipelineEvent getEvent() {
        return event;
    }
}
