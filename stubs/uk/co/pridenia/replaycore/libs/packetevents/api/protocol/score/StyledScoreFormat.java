// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.protocol.score;

import net.kyori.adventure.text.format.Style;

/** Shows the number in a style. */
public final class StyledScoreFormat implements ScoreFormat {

    private final Style style;

    public StyledScoreFormat(final Style style) {
        this.style = style;
    }

    public Style getStyle() {
        return style;
    }
}
