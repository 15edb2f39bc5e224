package uk.co.pridenia.replaycore.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Edits single values in {@code config.yml} in place, line by line, so every other key, comment
 * and blank line in the operator's file stays exactly as it was written.
 */
public final class ConfigEditor {

    /** A plain top-level key: letters, digits, '-' and '_'. */
    private static final Pattern KEY_PATTERN = Pattern.compile("[A-Za-z0-9_-]+");

    private ConfigEditor() {
    }

    /**
     * Sets one top-level key to a text value. An existing line for the key is replaced, keeping
     * any comment after the value; a missing key is appended at the end; a missing file is
     * created with just this key.
     *
     * @param configFile the configuration file
     * @param key        the top-level key, for example {@code server-name}
     * @param value      the value, written as a single-quoted YAML scalar
     * @throws IOException              when the file cannot be read or written
     * @throws IllegalArgumentException when the key is not a plain key, the value spans lines, or
     *                                  the key holds a section or list rather than a single value
     */
    public static void setScalar(final Path configFile, final String key, final String value)
            throws IOException {
        if (key == null || !KEY_PATTERN.matcher(key).matches()) {
            throw new IllegalArgumentException("'" + key + "' is not a plain configuration key");
        }
        if (value == null || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            throw new IllegalArgumentException("the value must be a single line");
        }
        // Single quotes keep '&', '#', ':' and '{' literal; a quote inside is written twice.
        final String line = key + ": '" + value.replace("'", "''") + "'";

        if (!Files.exists(configFile)) {
            final Path parent = configFile.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.write(configFile, (line + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        }

        final String text = new String(Files.readAllBytes(configFile), StandardCharsets.UTF_8);
        // Split on '\n' only, so a "\r\n" file keeps its '\r' at the end of each line.
        final List<String> lines = new ArrayList<>(Arrays.asList(text.split("\n", -1)));
        final int index = findKey(lines, key);
        final String updated;
        if (index >= 0) {
            final String existing = lines.get(index);
            final boolean crlf = existing.endsWith("\r");
            final String body = crlf ? existing.substring(0, existing.length() - 1) : existing;
            final String rest = body.substring(body.indexOf(':') + 1);
            final int comment = commentStart(rest);
            final String oldValue = (comment < 0 ? rest : rest.substring(0, comment)).trim();
            if (isBlockStart(oldValue) || (oldValue.isEmpty() && hasNestedLines(lines, index))) {
                throw new IllegalArgumentException("'" + key + "' holds a section or list, not a single value");
            }
            // A comment after the old value stays after the new one.
            final String kept = comment < 0 ? "" : " " + rest.substring(comment).trim();
            lines.set(index, line + kept + (crlf ? "\r" : ""));
            updated = String.join("\n", lines);
        } else {
            // A missing key is appended, after a line break if the file does not end with one.
            final String eol = text.contains("\r\n") ? "\r\n" : "\n";
            updated = text + (text.isEmpty() || text.endsWith("\n") ? "" : eol) + line + eol;
        }
        Files.write(configFile, updated.getBytes(StandardCharsets.UTF_8));
    }

    /** The index of the first top-level line for {@code key}, or -1. */
    private static int findKey(final List<String> lines, final String key) {
        for (int i = 0; i < lines.size(); i++) {
            final String line = lines.get(i);
            // Top-level keys start in the first column; quoted spellings of the key are matched too.
            for (final String spelling : new String[] {key, "'" + key + "'", "\"" + key + "\""}) {
                if (line.startsWith(spelling)) {
                    final String after = line.substring(spelling.length()).trim();
                    if (after.startsWith(":") && (after.length() == 1 || after.charAt(1) == ' '
                            || after.charAt(1) == '\t' || after.charAt(1) == '\r')) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * The position of a {@code #} comment in the value part of a line, or -1. A {@code #} counts
     * only outside quotes and after whitespace, as YAML reads it.
     */
    private static int commentStart(final String rest) {
        char quote = 0;
        for (int i = 0; i < rest.length(); i++) {
            final char c = rest.charAt(i);
            if (quote != 0) {
                if (c == '\'' && quote == '\'' && i + 1 < rest.length() && rest.charAt(i + 1) == '\'') {
                    i++; // '' is a quote inside a single-quoted value
                } else if (c == quote) {
                    quote = 0;
                }
            } else if ((c == '\'' || c == '"') && rest.substring(0, i).trim().isEmpty()) {
                quote = c;
            } else if (c == '#' && (i == 0 || Character.isWhitespace(rest.charAt(i - 1)))) {
                return i;
            }
        }
        return -1;
    }

    /** Whether a value opens a block scalar or a flow collection rather than a single value. */
    private static boolean isBlockStart(final String value) {
        return value.startsWith("|") || value.startsWith(">") || value.startsWith("[")
                || value.startsWith("{");
    }

    /** Whether the lines after {@code index} nest under it: indented, or a list item. */
    private static boolean hasNestedLines(final List<String> lines, final int index) {
        for (int i = index + 1; i < lines.size(); i++) {
            final String line = lines.get(i);
            final String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            return Character.isWhitespace(line.charAt(0)) || trimmed.startsWith("- ") || trimmed.equals("-");
        }
        return false;
    }
}
