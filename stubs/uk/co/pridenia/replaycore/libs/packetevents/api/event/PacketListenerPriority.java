// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.event;

/** Order in which listeners see a packet; MONITOR listeners only observe and run last. */
public enum PacketListenerPriority {
    MONITOR
}
