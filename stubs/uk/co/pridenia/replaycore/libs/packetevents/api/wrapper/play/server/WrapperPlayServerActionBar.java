// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import net.kyori.adventure.text.Component;
import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;

/** Shows action-bar text. */
public final class WrapperPlayServerActionBar {

    private final Component actionBarText;

    public WrapperPlayServerActionBar(final Component actionBarText) {
        this.actionBarText = actionBarText;
    }

    public WrapperPlayServerActionBar(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerActionBar.class).actionBarText);
    }

    public Component getActionBarText() {
        return actionBarText;
    }
}
