// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;

/** Shows an objective in a display slot (1 is the sidebar, 3..18 the per-team-colour sidebars). */
public final class WrapperPlayServerDisplayScoreboard {

    private final int position;
    private final String scoreName;

    public WrapperPlayServerDisplayScoreboard(final int position, final String scoreName) {
        this.position = position;
        this.scoreName = scoreName;
    }

    public WrapperPlayServerDisplayScoreboard(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerDisplayScoreboard.class));
    }

    private WrapperPlayServerDisplayScoreboard(final WrapperPlayServerDisplayScoreboard sent) {
        this(sent.position, sent.scoreName);
    }

    public int getPosition() {
        return position;
    }

    /** The objective shown, or an empty name to clear the slot. */
    public String getScoreName() {
        return scoreName;
    }
}
