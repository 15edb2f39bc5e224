package uk.co.pridenia.replaycore.internal.modern;

/**
 * Processing stage in the recording pipeline.
 *
 * <p>Each stage receives a {@link PipelineEvent}, processes it (mutating the event as
 * appropriate), and returns a boolean decision. If the stage returns {@code true}, the
 * event continues to the next stage. If the stage returns {@code false}, the event is
 * rejected and should not flow downstream.
 */
public interface Stage {

    /**
     * Process an event and decide whether it should continue to the next stage.
     *
     * @param event the event to process; must not be null
     * @return {@code true} to continue, {@code false} to reject
     * @throws StageException if processing fails unexpectedly
     */
    boolean process(PipelineEvent event) throws StageException;

    /**
     * Close the stage.
     */
    void close();

    /**
     * Get the stage's name for logging and debugging.
     *
     * @return the stage name
     */
    String getName();
}
