/*
 * Limits error logging to one WARNING with stack trace for each pair of call-site signature and
 * exception class. The pairs are shared across all callers through a concurrent set.
 */
package uk.co.pridenia.replaycore.recorder.legacy;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ReplayLog {
    private static final Logger logger =
            Logger.getLogger("ReplayCore-Legacy-Capture");

    private static final Set<String> loggedSignatures =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private ReplayLog() {}

    public static void logErrorOnce(String signature, Throwable error) {
        if (markFirstOccurrence(signature, error)) {
            logger.log(Level.WARNING,
                    "ReplayCore legacy capture skipped one tick at " + signature
                    + " after an unexpected error; recording continues (the repeating"
                    + " capture task was NOT cancelled). This is logged once per error"
                    + " signature.",
                    error);
        }
    }

    /**
     * Builds the key from the signature and the exception class name, for example
     * site#capture|java.lang.NullPointerException, with null as the suffix for a null error.
     * Set.add returns true only for the first caller to insert that key.
     */
    static boolean markFirstOccurrence(String signature, Throwable error) {
        String key = signature + '|' + (error == null ? "null" : error.getClass().getName());
        return loggedSignatures.add(key);
    }

    /**
     * Clearing the set lets every signature be logged again.
     */
    static void resetLoggedErrors() {
        loggedSignatures.clear();
    }
}
