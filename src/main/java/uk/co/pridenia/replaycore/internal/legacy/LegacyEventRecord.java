/*
 * Immutable event carrying a kind code, flags and text, with the text's UTF-8 encoding computed
 * once in the constructor.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.charset.StandardCharsets;

/** Bounded event whose text is pre-encoded as UTF-8. */
public final class LegacyEventRecord {
    private final int kind;
    private final int flags;
    private final String text;
    private final byte[] utf8Bytes;

    public LegacyEventRecord(final int kind, final int flags, final String text) {
        // Only kinds 0 through 239 are accepted; flags are stored unchecked.
        if (kind < 0 || kind > 239) {
            throw new IllegalArgumentException("kind must be in the v1 non-reserved range");
        }
        this.kind = kind;
        this.flags = flags;
        // Null text is stored as empty, so getUtf8Bytes never returns null.
        this.text = text == null ? "" : text;
        this.utf8Bytes = this.text.getBytes(StandardCharsets.UTF_8);
    }

    public int getKind() {
        return kind;
    }

    public int getFlags() {
        return flags;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the stored array itself, so callers share it.
     */
    public byte[] getUtf8Bytes() {
        return utf8Bytes;
    }
}
