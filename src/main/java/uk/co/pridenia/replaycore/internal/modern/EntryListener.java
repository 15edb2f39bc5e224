package uk.co.pridenia.replaycore.internal.modern;

/**
 * Callback that receives index entries one at a time through onEntry.
 */
public interface EntryListener {
    /** Receives one index entry. */
    void onEntry(ReplayIndex entry);
}
