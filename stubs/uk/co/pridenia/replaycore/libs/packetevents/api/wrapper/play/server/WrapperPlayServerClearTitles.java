// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;

/** Clears the shown title; with reset the title times go back to their defaults. */
public final class WrapperPlayServerClearTitles {

    private final boolean reset;

    public WrapperPlayServerClearTitles(final boolean reset) {
        this.reset = reset;
    }

    public WrapperPlayServerClearTitles(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerClearTitles.class).reset);
    }

    public boolean getReset() {
        return reset;
    }
}
