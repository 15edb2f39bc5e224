// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import net.kyori.adventure.text.Component;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.score.ScoreFormat;

/** Creates, updates or removes a scoreboard objective. */
public final class WrapperPlayServerScoreboardObjective {

    public enum ObjectiveMode {
        CREATE,
        REMOVE,
        UPDATE
    }

    public enum RenderType {
        INTEGER,
        HEARTS
    }

    private final String name;
    private final ObjectiveMode mode;
    private final Component displayName;
    private final RenderType renderType;
    private final ScoreFormat scoreFormat;

    /** @param scoreFormat the objective's number format, or {@code null} for the default */
    public WrapperPlayServerScoreboardObjective(final String name, final ObjectiveMode mode,
            final Component displayName, final RenderType renderType, final ScoreFormat scoreFormat) {
        this.name = name;
        this.mode = mode;
        this.displayName = displayName;
        this.renderType = renderType;
        this.scoreFormat = scoreFormat;
    }

    /**
     * This stub copies fields from the wrapper object the event holds, where the library decodes
     * the packet's bytes. It also offers none of the library's setters.
     */
    public WrapperPlayServerScoreboardObjective(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerScoreboardObjective.class));
    }

    private WrapperPlayServerScoreboardObjective(final WrapperPlayServerScoreboardObjective sent) {
        this(sent.name, sent.mode, sent.displayName, sent.renderType, sent.scoreFormat);
    }

    public String getName() {
        return name;
    }

    public ObjectiveMode getMode() {
        return mode;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public RenderType getRenderType() {
        return renderType;
    }

    public ScoreFormat getScoreFormat() {
        return scoreFormat;
    }
}
