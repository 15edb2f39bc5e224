// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.event;

/** Base of a packet listener; both callbacks do nothing unless overridden. */
public abstract class PacketListenerAbstract {

    private final PacketListenerPriority priority;

    protected PacketListenerAbstract(final PacketListenerPriority priority) {
        this.priority = priority;
    }

    final PacketListenerPriority priority() {
        return priority;
    }

    public void onPacketReceive(final PacketReceiveEvent event) {
    }

    public void onPacketSend(final PacketSendEvent event) {
    }
}
