/*
 * Holds one immutable block change at x, y, z, identified either by a numeric legacy id with a
 * data byte, by a modern key with an optional legacy key, or by text alone, each with optional
 * text, description and data payload. Static factories pick the form and turn null strings into
 * empty ones. The private constructor caches the UTF-8 bytes of each string once, so the byte
 * accessors and getEncodedSize never re-encode. Empty text, empty description and zero-length data
 * are stored as null byte arrays, which is what the has checks test.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.charset.StandardCharsets;

public final class BlockChange {

    private final int x;
    private final int y;
    private final int z;
    /**
     * -1 for rows built from a modern key, including ofAir; 0 for text-only rows; otherwise the
     * caller's id.
     */
    private final int legacyId;
    private final byte legacyData;
    private final String modernKey;

    /**
     * The two key caches are null only when the key itself is null, so an empty legacy key caches
     * a zero-length array, while text, description and data use null for empty.
     */
    private final byte[] modernKeyBytes;
    private final String legacyKey;
    private final byte[] legacyKeyBytes;
    private final String text;
    private final byte[] textBytes;
    private final String description;
    private final byte[] descriptionBytes;

    /**
     * Never a zero-length array: empty input is stored as null, so hasData only needs a null test.
     */
    private final byte[] data;

    public static BlockChange of(int x, int y, int z, int legacyId, byte legacyData) {
        return of(x, y, z, legacyId, legacyData, "");
    }

    public static BlockChange of(int x, int y, int z, int legacyId, byte legacyData, String text) {
        return new BlockChange(x, y, z, legacyId, legacyData, null, null,
                text != null ? text : "", "", null);
    }

    /**
     * Data of zero length counts as absent; a non-empty array is kept and later returned by the
     * same reference, not copied.
     */
    public static BlockChange of(int x, int y, int z, int legacyId, byte legacyData, String text,
            byte[] data) {
        return new BlockChange(x, y, z, legacyId, legacyData, null, null,
                text != null ? text : "", "", data != null && data.length > 0 ? data : null);
    }

    public static BlockChange of(int x, int y, int z, String text) {
        return of(x, y, z, text, "");
    }

    /**
     * Text-only form: legacy id and data byte are both zero and no modern key is set, so
     * hasLegacyId still reports true.
     */
    public static BlockChange of(int x, int y, int z, String text, String description) {
        return new BlockChange(x, y, z, 0, (byte) 0, null, null,
                text != null ? text : "", description != null ? description : "", null);
    }

    /**
     * Routes to the key overload with empty text; the legacy key is kept and the description stays
     * empty.
     */
    public static BlockChange ofDescribed(int x, int y, int z, String modernKey, String legacyKey) {
        return of(x, y, z, modernKey, legacyKey, "");
    }

    public static BlockChange of(int x, int y, int z, String modernKey, String legacyKey,
            String text) {
        // Rows of this form carry -1 as legacy id, so the modern key is their only block identity
        // and null is refused.
        if (modernKey == null) {
            throw new IllegalArgumentException("modernKey must not be null");
        }
        return new BlockChange(x, y, z, -1, (byte) 0, modernKey,
                legacyKey != null ? legacyKey : "", text != null ? text : "", "", null);
    }

    public static BlockChange of(int x, int y, int z, String modernKey, String legacyKey,
            String text, byte[] data) {
        if (modernKey == null) {
            throw new IllegalArgumentException("modernKey must not be null");
        }
        return new BlockChange(x, y, z, -1, (byte) 0, modernKey,
                legacyKey != null ? legacyKey : "", text != null ? text : "", "",
                data != null && data.length > 0 ? data : null);
    }

    /**
     * Fixed modern key minecraft:air with an empty legacy key, which caches a zero-length byte
     * array rather than null.
     */
    public static BlockChange ofAir(int x, int y, int z, String text, String description) {
        return new BlockChange(x, y, z, -1, (byte) 0, "minecraft:air",
                "", text != null ? text : "", description != null ? description : "", null);
    }

    private BlockChange(int x, int y, int z, int legacyId, byte legacyData, String modernKey,
            String legacyKey, String text, String description, byte[] data) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.legacyId = legacyId;
        this.legacyData = legacyData;
        this.modernKey = modernKey;
        this.modernKeyBytes = modernKey != null ? modernKey.getBytes(StandardCharsets.UTF_8) : null;
        this.legacyKey = legacyKey;
        this.legacyKeyBytes = legacyKey != null ? legacyKey.getBytes(StandardCharsets.UTF_8) : null;
        this.text = text != null ? text : "";
        this.textBytes = this.text.isEmpty() ? null : this.text.getBytes(StandardCharsets.UTF_8);
        this.description = description != null ? description : "";
        this.descriptionBytes = this.description.isEmpty() ? null
                : this.description.getBytes(StandardCharsets.UTF_8);
        this.data = (data != null && data.length > 0) ? data : null;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    public int legacyId() {
        return legacyId;
    }

    public byte legacyData() {
        return legacyData;
    }

    public String modernKey() {
        return modernKey;
    }

    public byte[] modernKeyBytes() {
        return modernKeyBytes;
    }

    /** Semantic legacy block name, or null when unavailable for this row. */
    public String legacyKey() {
        return legacyKey;
    }

    public byte[] legacyKeyBytes() {
        return legacyKeyBytes;
    }

    public String text() {
        return text;
    }

    public byte[] textBytes() {
        return textBytes;
    }

    public boolean hasText() {
        return textBytes != null;
    }

    /** Block description, or empty when absent. */
    public String description() {
        return description;
    }

    public byte[] descriptionBytes() {
        return descriptionBytes;
    }

    public boolean hasDescription() {
        return descriptionBytes != null;
    }

    public byte[] data() {
        return data;
    }

    public boolean hasData() {
        return data != null;
    }

    /**
     * True for zero as well, so text-only rows count as having a legacy id, while rows built from
     * a modern key report false.
     */
    public boolean hasLegacyId() {
        return legacyId >= 0;
    }

    public boolean hasModernKey() {
        return modernKey != null;
    }

    /**
     * Starts from a fixed 32 bytes, adds the raw key byte lengths, and adds a 4-byte length field
     * plus the bytes for each present text, description and data; for example minecraft:air (13
     * bytes), an empty legacy key and text hi give 32 + 13 + 0 + 4 + 2 = 51.
     */
    public int getEncodedSize() {

        int size = 32;
        if (modernKeyBytes != null) {
            size += modernKeyBytes.length;
        }
        if (legacyKeyBytes != null) {
            size += legacyKeyBytes.length;
        }
        if (textBytes != null) {
            size += 4 + textBytes.length;
        }
        if (descriptionBytes != null) {
            size += 4 + descriptionBytes.length;
        }
        if (data != null) {
            size += 4 + data.length;
        }
        return size;
    }

}
