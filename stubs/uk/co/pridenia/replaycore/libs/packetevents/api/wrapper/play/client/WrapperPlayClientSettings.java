// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.client;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketReceiveEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.player.HumanoidArm;

/** A client's settings: main hand and shown skin parts. */
public final class WrapperPlayClientSettings {

    private final HumanoidArm mainHand;
    private final byte skinMask;

    public WrapperPlayClientSettings(final HumanoidArm mainHand, final byte skinMask) {
        this.mainHand = mainHand;
        this.skinMask = skinMask;
    }

    public WrapperPlayClientSettings(final PacketReceiveEvent event) {
        this(event.getPacket(WrapperPlayClientSettings.class));
    }

    private WrapperPlayClientSettings(final WrapperPlayClientSettings sent) {
        this(sent.mainHand, sent.skinMask);
    }

    public HumanoidArm getMainHand() {
        return mainHand;
    }

    public byte getSkinMask() {
        return skinMask;
    }
}
