// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.protocol.score;

import net.kyori.adventure.text.Component;

/** Shows a fixed text instead of the number. */
public final class FixedScoreFormat implements ScoreFormat {

    private final Component value;

    public FixedScoreFormat(final Component value) {
        this.value = value;
    }

    public Component getValue() {
        return value;
    }
}
