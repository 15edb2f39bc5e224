/*
 * Logs capture failures and capacity shedding as warnings at most once per key, so repeated errors
 * from busy capture paths do not flood the log. The keys live in one concurrent set shared by
 * every caller, and that set only shrinks through clearSeen.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CaptureErrorLog {

        private static final Logger LOG = LoggerFactory.getLogger(CaptureErrorLog.class);

        private static final Set<String> loggedKeys = ConcurrentHashMap.newKeySet();

        private CaptureErrorLog() {
        }

        public static void logError(String site, Throwable error) {
                if (firstSeen(site, error)) {
                        LOG.warn("ReplayCore modern capture skipped one datum at {} on this "
                                + "server version (version-gated call unavailable); recording "
                                + "continues. This is logged once per error signature.", site, error);
                }
        }

        public static void logShed(String site, String detail) {
                // The "|shed" suffix keeps one shed warning per site, separate from the error keys
                // for that site.
                if (loggedKeys.add(site + "|shed")) {
                        LOG.warn("ReplayCore modern capture shed capacity at {} ({}); recording "
                                + "continues and the next keyframe/segment baseline reconstructs "
                                + "any terrain this missed. This is logged once per site.", site, detail);
                }
        }

        /**
         * The key joins site and exception class name, so two NullPointerExceptions at one site
         * log once, while a later IllegalStateException at that site logs again; add returns false
         * for a repeat.
         */
        static boolean firstSeen(String site, Throwable error) {
                String key = site + '|' + (error == null ? "null" : error.getClass().getName());
                return loggedKeys.add(key);
        }

        static void clearSeen() {
                loggedKeys.clear();
        }
}
