// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.protocol.packettype;

/** Any packet type, whichever direction it travels. */
public interface PacketTypeCommon {
}
