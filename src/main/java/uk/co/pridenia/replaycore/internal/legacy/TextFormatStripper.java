package uk.co.pridenia.replaycore.internal.legacy;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Removes game formatting from plain text: every legacy ({@code §X}) code and
 * every known MiniMessage-style ({@code <...>}) format tag is removed.
 *
 * <p>The tag scanner only treats a {@code <...>} span as formatting when the
 * tag name is a <em>known</em> format code, so custom bracketed text such as
 * {@code <slayer_2>} survives intact.
 */
public final class TextFormatStripper {
    /**
     * The known format-tag vocabulary: named colors, decorations and their
     * short forms, plus the color, gradient and rainbow tags. Only tags whose
     * name is in this set are treated as formatting.
     */
    private static final Set<String> formatCodes = new HashSet<String>(Arrays.asList(
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
            "gold", "gray", "grey", "dark_gray", "dark_grey", "blue", "green",
            "aqua", "red", "light_purple", "yellow", "white",
            "bold", "b", "italic", "i", "em",
            "underlined", "u", "strikethrough", "st", "obfuscated", "obf",
            "reset", "r", "color", "colour", "gradient", "rainbow"
    ));

    private TextFormatStripper() {
    }

    /**
     * Strip every {@code §X} legacy code and known format tag, including
     * parameterized forms ({@code <gradient:red:blue>},
     * {@code <color:#ff0000>}), hex colors ({@code <#RRGGBB>}) and close
     * tags ({@code </bold>}). Returns the input unchanged when it contains no
     * formatting at all, and an empty string for {@code null} or empty input.
     */
    public static String strip(String value) {
        if (value == null || value.isEmpty()) {
            return "";
        }

        // Allocated lazily, only when the first code or tag is dropped. Input with no formatting
        // returns the same instance, uncopied.
        StringBuilder cleaned = null;
        int i = 0;
        while (i < value.length()) {
            char current = value.charAt(i);

            if (current == '\u00A7') {
                // Legacy section code: drop the escape plus its one-char code.
                if (cleaned == null) {
                    // Copies the untouched prefix [0, i) once. Characters kept after this point
                    // are appended one at a time.
                    cleaned = new StringBuilder(value.length()).append(value, 0, i);
                }
                // Drops the code character whatever it is, e.g. "a§cb" becomes "ab". A trailing §
                // jumps past the end, and the loop condition stops the scan.
                i += 2;
                continue;
            }

            if (current == '<') {
                int end = findTagEnd(value, i);
                // findTagEnd returns start for anything that is not a known tag, so only end > i
                // means a span to drop.
                if (end > i) {
                    if (cleaned == null) {
                        cleaned = new StringBuilder(value.length()).append(value, 0, i);
                    }
                    i = end;
                    continue;
                }
                // Not a recognized format tag: keep scanning as plain text.
            }

            if (cleaned != null) {
                cleaned.append(current);
            }
            i++;
        }

        return cleaned == null ? value : cleaned.toString();
    }

    /**
     * If {@code <} at {@code start} opens a known format tag, returns the
     * exclusive index just past its closing {@code >}; returns {@code start}
     * when the span is not a recognized format tag and must be kept verbatim.
     */
    private static int findTagEnd(String value, int start) {
        // The span closes at the first '>'. In "<a<b>" the body "a<b" is unknown and kept; the
        // inner "<b>" is tested again when the scan reaches it.
        int close = value.indexOf('>', start + 1);
        if (close < 0) {
            return start;
        }

        int nameStart = start + 1;
        if (nameStart < close && value.charAt(nameStart) == '/') {
            nameStart++;
        }
        // An empty name, as in "<>" or "</>", is never a tag.
        if (nameStart >= close) {
            return start;
        }

        String body = value.substring(nameStart, close);
        // Hex form: "<#ff0000>" or "</#ff0000>".
        if (body.charAt(0) == '#') {
            return isHexColor(body) ? close + 1 : start;
        }

        int colon = body.indexOf(':');
        // The name is the text before the first colon. ROOT lower-casing makes "<BOLD>" match in
        // any default locale.
        String name = (colon < 0 ? body : body.substring(0, colon)).toLowerCase(Locale.ROOT);
        if (!formatCodes.contains(name)) {
            return start;
        }
        // Arguments are checked for close tags too, so "</gradient:red>" is dropped.
        if (colon >= 0 && !isValidTagArgs(body, colon + 1)) {
            return start;
        }
        return close + 1;
    }

    private static boolean isHexColor(String body) {
        // Exactly '#' plus six hex digits; "<#f00>" stays as text.
        if (body.length() != 7) {
            return false;
        }
        for (int i = 1; i < 7; i++) {
            char current = body.charAt(i);
            boolean hex = (current >= '0' && current <= '9')
                    || (current >= 'a' && current <= 'f')
                    || (current >= 'A' && current <= 'F');
            if (!hex) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tag arguments may only contain letters, digits and {@code # : , . _ -};
     * anything else (such as a space or a quote) means the span is ordinary
     * text rather than a format tag.
     */
    private static boolean isValidTagArgs(String body, int argsStart) {
        for (int i = argsStart; i < body.length(); i++) {
            char current = body.charAt(i);
            boolean valid = (current >= 'a' && current <= 'z')
                    || (current >= 'A' && current <= 'Z')
                    || (current >= '0' && current <= '9')
                    || current == '#' || current == ':' || current == ','
                    || current == '.' || current == '_' || current == '-';
            if (!valid) {
                return false;
            }
        }
        return true;
    }
}
