/*
 * Holds one immutable record: a tick range, a chunk index, a sequence number, flags, optional
 * modern and alternate keys, a title, a description and a payload. The constructor encodes each
 * text field to UTF-8 once, so encodedSize and the byte getters never re-encode. Keyless factories
 * keep the sequence number they are given (0 when omitted), so isSequenced is true for them unless
 * a negative number is passed. Key factories store -1 and require a non-null modern key. Null
 * titles and descriptions become empty strings, and empty payloads become null.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.nio.charset.StandardCharsets;

public final class BinaryRecord {

    private final int startTick;
    private final int endTick;
    private final int chunkIndex;
    private final int sequenceNumber;
    /**
     * Stored as given; the key-based and description-taking factories always pass zero.
     */
    private final byte flags;

    private final String modernKey;
    /**
     * Null exactly when modernKey is null; the getters and encodedSize rely on that pairing.
     */
    private final byte[] modernKeyBytes;

    private final String alternateKey;
    private final byte[] alternateKeyBytes;

    private final String title;
    /**
     * Null rather than a zero-length array when the title is empty, which is what hasTitleBytes
     * reports and what lets encodedSize skip the title's length prefix.
     */
    private final byte[] titleBytes;
    private final String description;
    private final byte[] descriptionBytes;

    private final byte[] payload;

    public static BinaryRecord create(int startTick, int endTick, int chunkIndex, int sequenceNumber,
                                      byte flags) {
        // The empty title makes titleBytes null, so this record adds no title section to
        // encodedSize.
        return create(startTick, endTick, chunkIndex, sequenceNumber, flags, "");
    }

    public static BinaryRecord create(int startTick, int endTick, int chunkIndex, int sequenceNumber,
                                      byte flags, String title) {
        String t = title == null ? "" : title;
        // No keys are set, so hasModernKey is false and both key byte arrays stay null.
        return new BinaryRecord(startTick, endTick, chunkIndex, sequenceNumber, flags, null, null, t, "", null);
    }

    public static BinaryRecord createWithPayload(int startTick, int endTick, int chunkIndex, int sequenceNumber,
                                                 byte flags, String title, byte[] payload) {
        String t = title == null ? "" : title;
        // An empty payload collapses to null, so hasPayload is false and encodedSize adds no
        // payload prefix.
        byte[] p = (payload == null || payload.length == 0) ? null : payload;
        return new BinaryRecord(startTick, endTick, chunkIndex, sequenceNumber, flags, null, null, t, "", p);
    }

    public static BinaryRecord create(int startTick, int endTick, int chunkIndex, String title) {
        return create(startTick, endTick, chunkIndex, title, "");
    }

    public static BinaryRecord create(int startTick, int endTick, int chunkIndex, String title, String description) {
        String t = title == null ? "" : title;
        String d = description == null ? "" : description;
        // Sequence number 0 counts as sequenced under isSequenced, unlike the -1 used by the key
        // factories.
        return new BinaryRecord(startTick, endTick, chunkIndex, 0, (byte) 0, null, null, t, d, null);
    }

    public static BinaryRecord createTitled(int startTick, int endTick, int chunkIndex,
                                            String modernKey, String alternateKey) {
        return createWithKey(startTick, endTick, chunkIndex, modernKey, alternateKey, "");
    }

    public static BinaryRecord createWithKey(int startTick, int endTick, int chunkIndex,
                                             String modernKey, String alternateKey, String title) {
        // Key-based records must report hasModernKey true, so a null modern key fails here rather
        // than producing a record that looks keyless.
        if (modernKey == null) {
            throw new IllegalArgumentException("modernKey must not be null");
        }
        String alt = alternateKey == null ? "" : alternateKey;
        String t = title == null ? "" : title;
        // -1 marks the record as unsequenced. The alternate key is normalised to "", which gives a
        // zero-length byte array, not null.
        return new BinaryRecord(startTick, endTick, chunkIndex, -1, (byte) 0, modernKey, alt, t, "", null);
    }

    public static BinaryRecord createWithKeyAndPayload(int startTick, int endTick, int chunkIndex,
                                                       String modernKey, String alternateKey, String title,
                                                       byte[] payload) {
        if (modernKey == null) {
            throw new IllegalArgumentException("modernKey must not be null");
        }
        String alt = alternateKey == null ? "" : alternateKey;
        String t = title == null ? "" : title;
        byte[] p = (payload == null || payload.length == 0) ? null : payload;
        return new BinaryRecord(startTick, endTick, chunkIndex, -1, (byte) 0, modernKey, alt, t, "", p);
    }

    /**
     * Creates a record keyed to minecraft:air.
     */
    public static BinaryRecord createAir(int startTick, int endTick, int chunkIndex,
                                         String title, String description) {
        String t = title == null ? "" : title;
        String d = description == null ? "" : description;
        // The empty alternate key encodes to a zero-length array that adds nothing to encodedSize.
        return new BinaryRecord(startTick, endTick, chunkIndex, -1, (byte) 0, "minecraft:air", "", t, d, null);
    }

    private BinaryRecord(int startTick, int endTick, int chunkIndex, int sequenceNumber,
                         byte flags, String modernKey, String alternateKey, String title,
                         String description, byte[] payload) {
        this.startTick = startTick;
        this.endTick = endTick;
        this.chunkIndex = chunkIndex;
        this.sequenceNumber = sequenceNumber;
        this.flags = flags;
        this.modernKey = modernKey;
        // UTF-8 length can exceed the character count; for example "é" is one char but two bytes,
        // which is why sizes come from these arrays.
        this.modernKeyBytes = modernKey != null ? modernKey.getBytes(StandardCharsets.UTF_8) : null;
        this.alternateKey = alternateKey;
        this.alternateKeyBytes = alternateKey != null ? alternateKey.getBytes(StandardCharsets.UTF_8) : null;
        this.title = title == null ? "" : title;
        // The title is normalised before the emptiness test, so a null or empty title gives ""
        // from getTitle and null from getTitleBytes.
        this.titleBytes = this.title.isEmpty() ? null : this.title.getBytes(StandardCharsets.UTF_8);
        this.description = description == null ? "" : description;
        this.descriptionBytes = this.description.isEmpty() ? null : this.description.getBytes(StandardCharsets.UTF_8);
        this.payload = (payload == null || payload.length == 0) ? null : payload;
    }

    public int getStartTick() {
        return startTick;
    }

    public int getEndTick() {
        return endTick;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public byte getFlags() {
        return flags;
    }

    public String getModernKey() {
        return modernKey;
    }

    public byte[] getModernKeyBytes() {
        return modernKeyBytes;
    }

    public String getAlternateKey() {
        return alternateKey;
    }

    public byte[] getAlternateKeyBytes() {
        return alternateKeyBytes;
    }

    public String getTitle() {
        return title;
    }

    public byte[] getTitleBytes() {
        return titleBytes;
    }

    public boolean hasTitleBytes() {
        return titleBytes != null;
    }

    public String getDescription() {
        return description;
    }

    public byte[] getDescriptionBytes() {
        return descriptionBytes;
    }

    public boolean hasDescriptionBytes() {
        return descriptionBytes != null;
    }

    public byte[] getPayload() {
        return payload;
    }

    public boolean hasPayload() {
        return payload != null;
    }

    /**
     * Any negative number, including the -1 set by the key factories, counts as unsequenced.
     */
    public boolean isSequenced() {
        return sequenceNumber >= 0;
    }

    public boolean hasModernKey() {
        return modernKey != null;
    }

    /**
     * Sums a fixed 32-byte part, the raw key bytes with no length prefix, and a 4-byte prefix plus
     * the content for each present title, description and payload. For example, key
     * "minecraft:stone" (15 bytes), alternate key "" and title "Hi" give 32 + 15 + 0 + 4 + 2 = 53.
     */
    public int encodedSize() {
        int size = 32;
        if (modernKeyBytes != null) {
            size += modernKeyBytes.length;
        }
        if (alternateKeyBytes != null) {
            size += alternateKeyBytes.length;
        }
        if (titleBytes != null) {
            size += 4 + titleBytes.length;
        }
        if (descriptionBytes != null) {
            size += 4 + descriptionBytes.length;
        }
        if (payload != null) {
            size += 4 + payload.length;
        }
        return size;
    }
}
