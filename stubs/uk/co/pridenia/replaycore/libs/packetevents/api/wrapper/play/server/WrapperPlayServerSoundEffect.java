// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.sound.Sound;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.sound.SoundCategory;
import uk.co.pridenia.replaycore.libs.packetevents.api.util.Vector3i;

/** A sound played at a position; the position is in eighths of a block, as on the wire. */
public final class WrapperPlayServerSoundEffect {

    private final Sound sound;
    private final SoundCategory soundCategory;
    private final Vector3i effectPosition;
    private final float volume;
    private final float pitch;

    public WrapperPlayServerSoundEffect(final Sound sound, final SoundCategory soundCategory,
            final Vector3i effectPosition, final float volume, final float pitch) {
        this.sound = sound;
        this.soundCategory = soundCategory;
        this.effectPosition = effectPosition;
        this.volume = volume;
        this.pitch = pitch;
    }

    public WrapperPlayServerSoundEffect(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerSoundEffect.class));
    }

    private WrapperPlayServerSoundEffect(final WrapperPlayServerSoundEffect sent) {
        this(sent.sound, sent.soundCategory, sent.effectPosition, sent.volume, sent.pitch);
    }

    public Sound getSound() {
        return sound;
    }

    public SoundCategory getSoundCategory() {
        return soundCategory;
    }

    public Vector3i getEffectPosition() {
        return effectPosition;
    }

    public float getVolume() {
        return volume;
    }

    public float getPitch() {
        return pitch;
    }
}
