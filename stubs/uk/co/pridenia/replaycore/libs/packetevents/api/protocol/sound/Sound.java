// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.protocol.sound;

import uk.co.pridenia.replaycore.libs.packetevents.api.resources.ResourceLocation;

/** A sound event by id. */
public final class Sound {

    private final ResourceLocation soundId;

    public Sound(final ResourceLocation soundId) {
        this.soundId = soundId;
    }

    public ResourceLocation getSoundId() {
        return soundId;
    }
}
