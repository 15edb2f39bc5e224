package uk.co.pridenia.replaycore.recorder.core.message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Parses message templates written with legacy {@code &} colour codes into styled runs, and
 * renders runs back to a legacy chat string or to plain text.
 *
 * <p>Pure — no Bukkit types; each lane turns the runs into its own chat components.
 */
public final class ChatFormat {

    /** The section sign the client reads as a colour/format code prefix. */
    private static final char SECTION_SIGN = '\u00a7';

    private static final String COLOUR_CODES = "0123456789abcdef";

    private ChatFormat() {
    }

    /**
     * One stretch of text sharing a single style. A colour of {@code 0} means no colour.
     */
    public static final class Run {
        private final String text;
        private final char color;
        private final boolean bold;
        private final boolean italic;
        private final boolean underlined;
        private final boolean strikethrough;
        private final boolean obfuscated;

        public Run(String text, char color, boolean bold, boolean italic, boolean underlined,
                   boolean strikethrough, boolean obfuscated) {
            this.text = text == null ? "" : text;
            this.color = color;
            this.bold = bold;
            this.italic = italic;
            this.underlined = underlined;
            this.strikethrough = strikethrough;
            this.obfuscated = obfuscated;
        }

        public String text() {
            return text;
        }

        /** The colour code character ({@code 0}-{@code 9}, {@code a}-{@code f}), or {@code 0} for none. */
        public char color() {
            return color;
        }

        public boolean bold() {
            return bold;
        }

        public boolean italic() {
            return italic;
        }

        public boolean underlined() {
            return underlined;
        }

        public boolean strikethrough() {
            return strikethrough;
        }

        public boolean obfuscated() {
            return obfuscated;
        }

        private boolean sameStyle(Run other) {
            return color == other.color && bold == other.bold && italic == other.italic
                    && underlined == other.underlined && strikethrough == other.strikethrough
                    && obfuscated == other.obfuscated;
        }

        private boolean styled() {
            return color != 0 || bold || italic || underlined || strikethrough || obfuscated;
        }
    }

    /**
     * Splits a template into styled runs. {@code &x} or {@code §x} with a known code changes the
     * style: a colour code clears the formats, {@code r} resets everything. {@code {name}} is
     * replaced by the placeholder's value, inserted as plain text in the current style; a name
     * the map does not hold (or holds as null) stays as written. Any other character is text.
     *
     * @param template     the message template; null gives an empty list
     * @param placeholders placeholder values by name; may be null
     * @return the runs in order, never holding an empty run
     */
    public static List<Run> parse(String template, Map<String, String> placeholders) {
        if (template == null || template.isEmpty()) {
            return Collections.emptyList();
        }
        List<Run> runs = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        char color = 0;
        boolean bold = false;
        boolean italic = false;
        boolean underlined = false;
        boolean strikethrough = false;
        boolean obfuscated = false;
        int index = 0;
        while (index < template.length()) {
            char c = template.charAt(index);
            if ((c == '&' || c == SECTION_SIGN) && index + 1 < template.length()) {
                char code = Character.toLowerCase(template.charAt(index + 1));
                if (COLOUR_CODES.indexOf(code) >= 0 || "klmnor".indexOf(code) >= 0) {
                    // The text so far keeps the style it was written in.
                    flush(runs, text, color, bold, italic, underlined, strikethrough, obfuscated);
                    if (COLOUR_CODES.indexOf(code) >= 0 || code == 'r') {
                        // As in the client, a colour code also ends every format.
                        color = code == 'r' ? 0 : code;
                        bold = false;
                        italic = false;
                        underlined = false;
                        strikethrough = false;
                        obfuscated = false;
                    } else if (code == 'k') {
                        obfuscated = true;
                    } else if (code == 'l') {
                        bold = true;
                    } else if (code == 'm') {
                        strikethrough = true;
                    } else if (code == 'n') {
                        underlined = true;
                    } else {
                        italic = true;
                    }
                    index += 2;
                    continue;
                }
            }
            if (c == '{' && placeholders != null) {
                int close = template.indexOf('}', index + 1);
                if (close > index) {
                    String value = placeholders.get(template.substring(index + 1, close));
                    if (value != null) {
                        text.append(value);
                        index = close + 1;
                        continue;
                    }
                }
            }
            text.append(c);
            index++;
        }
        flush(runs, text, color, bold, italic, underlined, strikethrough, obfuscated);
        return runs;
    }

    private static void flush(List<Run> runs, StringBuilder text, char color, boolean bold,
                              boolean italic, boolean underlined, boolean strikethrough,
                              boolean obfuscated) {
        if (text.length() == 0) {
            return;
        }
        Run run = new Run(text.toString(), color, bold, italic, underlined, strikethrough, obfuscated);
        text.setLength(0);
        // Neighbours of the same style (e.g. either side of a placeholder) are joined.
        Run last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
        if (last != null && last.sameStyle(run)) {
            runs.set(runs.size() - 1, new Run(last.text + run.text, color, bold, italic, underlined,
                    strikethrough, obfuscated));
        } else {
            runs.add(run);
        }
    }

    /**
     * Renders runs as one legacy chat string with {@code §} codes. An unstyled first run gets no
     * code, so a colour the caller puts in front still applies to it; a later unstyled run after
     * a styled one starts with a reset.
     */
    public static String legacy(List<Run> runs) {
        if (runs == null || runs.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        Run previous = null;
        for (Run run : runs) {
            if (previous == null || !previous.sameStyle(run)) {
                if (run.color() != 0) {
                    out.append(SECTION_SIGN).append(run.color());
                } else if (previous != null && previous.styled()) {
                    out.append(SECTION_SIGN).append('r');
                }
                if (run.obfuscated()) {
                    out.append(SECTION_SIGN).append('k');
                }
                if (run.bold()) {
                    out.append(SECTION_SIGN).append('l');
                }
                if (run.strikethrough()) {
                    out.append(SECTION_SIGN).append('m');
                }
                if (run.underlined()) {
                    out.append(SECTION_SIGN).append('n');
                }
                if (run.italic()) {
                    out.append(SECTION_SIGN).append('o');
                }
            }
            out.append(run.text());
            previous = run;
        }
        return out.toString();
    }

    /** The runs' text alone, with every style dropped. */
    public static String plain(List<Run> runs) {
        if (runs == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        for (Run run : runs) {
            out.append(run.text());
        }
        return out.toString();
    }
}
