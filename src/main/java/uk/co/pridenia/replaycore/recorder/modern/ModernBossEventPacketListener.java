/*
 * Watches outgoing packets and turns each boss-bar packet into one queued event on the shared
 * capture, reading title, colour, overlay and flags into plain strings and booleans as the packet
 * is sent. Packets of other types, and bar packets with no id or no action, are ignored. A packet
 * is sent separately to each receiving player, so the same bar update can be queued once per
 * viewer, and the capture's snapshot check then drops the identical repeats.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import java.util.EnumSet;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerAbstract;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerPriority;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype.PacketType;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerBossBar;

final class ModernBossEventPacketListener extends PacketListenerAbstract {

    private final ModernBossEventPacketCapture capture;

    ModernBossEventPacketListener(ModernBossEventPacketCapture capture) {
        // The listener only reads the wrapper and never cancels or changes the event.
        super(PacketListenerPriority.MONITOR);
        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }
        this.capture = capture;
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        try {
            if (event.getPacketType() != PacketType.Play.Server.BOSS_BAR) {
                return;
            }
            // The wrapper reads the bar packet's fields from this event.
            final WrapperPlayServerBossBar wrapper = new WrapperPlayServerBossBar(event);
            final UUID uuid = wrapper.getUUID();
            if (uuid == null) {
                return;
            }
            final WrapperPlayServerBossBar.Action action = wrapper.getAction();
            if (action == null) {
                return;
            }
            // Each case fills only the fields its action carries and passes null, 0.0 or false for
            // the rest, which applyEvent ignores for that action.
            switch (action) {
                case ADD:
                    capture.enqueue(uuid, ModernBossEventPacketCapture.ACTION_ADD,
                        ModernBossEventPacketCapture.legacyText(wrapper.getTitle()),
                        wrapper.getHealth(),
                        ModernBossEventPacketCapture.colorName(wrapper.getColor()),
                        ModernBossEventPacketCapture.overlayName(wrapper.getOverlay()),
                        hasFlag(wrapper, BossBar.Flag.DARKEN_SCREEN),
                        hasFlag(wrapper, BossBar.Flag.PLAY_BOSS_MUSIC),
                        hasFlag(wrapper, BossBar.Flag.CREATE_WORLD_FOG));
                    break;
                case UPDATE_HEALTH:
                    capture.enqueue(uuid, ModernBossEventPacketCapture.ACTION_UPDATE_HEALTH,
                        null, wrapper.getHealth(), null, null, false, false, false);
                    break;
                case UPDATE_TITLE:
                    capture.enqueue(uuid, ModernBossEventPacketCapture.ACTION_UPDATE_TITLE,
                        ModernBossEventPacketCapture.legacyText(wrapper.getTitle()),
                        0.0, null, null, false, false, false);
                    break;
                case UPDATE_STYLE:
                    capture.enqueue(uuid, ModernBossEventPacketCapture.ACTION_UPDATE_STYLE,
                        null, 0.0,
                        ModernBossEventPacketCapture.colorName(wrapper.getColor()),
                        ModernBossEventPacketCapture.overlayName(wrapper.getOverlay()),
                        false, false, false);
                    break;
                case UPDATE_FLAGS:
                    capture.enqueue(uuid, ModernBossEventPacketCapture.ACTION_UPDATE_FLAGS,
                        null, 0.0, null, null,
                        hasFlag(wrapper, BossBar.Flag.DARKEN_SCREEN),
                        hasFlag(wrapper, BossBar.Flag.PLAY_BOSS_MUSIC),
                        hasFlag(wrapper, BossBar.Flag.CREATE_WORLD_FOG));
                    break;
                case REMOVE:
                    capture.enqueue(uuid, ModernBossEventPacketCapture.ACTION_REMOVE,
                        null, 0.0, null, null, false, false, false);
                    break;
                // Any other action is skipped and nothing is queued.
                default:
                    break;
            }
        } catch (Throwable error) {
            // A failure is logged once per error class at this site; the packet itself is not
            // affected.
            CaptureErrorLog.logError("ModernBossEventPacketListener#onPacketSend", error);
        }
    }

    /**
     * A null flag set counts as no flags set.
     */
    private static boolean hasFlag(WrapperPlayServerBossBar wrapper, BossBar.Flag flag) {
        final EnumSet<BossBar.Flag> flags = wrapper.getFlags();
        return flags != null && flags.contains(flag);
    }
}
