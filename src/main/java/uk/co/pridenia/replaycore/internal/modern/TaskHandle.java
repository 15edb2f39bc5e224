package uk.co.pridenia.replaycore.internal.modern;

/** Cancellation handle for scheduled work. */
public interface TaskHandle {
    /**
     * The Bukkit handle ignores repeat calls. The Folia handle passes every call to its task.
     */
    void cancel();
}
