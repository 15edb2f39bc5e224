package uk.co.pridenia.replaycore.recorder.modern;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerAbstract;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerPriority;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype.PacketType;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.sound.Sound;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.sound.SoundCategory;
import uk.co.pridenia.replaycore.libs.packetevents.api.resources.ResourceLocation;
import uk.co.pridenia.replaycore.libs.packetevents.api.util.Vector3i;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerSoundEffect;

/**
 * PacketEvents listener for the play-clientbound
 * "{@link PacketType.Play.Server#SOUND_EFFECT}" packet: decodes
 * the sound name / category / volume / pitch / position via the typed
 * wrapper, and forwards everything to the shared [SoundPacketCapture].
 *
 * <p>Registered at {@link PacketListenerPriority#MONITOR} so the packet flow
 * is observed and never mutated. The position field in the wrapper is
 * stored as 1/8 block precision; we divide once here so downstream
 * consumers see real-world block coordinates.
 */
final class SoundPacketListener extends PacketListenerAbstract {

    /** Position fields on the wire are 1/8 of a block. */
    private static final double POSITION_SCALE = 8.0d;

    private final SoundPacketCapture capture;

    /**
     * MONITOR priority means the listener only reads the packet and never changes or cancels it.
     */
    SoundPacketListener(final SoundPacketCapture capture) {
        super(PacketListenerPriority.MONITOR);
        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }
        this.capture = capture;
    }

    @Override
    public void onPacketSend(final PacketSendEvent event) {
        // Runs on the network thread; every failure is logged here so that sending the packet is
        // never interrupted.
        try {
            // Filter by packet type before constructing the wrapper.
            if (event.getPacketType() != PacketType.Play.Server.SOUND_EFFECT) {
                return;
            }
            // The wrapper is built only after the type check, so other packets cost only the
            // comparison.
            final WrapperPlayServerSoundEffect packet = new WrapperPlayServerSoundEffect(event);
            final String soundName = soundName(packet);
            if (soundName == null) {
                return;
            }
            // Packets with no position are skipped, since the arena check needs coordinates.
            final Vector3i position = packet.getEffectPosition();
            if (position == null) {
                return;
            }
            // Example: a wire value of 100 becomes 100 / 8 = 12.5 blocks.
            final double x = position.getX() / POSITION_SCALE;
            final double y = position.getY() / POSITION_SCALE;
            final double z = position.getZ() / POSITION_SCALE;

            // The category ordinal goes into enqueue's soundId parameter.
            capture.enqueue(
                    soundName,
                    soundCategoryId(packet),
                    x, y, z,
                    packet.getVolume(),
                    packet.getPitch());
        } catch (final Throwable t) {
            CaptureErrorLog.logError("ModernSoundPacketListener#onPacketSend", t);
        }
    }

    private static String soundName(final WrapperPlayServerSoundEffect packet) {
        try {
            final Sound sound = packet.getSound();
            if (sound == null) {
                return null;
            }
            final ResourceLocation id = sound.getSoundId();
            if (id == null) {
                return null;
            }
            // Clamped to the same 96-character limit the capture uses, so names longer than that
            // reach the queue already cut.
            final String fullName = id.toString();
            return fullName.length() > SoundPacketCapture.MAX_NAME_LENGTH
                    ? fullName.substring(0, SoundPacketCapture.MAX_NAME_LENGTH)
                    : fullName;
        } catch (final Throwable t) {
            CaptureErrorLog.logError("ModernSoundPacketListener#soundName", t);
            return null;
        }
    }

    private static int soundCategoryId(final WrapperPlayServerSoundEffect packet) {
        try {
            final SoundCategory category = packet.getSoundCategory();
            // A missing category maps to 0, which cannot be told apart from the first category's
            // ordinal.
            return category == null ? 0 : category.ordinal();
        } catch (final Throwable t) {
            CaptureErrorLog.logError("ModernSoundPacketListener#category", t);
            return 0;
        }
    }
}
