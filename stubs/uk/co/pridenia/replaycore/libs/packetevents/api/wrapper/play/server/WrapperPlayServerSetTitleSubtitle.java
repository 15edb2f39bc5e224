// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import net.kyori.adventure.text.Component;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;

/** Sets the subtitle text. */
public final class WrapperPlayServerSetTitleSubtitle {

    private final Component subtitle;

    public WrapperPlayServerSetTitleSubtitle(final Component subtitle) {
        this.subtitle = subtitle;
    }

    public WrapperPlayServerSetTitleSubtitle(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerSetTitleSubtitle.class).subtitle);
    }

    public Component getSubtitle() {
        return subtitle;
    }
}
