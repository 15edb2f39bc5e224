package uk.co.pridenia.replaycore.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Token substitution for configured message templates: {@code {name}} becomes the given replacement.
 *
 * <p>Substitution is a single left-to-right pass, so a replacement that happens to contain a brace
 * sequence is never re-scanned. Text containing no tokens returns the template unchanged.
 */
public final class Placeholders {

    private static final Placeholders EMPTY =
            new Placeholders(new ArrayList<String>(), new ArrayList<String>());

    private final List<String> tokens;
    private final List<String> values;

    private Placeholders(final List<String> tokens, final List<String> values) {
        this.tokens = tokens;
        this.values = values;
    }

    /** The empty set, for templates that carry no tokens. */
    public static Placeholders none() {
        return EMPTY;
    }

    /** Begins a new set with one replacement. */
    public static Placeholders of(final String name, final Object value) {
        return new Placeholders(new ArrayList<String>(), new ArrayList<String>()).and(name, value);
    }

    /** Adds a replacement and returns this set for chaining; the shared empty set yields a new set. */
    public Placeholders and(final String name, final Object value) {
        // A null or empty name is ignored, and a null value is replaced by an empty string.
        if (name == null || name.isEmpty()) {
            return this;
        }
        if (this == EMPTY) {
            return new Placeholders(new ArrayList<String>(), new ArrayList<String>()).and(name, value);
        }
        tokens.add("{" + name + "}");
        values.add(value == null ? "" : value.toString());
        return this;
    }

    /**
     * Substitutes the tokens. A brace with no matching token or no closing brace is emitted literally.
     *
     * @param input the raw template
     * @return the substituted text
     */
    public String apply(final String input) {
        // With nothing to replace, the template is returned unchanged, and a null template becomes
        // "".
        if (input == null || input.isEmpty() || tokens.isEmpty() || input.indexOf('{') < 0) {
            return input == null ? "" : input;
        }
        final StringBuilder out = new StringBuilder(input.length() + 16);
        final int length = input.length();
        int i = 0;
        while (i < length) {
            final int open = input.indexOf('{', i);
            if (open < 0) {
                out.append(input, i, length);
                break;
            }
            // The closing brace is searched from the opening one, so "{a{b}" is read as the single
            // token "{a{b}". Unless that exact token was added, it is kept literally and the inner
            // "{b}" is not replaced.
            final int close = input.indexOf('}', open);
            if (close < 0) {
                // An unclosed brace ends scanning, and the rest of the template is copied as is.
                out.append(input, i, length);
                break;
            }
            out.append(input, i, open);
            final String token = input.substring(open, close + 1);
            // When a name was added twice, the first replacement added wins.
            final int match = tokens.indexOf(token);
            if (match >= 0) {
                out.append(values.get(match));
            } else {
                out.append(token); // unknown token is kept as written
            }
            i = close + 1;
        }
        return out.toString();
    }

    /** Whether this set carries no replacements. */
    boolean isEmpty() {
        return tokens.isEmpty();
    }
}
