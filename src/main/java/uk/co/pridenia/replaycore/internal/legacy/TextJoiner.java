package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Collection;

/**
 * Bounded comma join for summary strings.
 *
 * <p>Iteration order is the caller's collection order and the join is strictly
 * sequential; null names are skipped.
 */
public final class TextJoiner {

    /** Result of a bounded join. */
    public static final class JoinResult {
        /** Joined names, comma-separated, no spaces. */
        public final String text;
        /** True when the length cap or the entry cap cut the join short. */
        public final boolean truncated;

        JoinResult(final String text, final boolean truncated) {
            this.text = text;
            this.truncated = truncated;
        }
    }

    private TextJoiner() {
    }

    /**
     * Joins {@code names} with a comma, capped on both the rendered length and
     * the number of joined entries.
     *
     * @param names     source collection, iterated in order
     * @param maxLength maximum rendered length (&gt;= 1)
     * @param maxCount  maximum number of entries rendered (&gt;= 1)
     */
    public static JoinResult join(final Collection<String> names, final int maxLength,
                                  final int maxCount) {
        // Non-positive caps or empty input yield an empty result that is not marked truncated.
        if (names == null || names.isEmpty() || maxLength <= 0 || maxCount <= 0) {
            return new JoinResult("", false);
        }
        // The initial buffer is capped at 256 characters, so a huge maxLength does not
        // pre-allocate a huge buffer.
        final StringBuilder joined = new StringBuilder(Math.min(maxLength, 256));
        int count = 0;
        boolean truncated = false;
        for (final String name : names) {
            // Nulls are skipped before the count check, so they neither count toward maxCount nor
            // trigger truncation.
            if (name == null) {
                continue;
            }
            // This only triggers when another non-null name exists. Exactly maxCount names
            // therefore gives truncated=false.
            if (count >= maxCount) {
                truncated = true;
                break;
            }
            final int separator = joined.length() == 0 ? 0 : 1;
            // The join stops at the first name that does not fit, even if shorter later names
            // would. For example, maxLength 5 with "ab","cd" gives 2+1+2=5, so "ab,cd" fits.
            if (joined.length() + separator + name.length() > maxLength) {
                truncated = true;
                break;
            }
            if (joined.length() > 0) {
                joined.append(',');
            }
            joined.append(name);
            count++;
        }
        return new JoinResult(joined.toString(), truncated);
    }
}
