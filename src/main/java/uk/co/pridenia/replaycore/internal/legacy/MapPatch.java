/*
 * Validates and holds one partial update of a 128x128 map for a single recipient: a rectangle of
 * compressed pixel data plus a list of icon overlays. The constructor rejects any out-of-range
 * value with IllegalArgumentException and uses isWithinBounds for the rectangle. MapDecoration
 * applies its own checks on type, coordinates, rotation and name before a decoration can be passed
 * in. Byte data is copied on the way in and on the way out, and the decoration list is frozen, so
 * a constructed patch cannot change.
 */
package uk.co.pridenia.replaycore.internal.legacy;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A captured partial map-state update for one player.
 *
 * <p>Both empty payload dimensions are permitted so a decoration-only update remains
 * representable. The compressed payload, decoration, and string fields are bounded
 * independently.</p>
 */
public final class MapPatch {
    public static final int MAP_SIZE = 128;
    public static final int MAX_DECORATIONS = 256;
    public static final int MAX_TYPE_LENGTH = 96;
    public static final int MAX_NAME_LENGTH = 256;
    /**
     * Limits the compressed byte count only; the uncompressed surface is bounded by MAP_SIZE.
     */
    public static final int MAX_PATCH_BYTES = 65536;

    private final int mapId;
    private final UUID recipient;
    private final int scale;
    private final boolean trackingPosition;
    private final boolean locked;
    private final int startX;
    private final int startY;
    private final int width;
    private final int height;
    private final byte[] compressedData;
    private final List<MapDecoration> decorations;

    public MapPatch(final int mapId, final UUID recipient, final int scale, final boolean trackingPosition,
                    final boolean locked, final int startX, final int startY, final int width,
                    final int height, final byte[] compressedData, final List<MapDecoration> decorations) {
        if (mapId < 0) {
            throw new IllegalArgumentException("mapId must be non-negative");
        }
        if (recipient == null) {
            throw new IllegalArgumentException("recipient must not be null");
        }
        if (scale < 0 || scale > 4) {
            throw new IllegalArgumentException("scale must be in 0..4");
        }
        // Bounds are checked before the data, so a bad rectangle is reported even when
        // compressedData is null.
        if (!isWithinBounds(startX, startY, width, height)) {
            throw new IllegalArgumentException("map patch exceeds 128x128 bounds");
        }
        // Null data is rejected; an empty array is how a decoration-only patch is expressed.
        if (compressedData == null || compressedData.length > MAX_PATCH_BYTES) {
            throw new IllegalArgumentException("compressed patch exceeds bound");
        }
        final boolean emptySurface = width == 0 || height == 0;
        // An empty rectangle and empty data must go together: 0x0 with no bytes is accepted, while
        // 0x0 with bytes or 16x16 with none is rejected.
        if (emptySurface != (compressedData.length == 0)) {
            throw new IllegalArgumentException("empty map patches must carry no compressed bytes");
        }

        this.mapId = mapId;
        this.recipient = recipient;
        this.scale = scale;
        this.trackingPosition = trackingPosition;
        this.locked = locked;
        this.startX = startX;
        this.startY = startY;
        this.width = width;
        this.height = height;
        // Copied so later changes to the caller's array cannot alter the patch.
        this.compressedData = compressedData.clone();
        if (decorations == null || decorations.isEmpty()) {
            this.decorations = Collections.emptyList();
        } else {
            // The size limit applies only to a non-empty list; null and empty both become the
            // shared immutable empty list.
            if (decorations.size() > MAX_DECORATIONS) {
                throw new IllegalArgumentException("map decoration count exceeds bound");
            }
            final List<MapDecoration> copy = new ArrayList<>(decorations.size());
            for (final MapDecoration decoration : decorations) {
                // A null element fails the whole patch rather than being skipped.
                if (decoration == null) {
                    throw new IllegalArgumentException("map decoration must not be null");
                }
                copy.add(decoration);
            }
            this.decorations = Collections.unmodifiableList(copy);
        }
    }

    /** Whether an update rectangle is fully contained in the map and has a valid empty representation. */
    public static boolean isWithinBounds(final int startX, final int startY, final int width, final int height) {
        if (startX < 0 || startY < 0 || width < 0 || height < 0) {
            return false;
        }
        // A rectangle with exactly one zero side, such as 0x5, has no valid encoding and is
        // rejected.
        if ((width == 0) != (height == 0)) {
            return false;
        }
        // Comparing against MAP_SIZE minus the start avoids computing start plus width, which
        // could overflow int for large inputs. With startX 100, a width of 28 fits and 29 does
        // not; startX 128 is valid only with the empty 0x0 rectangle.
        return startX <= MAP_SIZE && startY <= MAP_SIZE && width <= MAP_SIZE - startX
                && height <= MAP_SIZE - startY;
    }

    public int getMapId() { return mapId; }
    public UUID getRecipient() { return recipient; }
    public int getScale() { return scale; }
    public boolean isTrackingPosition() { return trackingPosition; }
    public boolean isLocked() { return locked; }
    public int getStartX() { return startX; }
    public int getStartY() { return startY; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    /**
     * Each call returns a fresh copy.
     */
    public byte[] getCompressedData() { return compressedData.clone(); }
    public List<MapDecoration> getDecorations() { return decorations; }

    /** One map-icon overlay. */
    public static final class MapDecoration {
        private final String type;
        private final int x;
        private final int y;
        private final int rotation;
        private final String name;

        public MapDecoration(final String type, final int x, final int y, final int rotation, final String name) {
            // The type must be lowercase namespace:path, for example "ns:icon", and at most 96
            // UTF-8 bytes.
            if (type == null || !type.matches("[a-z0-9_.-]+:[a-z0-9_/.-]+") || utf8Length(type) > MAX_TYPE_LENGTH) {
                throw new IllegalArgumentException("map decoration type exceeds bound");
            }
            // Coordinates must fit a signed byte, -128 to 127.
            if (x < Byte.MIN_VALUE || x > Byte.MAX_VALUE || y < Byte.MIN_VALUE || y > Byte.MAX_VALUE) {
                throw new IllegalArgumentException("map decoration coordinates exceed bound");
            }
            if (rotation < 0 || rotation > 15) {
                throw new IllegalArgumentException("map decoration rotation exceeds bound");
            }
            // A name is optional, but when present it must be non-empty and at most 256 UTF-8
            // bytes.
            if (name != null && (name.isEmpty() || utf8Length(name) > MAX_NAME_LENGTH)) {
                throw new IllegalArgumentException("map decoration name exceeds bound");
            }
            this.type = type;
            this.x = x;
            this.y = y;
            this.rotation = rotation;
            this.name = name;
        }

        public String getType() { return type; }
        public int getX() { return x; }
        public int getY() { return y; }
        public int getRotation() { return rotation; }
        public String getName() { return name; }

        @Override
        public boolean equals(final Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof MapDecoration)) {
                return false;
            }
            final MapDecoration that = (MapDecoration) other;
            // Compares every field, treating a null name as equal only to another null name;
            // hashCode uses the same fields, so equal decorations hash alike.
            return x == that.x && y == that.y && rotation == that.rotation && type.equals(that.type)
                    && (name == null ? that.name == null : name.equals(that.name));
        }

        @Override
        public int hashCode() {
            int result = type.hashCode();
            result = 31 * result + x;
            result = 31 * result + y;
            result = 31 * result + rotation;
            return 31 * result + (name == null ? 0 : name.hashCode());
        }

        private static int utf8Length(final String value) {
            // Counts encoded bytes, not chars: "é" is 1 char but 2 bytes.
            return value.getBytes(StandardCharsets.UTF_8).length;
        }
    }
}
