// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import net.kyori.adventure.text.Component;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;

/** The older single title packet: one action and the fields that action carries. */
public final class WrapperPlayServerTitle {

    /**
     * Only four actions exist here. The library's enum also has HIDE and RESET, so those title
     * packets cannot be represented in this stub.
     */
    public enum TitleAction {
        SET_TITLE,
        SET_SUBTITLE,
        SET_ACTION_BAR,
        SET_TIMES_AND_DISPLAY
    }

    private final TitleAction action;
    private final Component title;
    private final Component subtitle;
    private final Component actionBar;
    private final int fadeInTicks;
    private final int stayTicks;
    private final int fadeOutTicks;

    public WrapperPlayServerTitle(final TitleAction action, final Component title, final Component subtitle,
            final Component actionBar, final int fadeInTicks, final int stayTicks, final int fadeOutTicks) {
        this.action = action;
        this.title = title;
        this.subtitle = subtitle;
        this.actionBar = actionBar;
        this.fadeInTicks = fadeInTicks;
        this.stayTicks = stayTicks;
        this.fadeOutTicks = fadeOutTicks;
    }

    /**
     * This stub copies the event's held wrapper instead of decoding the packet's bytes as the
     * library does.
     */
    public WrapperPlayServerTitle(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerTitle.class));
    }

    private WrapperPlayServerTitle(final WrapperPlayServerTitle sent) {
        this(sent.action, sent.title, sent.subtitle, sent.actionBar, sent.fadeInTicks, sent.stayTicks,
                sent.fadeOutTicks);
    }

    public TitleAction getAction() {
        return action;
    }

    public Component getTitle() {
        return title;
    }

    public Component getSubtitle() {
        return subtitle;
    }

    public Component getActionBar() {
        return actionBar;
    }

    public int getFadeInTicks() {
        return fadeInTicks;
    }

    public int getStayTicks() {
        return stayTicks;
    }

    public int getFadeOutTicks() {
        return fadeOutTicks;
    }
}
