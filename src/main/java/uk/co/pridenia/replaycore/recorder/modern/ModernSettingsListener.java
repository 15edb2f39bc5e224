/*
 * Listens at monitor priority for client packets and records per-player state into
 * PlayerSnapshotBuilder: movement input flags from player-input packets, and main hand plus skin
 * layers from client-settings packets. Packets without a Bukkit player are ignored, and any error
 * is logged rather than thrown.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import org.bukkit.entity.Player;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerAbstract;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerPriority;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketReceiveEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype.PacketType;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.player.HumanoidArm;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.client.WrapperPlayClientPlayerInput;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.client.WrapperPlayClientSettings;

final class ModernSettingsListener extends PacketListenerAbstract {
    ModernSettingsListener() {
        super(PacketListenerPriority.MONITOR);
    }

    /**
     * Values stored for the main-hand flag, plus the mask that keeps the low seven skin-layer
     * bits.
     */
    private static final class SettingsConstants {
        private static final int NO_FLAGS = 0;
        private static final int FLAG_SET = 1;

        private static final int SKIN_MASK_ALL = 0x7F;
    }

    @Override
    public void onPacketReceive(final PacketReceiveEvent event) {
        try {
            Object playerObj = event.getPlayer();
            if (!(playerObj instanceof Player)) return;

            // The input branch returns, so each packet is handled by at most one branch.
            if (event.getPacketType() == PacketType.Play.Client.PLAYER_INPUT) {
                final WrapperPlayClientPlayerInput input = new WrapperPlayClientPlayerInput(event);
                PlayerSnapshotBuilder.recordFlags(((Player) playerObj).getUniqueId(), input.isForward(), input.isBackward(), input.isLeft(), input.isRight());
                return;
            }

            if (event.getPacketType() == PacketType.Play.Client.CLIENT_SETTINGS) {
                final WrapperPlayClientSettings settings = new WrapperPlayClientSettings(event);

                // A left main hand stores 1; any other value stores 0.
                final int mainHand = settings.getMainHand() == HumanoidArm.LEFT
                        ? SettingsConstants.FLAG_SET : SettingsConstants.NO_FLAGS;
                // The signed byte is widened as unsigned and then masked to seven bits: a byte of
                // -1 (0xFF) becomes 255 and then 127.
                final int skinMask = Byte.toUnsignedInt(
                        settings.getSkinMask()) & SettingsConstants.SKIN_MASK_ALL;

                PlayerSnapshotBuilder.recordPoseSample(((Player) playerObj).getUniqueId(), mainHand, skinMask);
            }
        } catch (Throwable t) {
            // Any throwable is logged under this listener's tag and swallowed, so packet handling
            // continues.
            CaptureErrorLog.logError("ModernClientSettingsPacketListener#onPacketReceive", t);
        }
    }
}
