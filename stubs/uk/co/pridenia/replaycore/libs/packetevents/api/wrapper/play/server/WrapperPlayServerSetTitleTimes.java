// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;

/** Title fade-in, stay and fade-out, in ticks. */
public final class WrapperPlayServerSetTitleTimes {

    private final int fadeInTicks;
    private final int stayTicks;
    private final int fadeOutTicks;

    public WrapperPlayServerSetTitleTimes(final int fadeInTicks, final int stayTicks, final int fadeOutTicks) {
        this.fadeInTicks = fadeInTicks;
        this.stayTicks = stayTicks;
        this.fadeOutTicks = fadeOutTicks;
    }

    public WrapperPlayServerSetTitleTimes(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerSetTitleTimes.class));
    }

    private WrapperPlayServerSetTitleTimes(final WrapperPlayServerSetTitleTimes sent) {
        this(sent.fadeInTicks, sent.stayTicks, sent.fadeOutTicks);
    }

    public int getFadeInTicks() {
        return fadeInTicks;
    }

    public int getStayTicks() {
        return stayTicks;
    }

    public int getFadeOutTicks() {
        return fadeOutTicks;
    }
}
