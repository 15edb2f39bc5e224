// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;

/** Removes an entry's score from one objective, or from all when the objective is null. */
public final class WrapperPlayServerResetScore {

    private final String targetName;
    private final String objective;

    public WrapperPlayServerResetScore(final String targetName, final String objective) {
        this.targetName = targetName;
        this.objective = objective;
    }

    public WrapperPlayServerResetScore(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerResetScore.class));
    }

    private WrapperPlayServerResetScore(final WrapperPlayServerResetScore sent) {
        this(sent.targetName, sent.objective);
    }

    public String getTargetName() {
        return targetName;
    }

    public String getObjective() {
        return objective;
    }
}
