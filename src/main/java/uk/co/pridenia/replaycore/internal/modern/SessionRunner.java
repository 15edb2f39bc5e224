package uk.co.pridenia.replaycore.internal.modern;

/**
 * Executor for recording sessions.
 */
public interface SessionRunner {

    /**
     * Execute a task in the recording session's executor context.
     *
     * @param session the session
     * @param task the work to execute
     * @return whether the task was accepted
     */
    boolean submit(RecordingSession session, Runnable task);
}
