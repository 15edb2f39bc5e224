/*
 * Bridges outgoing packet events into MapPacketCapture. Only server map-data packets are unpacked;
 * their decorations are converted to MapDecoration values with plain-text names and passed to
 * acceptMapPacket along with the receiving user's UUID. The listener is registered at MONITOR
 * priority and does not modify the event, and any Throwable from unpacking, conversion or the
 * capture call is logged and swallowed.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import uk.co.pridenia.replaycore.internal.modern.MapPatch.MapDecoration;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerAbstract;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerPriority;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype.PacketType;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.player.User;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerMapData;

/** Thin PacketEvents bridge; every map-state decision lives in MapPacketCapture. */
final class MapPacketListener extends PacketListenerAbstract {
    private final MapPacketCapture capture;

    MapPacketListener(MapPacketCapture capture) {
        super(PacketListenerPriority.MONITOR);
        this.capture = capture;
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        if (event.getPacketType() != PacketType.Play.Server.MAP_DATA) return;
        try {
            WrapperPlayServerMapData wrapper = new WrapperPlayServerMapData(event);
            capture.acceptMapPacket(wrapper.getMapId(), viewerUuid(event),
                    wrapper.getScale(), wrapper.isLocked(), wrapper.isTrackingPosition(),
                    wrapper.getX(), wrapper.getZ(), wrapper.getColumns(), wrapper.getRows(),
                    wrapper.getData(), convertDecorations(wrapper.getDecorations()));
        } catch (Throwable t) {
            // Failures caught here are only logged, not reported to the sink, and the packet is
            // not captured.
            CaptureErrorLog.logError("ModernMapPacketListener#onPacketSend", t);
        }
    }

    private static UUID viewerUuid(PacketSendEvent event) {
        User user = event.getUser();
        // A missing user yields a null UUID, which acceptMapPacket rejects as an invalid packet.
        return user == null ? null : user.getUUID();
    }

    private static List<MapDecoration> convertDecorations(
            List<WrapperPlayServerMapData.MapDecoration> decorations) {
        if (decorations == null || decorations.isEmpty()) return Collections.emptyList();
        // More than 256 decorations throws, so onPacketSend logs the error and drops the whole
        // packet; the capture applies the same 256 limit.
        if (decorations.size() > 256) {
            throw new IllegalArgumentException("map decoration count exceeds bound");
        }
        List<MapDecoration> out = new ArrayList<MapDecoration>(decorations.size());
        for (WrapperPlayServerMapData.MapDecoration decoration : decorations) {
            // Null entries are skipped here, so the capture's null-decoration rejection never sees
            // one arriving by this path.
            if (decoration == null) continue;
            // A missing type or type name falls back to "minecraft:player".
            String type = decoration.getType() == null || decoration.getType().getName() == null
                    ? "minecraft:player"
                    : decoration.getType().getName().toString();
            out.add(new MapDecoration(type, decoration.getX(), decoration.getY(),
                    decoration.getDirection(), plainText(decoration.getDisplayName())));
        }
        return out;
    }

    /**
     * Flattens the display name to plain text; a serializer failure yields null, which the
     * capture's byte estimate counts as zero length.
     */
    private static String plainText(Component component) {
        if (component == null) return null;
        try {
            return PlainTextComponentSerializer.plainText().serialize(component);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
