/*
 * Holds one validated, immutable rectangular update to a 128x128 map addressed to a single
 * recipient, together with its compressed bytes and an optional list of decorations. The
 * constructor checks every argument before assigning anything, so a failed check throws before any
 * field is set. The byte array is copied on the way in and again on the way out. The decoration
 * list is copied into an unmodifiable list. Each MapDecoration checks its own fields, so the outer
 * constructor only rejects null entries and too many of them.
 */
package uk.co.pridenia.replaycore.internal.modern;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A bounded map update patch for one recipient: a rectangle of the 128x128
 * map carried as compressed bytes, plus optional decorations.
 */
public final class MapPatch {
    /**
     * Serves both as the side length of the map and as the exclusive upper limit for x plus width
     * and y plus height.
     */
    public static final int MAP_SIZE = 128;
    public static final int MAX_DECORATIONS = 256;
    public static final int MAX_DECORATION_TYPE_BYTES = 96;
    public static final int MAX_DECORATION_NAME_BYTES = 256;
    public static final int MAX_DATA_BYTES = 65536;

    private final int mapId;
    private final UUID recipient;
    private final int scale;
    private final boolean locked;
    private final boolean trackingPosition;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final byte[] data;
    private final List<MapDecoration> decorations;

    public MapPatch(final int mapId, final UUID recipient, final int scale,
            final boolean locked, final boolean trackingPosition, final int x, final int y,
            final int width, final int height, final byte[] data,
            final List<MapDecoration> decorations) {
        if (mapId < 0) {
            throw new IllegalArgumentException("mapId must be non-negative");
        }
        if (recipient == null) {
            throw new IllegalArgumentException("recipient must not be null");
        }
        if (scale < 0 || scale > 4) {
            throw new IllegalArgumentException("scale must be in 0..4");
        }
        if (!isValidBounds(x, y, width, height)) {
            throw new IllegalArgumentException("map patch exceeds 128x128 bounds");
        }
        if (data == null || data.length > MAX_DATA_BYTES) {
            throw new IllegalArgumentException("compressed patch exceeds bound");
        }
        // An empty rectangle must come with zero bytes and a non-empty one with at least one byte:
        // 0x0 with no data passes, 4x4 with no data throws, and 0x0 with 3 bytes also throws.
        if ((width == 0 || height == 0) != (data.length == 0)) {
            throw new IllegalArgumentException(
                    "empty map patches must carry no compressed bytes");
        }
        this.mapId = mapId;
        this.recipient = recipient;
        this.scale = scale;
        this.locked = locked;
        this.trackingPosition = trackingPosition;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // Cloned so that later writes to the caller's array cannot change this patch.
        this.data = data.clone();
        // A null list and an empty list both end up as the shared empty list, so getDecorations
        // never returns null.
        if (decorations == null || decorations.isEmpty()) {
            this.decorations = Collections.emptyList();
        } else {
            // The count bound is only checked on a non-empty list, and it is checked before any
            // copying starts; duplicate decorations are kept as they are.
            if (decorations.size() > MAX_DECORATIONS) {
                throw new IllegalArgumentException(
                        "map decoration count exceeds bound");
            }
            final List<MapDecoration> copy = new ArrayList<MapDecoration>(decorations.size());
            for (final MapDecoration decoration : decorations) {
                if (decoration == null) {
                    throw new IllegalArgumentException("map decoration must not be null");
                }
                copy.add(decoration);
            }
            this.decorations = Collections.unmodifiableList(copy);
        }
    }

    /**
     * Width and height must both be zero or both be positive; a 0x5 patch is rejected even though
     * it fits. Coordinates may equal 128 only when the rectangle is empty.
     */
    public static boolean isValidBounds(final int x, final int y, final int width,
            final int height) {
        if (x < 0 || y < 0 || width < 0 || height < 0
                || ((width == 0) != (height == 0))) {
            return false;
        }
        // Comparing width against MAP_SIZE - x rather than x + width avoids int overflow, and by
        // the time it runs x <= 128 already holds. Example: x=120 allows width up to 8, and width
        // 9 fails.
        return x <= MAP_SIZE && y <= MAP_SIZE
                && width <= MAP_SIZE - x && height <= MAP_SIZE - y;
    }

    public int getMapId() {
        return mapId;
    }

    public UUID getRecipient() {
        return recipient;
    }

    public int getScale() {
        return scale;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isTrackingPosition() {
        return trackingPosition;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns a fresh copy on every call, so callers can change the result without affecting the
     * patch.
     */
    public byte[] getData() {
        return data.clone();
    }

    public List<MapDecoration> getDecorations() {
        return decorations;
    }

    /** Bounded map decoration metadata. */
    public static final class MapDecoration {
        private final String type;
        private final int x;
        private final int y;
        private final int rotation;
        private final String name;

        public MapDecoration(final String type, final int x, final int y,
                final int rotation, final String name) {
            // The type must look like lowercase namespace:path, for example "ns:marker/red", and
            // is limited to 96 UTF-8 bytes, not characters.
            if (type == null || !type.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+")
                    || utf8Length(type) > MAX_DECORATION_TYPE_BYTES) {
                throw new IllegalArgumentException("map decoration type exceeds bound");
            }
            // Both coordinates must fit a signed byte, so the range is -128..127 rather than the
            // 0..128 used for the patch rectangle.
            if (x < Byte.MIN_VALUE || x > Byte.MAX_VALUE
                    || y < Byte.MIN_VALUE || y > Byte.MAX_VALUE) {
                throw new IllegalArgumentException("map decoration coordinates exceed bound");
            }
            if (rotation < 0 || rotation > 15) {
                throw new IllegalArgumentException("map decoration rotation exceeds bound");
            }
            // Null means no name; an empty string is rejected, so null is the only way to leave
            // the name out. The length is measured in UTF-8 bytes, so "é" counts as 2.
            if (name != null && (name.isEmpty()
                    || utf8Length(name) > MAX_DECORATION_NAME_BYTES)) {
                throw new IllegalArgumentException("map decoration name exceeds bound");
            }
            this.type = type;
            this.x = x;
            this.y = y;
            this.rotation = rotation;
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public int getRotation() {
            return rotation;
        }

        public String getName() {
            return name;
        }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof MapDecoration)) {
                return false;
            }
            final MapDecoration decoration = (MapDecoration) other;
            // The type is compared directly because the constructor never lets it be null; only
            // the name needs a null-safe comparison.
            return x == decoration.x && y == decoration.y
                    && rotation == decoration.rotation
                    && type.equals(decoration.type)
                    && (name == null ? decoration.name == null
                    : name.equals(decoration.name));
        }

        @Override
        public int hashCode() {
            // Hashes the same five fields that equals compares, with a missing name counted as 0.
            int result = type.hashCode();
            result = 31 * result + x;
            result = 31 * result + y;
            result = 31 * result + rotation;
            result = 31 * result + (name == null ? 0 : name.hashCode());
            return result;
        }

        private static int utf8Length(final String value) {
            return value.getBytes(StandardCharsets.UTF_8).length;
        }
    }
}
