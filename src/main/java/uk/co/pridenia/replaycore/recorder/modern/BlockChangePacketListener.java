package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.entity.Player;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerAbstract;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerPriority;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype.PacketType;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype.PacketTypeCommon;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.world.chunk.Column;
import uk.co.pridenia.replaycore.libs.packetevents.api.util.Vector3i;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerBlockChange;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerChunkData;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerMultiBlockChange;

/**
 * Listener that watches outgoing block change, multi-block change and chunk data packets
 * and forwards the affected positions to a {@link BlockChangeRecorder}.
 *
 * <p>Only packets whose recipient is in the recorder's world are forwarded.
 * The listener runs at {@link PacketListenerPriority#MONITOR} and never modifies or
 * cancels the packet.
 *
 * <p>Handled packet types:
 * <ul>
 *  <li>{@code PacketType.Play.Server.BLOCK_CHANGE}, single block changes.</li>
 *  <li>{@code PacketType.Play.Server.MULTI_BLOCK_CHANGE}, multiple block changes in one packet.</li>
 *  <li>{@code PacketType.Play.Server.CHUNK_DATA}, chunk sends, forwarded only while the recorder is active.</li>
 * </ul>
 */
final class BlockChangePacketListener extends PacketListenerAbstract {
    private final BlockChangeRecorder capture;

    /**
     * Builds a new PacketEvents-backed listener that forwards block changes to {@code capture}.
     *
     * @param capture recorder that should receive the captured data; must not be {@code null}
     * @throws IllegalArgumentException if {@code capture} is {@code null}
     */
    BlockChangePacketListener(BlockChangeRecorder capture) {
        // Java requires the superclass constructor call to come first, so the MONITOR priority is
        // set before the null check runs.
        super(PacketListenerPriority.MONITOR);

        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }

        this.capture = capture;
    }

    /**
     * Dispatches the outgoing packet to the matching handler. Any failure is logged
     * and swallowed so packet delivery is never interrupted.
     *
     * @param event packet event describing the outgoing packet
     */
    @Override
    public void onPacketSend(PacketSendEvent event) {
        try {
            PacketTypeCommon packetType = event.getPacketType();

            // Each type is compared by identity with the library's constants. Any other packet
            // type falls through and is ignored.
            if (packetType == PacketType.Play.Server.BLOCK_CHANGE) {
                handleBlockChange(event);
            }
            else if (packetType == PacketType.Play.Server.MULTI_BLOCK_CHANGE) {
                handleMultiBlockChange(event);
            }
            else if (packetType == PacketType.Play.Server.CHUNK_DATA) {
                handleChunkData(event);
            }
        }
        catch (Throwable e) {
            CaptureErrorLog.logError("ModernBlockChangePacketListener#onPacketSend", e);
        }
    }

    /**
     * Handles single block change packets.
     */
    private void handleBlockChange(PacketSendEvent event) {
        String s = recipientWorldName(event);

        if (s == null) {
            return;
        }

        // The world check runs before any wrapper is built, so packets bound for other worlds are
        // never decoded. If arenaName() returns null, equals is false and nothing is recorded.
        if (!s.equals(capture.arenaName())) {
            return;
        }

        WrapperPlayServerBlockChange wrapper = new WrapperPlayServerBlockChange(event);
        Vector3i pos = wrapper.getBlockPosition();

        if (pos == null) {
            return;
        }

        // Each recipient triggers its own send event, so one change seen by several players in the
        // arena may be recorded once per player.
        capture.recordBlockChange(s, pos.getX(), pos.getY(), pos.getZ());
    }

    /**
     * Handles multi-block change packets.
     *
     * <p>Iterates through the encoded blocks contained within to extract all changed coordinates.
     */
    private void handleMultiBlockChange(PacketSendEvent event) {
        String s = recipientWorldName(event);

        if (s == null) {
            return;
        }

        if (!s.equals(capture.arenaName())) {
            return;
        }

        WrapperPlayServerMultiBlockChange wrapper = new WrapperPlayServerMultiBlockChange(event);
        WrapperPlayServerMultiBlockChange.EncodedBlock[] blocks = wrapper.getBlocks();

        if (blocks == null) {
            return;
        }

        // A null entry is skipped rather than ending the loop, so the remaining positions in the
        // packet are still recorded.
        for (WrapperPlayServerMultiBlockChange.EncodedBlock i : blocks) {
            if (i == null) {
                continue;
            }

            capture.recordBlockChange(s, i.getX(), i.getY(), i.getZ());
        }
    }

    /**
     * Handles chunk data packets while the recorder is active.
     * @param event outgoing chunk data packet
     */
    private void handleChunkData(PacketSendEvent event) {
        // This is checked before the world lookup, so no player or world access happens while
        // idle. Block changes, by contrast, are forwarded whether or not the recorder is active.
        if (!capture.isActive()) {
            return;
        }

        String s = recipientWorldName(event);

        if (s == null) {
            return;
        }

        if (!s.equals(capture.arenaName())) {
            return;
        }

        WrapperPlayServerChunkData wrapper = new WrapperPlayServerChunkData(event);
        Column column = wrapper.getColumn();

        if (column == null) {
            return;
        }

        // A column's X and Z are chunk coordinates, not block coordinates.
        capture.queueChunkResend(s, column.getX(), column.getZ());
    }

    /**
     * Extracts the world name of the player receiving the {@code event} packet.
     *
     * <p>If {@code getPlayer()} returns a non-{@link Player} object, {@code null} is returned.
     * Any exception thrown is logged via {@link CaptureErrorLog} and {@code null} is returned.
     *
     * @param event {@link PacketSendEvent} describing the packet about to be sent
     * @return world name for {@code event}'s recipient, or {@code null} if it cannot be derived safely
     * @see CaptureErrorLog#logError(String, Throwable)
     */
    private static String recipientWorldName(PacketSendEvent event) {
        try {
            Object o = event.getPlayer();
            // instanceof is false for null as well, so a missing recipient also yields null.
            if (!(o instanceof Player)) {
                return null;
            }

            return ((Player) o).getWorld().getName();
        }
        catch (Throwable e) {
            CaptureErrorLog.logError("ModernBlockChangePacketListener#recipientWorld", e);
            return null;
        }
    }
    
}
