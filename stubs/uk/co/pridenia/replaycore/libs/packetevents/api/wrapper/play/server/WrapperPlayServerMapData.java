// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import java.util.List;

import net.kyori.adventure.text.Component;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.mapdecoration.MapDecorationType;

/** A map's state for one viewer: its settings, a pixel patch and its decorations. */
public final class WrapperPlayServerMapData {

    /** One icon on a map. */
    public static final class MapDecoration {

        private final MapDecorationType type;
        private final byte x;
        private final byte y;
        private final byte direction;
        private final Component displayName;

        public MapDecoration(final MapDecorationType type, final byte x, final byte y, final byte direction,
                final Component displayName) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.direction = direction;
            this.displayName = displayName;
        }

        public MapDecorationType getType() {
            return type;
        }

        public byte getX() {
            return x;
        }

        public byte getY() {
            return y;
        }

        public byte getDirection() {
            return direction;
        }

        public Component getDisplayName() {
            return displayName;
        }
    }

    /**
     * All fields are final with no setters, whereas the library's wrapper lets each value be
     * changed before the packet is written.
     */
    private final int mapId;
    private final byte scale;
    private final boolean trackingPosition;
    private final boolean locked;
    private final List<MapDecoration> decorations;
    private final int columns;
    private final int rows;
    private final int x;
    private final int z;
    private final byte[] data;

    /** The patch is {@code columns} by {@code rows} pixels whose top-left corner is at x, z. */
    public WrapperPlayServerMapData(final int mapId, final byte scale, final boolean trackingPosition,
            final boolean locked, final List<MapDecoration> decorations, final int columns, final int rows,
            final int x, final int z, final byte[] data) {
        this.mapId = mapId;
        this.scale = scale;
        this.trackingPosition = trackingPosition;
        this.locked = locked;
        this.decorations = decorations;
        this.columns = columns;
        this.rows = rows;
        this.x = x;
        this.z = z;
        this.data = data;
    }

    /**
     * Unlike the library, whose event constructor decodes the packet's bytes, this stub copies the
     * fields of the wrapper object the event already holds, so the decorations list and pixel
     * array stay shared with it.
     */
    public WrapperPlayServerMapData(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerMapData.class));
    }

    private WrapperPlayServerMapData(final WrapperPlayServerMapData sent) {
        this(sent.mapId, sent.scale, sent.trackingPosition, sent.locked, sent.decorations, sent.columns,
                sent.rows, sent.x, sent.z, sent.data);
    }

    public int getMapId() {
        return mapId;
    }

    public byte getScale() {
        return scale;
    }

    public boolean isTrackingPosition() {
        return trackingPosition;
    }

    public boolean isLocked() {
        return locked;
    }

    public List<MapDecoration> getDecorations() {
        return decorations;
    }

    public int getColumns() {
        return columns;
    }

    public int getRows() {
        return rows;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public byte[] getData() {
        return data;
    }
}
