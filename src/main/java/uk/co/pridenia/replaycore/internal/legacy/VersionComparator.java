/*
 * Orders two version strings by splitting each on '.', '-' and '+' and comparing the parts
 * pairwise from the left. The first unequal pair decides the result, which is negative, zero or
 * positive. All-digit parts compare numerically and any other part compares as case-insensitive
 * text; a numeric part outranks a textual one. The class has only static methods.
 */
package uk.co.pridenia.replaycore.internal.legacy;

public final class VersionComparator
{
    private VersionComparator()
    {
    }

    /**
     * The shorter version is padded with nulls. "1.2" against "1.2.0" gives -1 because a missing
     * part ranks below numeric "0". "1.2" against "1.2-beta" gives 1 because a missing part ranks
     * above textual "beta". Null or blank input has no parts, so two blank versions compare equal.
     * The result is not limited to -1, 0 and 1, since text uses compareToIgnoreCase.
     */
    public static int compareVersions(String left, String right)
    {
        String[] leftParts = splitVersion(left);
        String[] rightParts = splitVersion(right);

        int longest = Math.max(leftParts.length, rightParts.length);

        for (int i = 0; i < longest; i++)
        {
            String leftPart = i < leftParts.length ? leftParts[i] : null;
            String rightPart = i < rightParts.length ? rightParts[i] : null;

            int result = compareIdentifiers(leftPart, rightPart);
            if (result != 0)
            {
                return result;
            }
        }

        return 0;
    }

    // Numeric parts rank above textual ones; a missing numeric part ranks below, a missing textual part above.
    private static int compareIdentifiers(String left, String right)
    {
        if (left == null && right == null)
        {
            return 0;
        }

        if (left == null)
        {
            return tryParseLong(right) != null ? -1 : 1;
        }

        if (right == null)
        {
            return tryParseLong(left) != null ? 1 : -1;
        }

        Long leftLong = tryParseLong(left);
        Long rightLong = tryParseLong(right);

        if (leftLong != null && rightLong != null)
        {
            return Long.compare(leftLong.longValue(), rightLong.longValue());
        }

        if (leftLong != null)
        {
            return 1;
        }

        if (rightLong != null)
        {
            return -1;
        }

        // Both parts are textual here, so "RC" and "rc" compare equal.
        return left.compareToIgnoreCase(right);
    }

    /**
     * Consecutive or edge separators produce empty pieces, which are dropped, so "1..2" and "1.2"
     * both give the parts 1 and 2. The first pass counts the kept pieces so the result array is
     * sized exactly.
     */
    private static String[] splitVersion(String version)
    {
        if (version == null)
        {
            return new String[0];
        }

        String trimmed = version.trim();
        if (trimmed.isEmpty())
        {
            return new String[0];
        }

        String[] split = trimmed.split("[.\\-+]");

        int count = 0;
        for (String part : split)
        {
            if (!part.isEmpty())
            {
                count++;
            }
        }

        String[] result = new String[count];
        int index = 0;
        for (String part : split)
        {
            if (!part.isEmpty())
            {
                result[index++] = part;
            }
        }

        return result;
    }

    /**
     * Returns a value only for non-empty, all-digit parts of at most 18 characters. Longer digit
     * runs are treated as text. Leading zeros are ignored, so "01" equals "1".
     */
    private static Long tryParseLong(String value)
    {
        if (value.isEmpty() || value.length() > 18)
        {
            return null;
        }

        for (int i = 0; i < value.length(); i++)
        {
            if (!Character.isDigit(value.charAt(i)))
            {
                return null;
            }
        }

        try
        {
            return Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }
}
