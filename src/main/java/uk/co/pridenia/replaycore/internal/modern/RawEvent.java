/*
 * Holds an event's kind, subtype and text, with the text's UTF-8 bytes encoded once at
 * construction. Null text is stored as "".
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.nio.charset.StandardCharsets;

/**
 * Immutable v1 event with a kind, a subtype and a text payload.
 */
public final class RawEvent {

    private final int kind;
    private final int subtype;
    private final String text;
    private final byte[] utf8Bytes;

    public RawEvent(int kind, int subtype, String text) {
        // Kinds 0 to 0xEF (239) are accepted, and 0xF0 or above throws. The subtype is not
        // checked.
        if (kind < 0 || kind > 0xEF) {
            throw new IllegalArgumentException("kind must be in the v1 non-reserved range");
        }
        this.kind = kind;
        this.subtype = subtype;
        this.text = text != null ? text : "";
        this.utf8Bytes = this.text.getBytes(StandardCharsets.UTF_8);
    }

    public int getKind() {
        return kind;
    }

    public int getSubtype() {
        return subtype;
    }

    public String getText() {
        return text;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getBytes() {
        return utf8Bytes;
    }
}
