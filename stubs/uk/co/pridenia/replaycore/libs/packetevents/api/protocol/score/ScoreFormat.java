// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.protocol.score;

/** How a sidebar shows a score's number: blank, a fixed text or the number in a style. */
public interface ScoreFormat {
}
