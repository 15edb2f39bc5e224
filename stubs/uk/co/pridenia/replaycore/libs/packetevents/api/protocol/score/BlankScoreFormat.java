// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.protocol.score;

/** Shows no number. */
public final class BlankScoreFormat implements ScoreFormat {
}
