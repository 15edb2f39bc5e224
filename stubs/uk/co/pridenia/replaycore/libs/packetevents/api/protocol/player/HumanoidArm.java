// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.protocol.player;

/** A player's main hand. */
public enum HumanoidArm {
    LEFT,
    RIGHT
}
