package uk.co.pridenia.replaycore.text;

/**
 * Legacy colour codes for configured text: {@code &} codes written by operators become the
 * section-sign codes the client draws, and {@link #strip(String)} removes them again for the
 * console.
 *
 * <p>Only an {@code &} followed by a colour or format character is translated, so text such as
 * "Fish &amp; Chips" is left as written.
 */
public final class Colours {

    /** The client's colour-code marker. */
    public static final char SECTION = '\u00A7';

    /** Colours 0-9 and a-f, formats k-o, reset r, and x, which opens a hex colour. */
    private static final String CODES = "0123456789abcdefklmnorx";

    private Colours() {
    }

    /**
     * Translates {@code &} codes to section-sign codes. The code character is lower-cased, so
     * "&amp;A" and "&amp;a" give the same colour.
     *
     * @param text the configured text; null gives ""
     * @return the coloured text
     */
    public static String colour(final String text) {
        if (text == null) {
            return "";
        }
        // Text without an ampersand has nothing to translate.
        if (text.indexOf('&') < 0) {
            return text;
        }
        final char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            final char code = Character.toLowerCase(chars[i + 1]);
            if (chars[i] == '&' && CODES.indexOf(code) >= 0) {
                chars[i] = SECTION;
                chars[i + 1] = code;
            }
        }
        return new String(chars);
    }

    /**
     * Removes section-sign codes, for output that cannot show colour such as the console log.
     * A section sign with no valid code after it is kept.
     *
     * @param text coloured text; null gives ""
     * @return the text without colour codes
     */
    public static String strip(final String text) {
        if (text == null) {
            return "";
        }
        if (text.indexOf(SECTION) < 0) {
            return text;
        }
        final StringBuilder out = new StringBuilder(text.length());
        final int length = text.length();
        for (int i = 0; i < length; i++) {
            final char c = text.charAt(i);
            if (c == SECTION && i + 1 < length
                    && CODES.indexOf(Character.toLowerCase(text.charAt(i + 1))) >= 0) {
                // Skips the code character as well.
                i++;
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }
}
