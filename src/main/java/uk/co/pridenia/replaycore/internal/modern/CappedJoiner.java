/*
 * Joins strings with commas under both a character limit and an item limit, and returns the text
 * together with a flag saying whether anything was left out.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.util.Collection;

public final class CappedJoiner {

    public static final class Joined {
        public final String text;
        public final boolean truncated;

        Joined(String text, boolean truncated) {
            this.text = text;
            this.truncated = truncated;
        }
    }

    private CappedJoiner() {
    }

    public static Joined join(Collection<String> items, int maxChars, int maxItems) {
        // A non-positive limit or empty input yields empty text with truncated false.
        if (items == null || items.isEmpty() || maxChars <= 0 || maxItems <= 0) {
            return new Joined("", false);
        }
        StringBuilder out = new StringBuilder(Math.min(maxChars, 256));
        int added = 0;
        boolean truncated = false;
        for (String item : items) {
            // Null items are skipped; they neither count toward maxItems nor set truncated.
            if (item == null) {
                continue;
            }
            // Truncation is flagged only when another non-null item follows once the cap is
            // reached, so exactly maxItems items gives truncated false.
            if (added >= maxItems) {
                truncated = true;
                break;
            }
            int separator = out.length() == 0 ? 0 : 1;
            int nextLength = out.length() + separator + item.length();
            // Stops at the first item that does not fit instead of trying shorter ones after it.
            // With maxChars 5, ['ab','cd','ef'] gives 'ab,cd' (5 chars) with truncated true,
            // because 'ab,cd,ef' would be 8 chars.
            if (nextLength > maxChars) {
                truncated = true;
                break;
            }
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(item);
            added++;
        }
        return new Joined(out.toString(), truncated);
    }
}
