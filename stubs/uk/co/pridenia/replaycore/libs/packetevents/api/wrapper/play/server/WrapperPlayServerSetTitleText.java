// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import net.kyori.adventure.text.Component;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;

/** Sets the title text. */
public final class WrapperPlayServerSetTitleText {

    private final Component title;

    public WrapperPlayServerSetTitleText(final Component title) {
        this.title = title;
    }

    public WrapperPlayServerSetTitleText(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerSetTitleText.class).title);
    }

    public Component getTitle() {
        return title;
    }
}
