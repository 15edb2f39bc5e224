// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import net.kyori.adventure.text.Component;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;
import uk.co.pridenia.replaycore.libs.packetevents.api.protocol.score.ScoreFormat;

/** Sets (or, before 1.20.3, removes) one entry's score in an objective. */
public final class WrapperPlayServerUpdateScore {

    public enum Action {
        CREATE_OR_UPDATE_ITEM,
        REMOVE_ITEM
    }

    private final String entityName;
    private final Action action;
    private final String objectiveName;
    private final int value;
    private final Component entityDisplayName;
    private final ScoreFormat scoreFormat;

    /** @param entityDisplayName the line's own text, or {@code null}; @param scoreFormat or {@code null} */
    public WrapperPlayServerUpdateScore(final String entityName, final Action action, final String objectiveName,
            final int value, final Component entityDisplayName, final ScoreFormat scoreFormat) {
        this.entityName = entityName;
        this.action = action;
        this.objectiveName = objectiveName;
        this.value = value;
        this.entityDisplayName = entityDisplayName;
        this.scoreFormat = scoreFormat;
    }

    public WrapperPlayServerUpdateScore(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerUpdateScore.class));
    }

    private WrapperPlayServerUpdateScore(final WrapperPlayServerUpdateScore sent) {
        this(sent.entityName, sent.action, sent.objectiveName, sent.value, sent.entityDisplayName,
                sent.scoreFormat);
    }

    public String getEntityName() {
        return entityName;
    }

    public Action getAction() {
        return action;
    }

    public String getObjectiveName() {
        return objectiveName;
    }

    public int getValue() {
        return value;
    }

    public Component getEntityDisplayName() {
        return entityDisplayName;
    }

    public ScoreFormat getScoreFormat() {
        return scoreFormat;
    }
}
