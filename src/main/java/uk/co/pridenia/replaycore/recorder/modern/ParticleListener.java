/*
 * Watches outgoing particle packets at monitor priority and forwards each one's type name,
 * position, offset, count and colour to ParticleCapture.enqueue. A packet without a particle, a
 * type name or a position is skipped, and a missing offset becomes zero on every axis. Every
 * exception is logged rather than passed back to the packet library.
 */
package uk.co.pridenia.replaycore.recorder.modern;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerAbstract;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketListenerPriority;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype.PacketType;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.particle.Particle;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.particle.data.ParticleColorData;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.particle.data.ParticleData;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.particle.data.ParticleDustData;
import uk.co.pridenia.replaycore.libs.packetevents.api.resources.ResourceLocation;
import uk.co.pridenia.replaycore.libs.packetevents.api.util.Vector3d;
import uk.co.pridenia.replaycore.libs.packetevents.api.util.Vector3f;
import uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server.WrapperPlayServerParticle;

/**
 * Only reads the event; nothing here changes or cancels the packet.
 */
final class ParticleListener extends PacketListenerAbstract {

    private final ParticleCapture capture;

    ParticleListener(ParticleCapture capture) {
        super(PacketListenerPriority.MONITOR);
        if (capture == null) {
            throw new IllegalArgumentException("capture must not be null");
        }
        this.capture = capture;
    }

    @Override
    public void onPacketSend(PacketSendEvent event) {
        try {
            // Every other packet type returns before the wrapper is built, so only particle
            // packets pay for decoding.
            if (event.getPacketType() != PacketType.Play.Server.PARTICLE) {
                return;
            }
            WrapperPlayServerParticle wrapper = new WrapperPlayServerParticle(event);
            Particle<?> particle = wrapper.getParticle();
            if (particle == null) {
                return;
            }
            String particleName = typeName(particle);
            if (particleName == null) {
                return;
            }
            Vector3d position = wrapper.getPosition();
            if (position == null) {
                return;
            }
            Vector3f offset = wrapper.getOffset();
            // The offset may be absent, in which case each axis falls back to 0.0f.
            float offsetX = offset == null ? 0.0f : offset.getX();
            float offsetY = offset == null ? 0.0f : offset.getY();
            float offsetZ = offset == null ? 0.0f : offset.getZ();
            int particleCount = wrapper.getParticleCount();

            capture.enqueue(particleName,
                    position.getX(), position.getY(), position.getZ(),
                    offsetX, offsetY, offsetZ,
                    particleCount, colour(particle));
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernParticleListener#onPacketSend", t);
        }
    }

    /**
     * Returns the type's resource location as text. It returns null when the name is missing or
     * reading it throws, which makes onPacketSend skip the packet.
     */
    private static String typeName(Particle<?> particle) {
        try {
            ResourceLocation name = particle.getType().getName();
            return name == null ? null : name.toString();
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernParticleListener#typeName", t);
            return null;
        }
    }

    /**
     * Dust data is packed from its float channels, and plain colour data keeps only its low 24
     * bits. Any other data, or a read failure, yields Integer.MIN_VALUE, which no packed value can
     * equal because those all lie between 0 and 0xFFFFFF.
     */
    private static int colour(Particle<?> particle) {
        try {
            ParticleData data = particle.getData();
            if (data instanceof ParticleDustData) {
                ParticleDustData dust = (ParticleDustData) data;
                return packRgb(dust.getRed(), dust.getGreen(), dust.getBlue());
            }
            if (data instanceof ParticleColorData) {
                return ((ParticleColorData) data).getColor() & 0xFFFFFF;
            }
        } catch (Throwable t) {
            CaptureErrorLog.logError("ModernParticleListener#colour", t);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Packs the channels as 0xRRGGBB: red 1.0, green 0.5 and blue 0.0 give 0xFF8000, since 0.5
     * times 255 is 127.5, which rounds to 128.
     */
    private static int packRgb(float red, float green, float blue) {
        return (channelByte(red) << 16)
                | (channelByte(green) << 8)
                | channelByte(blue);
    }

    /**
     * Scales a 0 to 1 channel to 0 to 255 and clamps the result. For example, 1.2 gives 306, which
     * becomes 255, and -0.1 rounds to -25, which becomes 0.
     */
    private static int channelByte(float value) {
        int rounded = Math.round(value * 255.0f);
        if (rounded < 0) {
            return 0;
        }
        if (rounded > 255) {
            return 255;
        }
        return rounded;
    }
}
