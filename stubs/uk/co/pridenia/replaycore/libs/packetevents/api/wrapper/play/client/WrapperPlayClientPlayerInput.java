// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.client;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketReceiveEvent;

/** The movement keys a client holds. */
public final class WrapperPlayClientPlayerInput {

    private final boolean forward;
    private final boolean backward;
    private final boolean left;
    private final boolean right;

    public WrapperPlayClientPlayerInput(final boolean forward, final boolean backward,
            final boolean left, final boolean right) {
        this.forward = forward;
        this.backward = backward;
        this.left = left;
        this.right = right;
    }

    /**
     * Copies the fields of the wrapper object held in the event, while PacketEvents decodes them
     * from the packet's bytes.
     */
    public WrapperPlayClientPlayerInput(final PacketReceiveEvent event) {
        this(event.getPacket(WrapperPlayClientPlayerInput.class));
    }

    private WrapperPlayClientPlayerInput(final WrapperPlayClientPlayerInput sent) {
        this(sent.forward, sent.backward, sent.left, sent.right);
    }

    public boolean isForward() {
        return forward;
    }

    public boolean isBackward() {
        return backward;
    }

    public boolean isLeft() {
        return left;
    }

    public boolean isRight() {
        return right;
    }
}
