// Stand-in of the PacketEvents API (bundled under the relocated package) for this project's tests and runs.
package uk.co.pridenia.replaycore.libs.packetevents.api.wrapper.play.server;

import java.util.EnumSet;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import uk.co.pridenia.replaycore.libs.packetevents.api.event.PacketSendEvent;

/** One boss bar operation: the bar's id, the action and the fields that action carries. */
public final class WrapperPlayServerBossBar {

    public enum Action {
        ADD,
        REMOVE,
        UPDATE_HEALTH,
        UPDATE_TITLE,
        UPDATE_STYLE,
        UPDATE_FLAGS
    }

    private final UUID uuid;
    private final Action action;
    private final Component title;
    private final float health;
    private final BossBar.Color color;
    private final BossBar.Overlay overlay;
    private final EnumSet<BossBar.Flag> flags;

    public WrapperPlayServerBossBar(final UUID uuid, final Action action, final Component title, final float health,
            final BossBar.Color color, final BossBar.Overlay overlay, final EnumSet<BossBar.Flag> flags) {
        this.uuid = uuid;
        this.action = action;
        this.title = title;
        this.health = health;
        this.color = color;
        this.overlay = overlay;
        this.flags = flags;
    }

    /**
     * Copies every field from the wrapper object held in the event, while PacketEvents decodes
     * them from the packet's bytes. If the event holds another wrapper type, getPacket throws.
     */
    public WrapperPlayServerBossBar(final PacketSendEvent event) {
        this(event.getPacket(WrapperPlayServerBossBar.class));
    }

    private WrapperPlayServerBossBar(final WrapperPlayServerBossBar sent) {
        this(sent.uuid, sent.action, sent.title, sent.health, sent.color, sent.overlay, sent.flags);
    }

    public UUID getUUID() {
        return uuid;
    }

    public Action getAction() {
        return action;
    }

    public Component getTitle() {
        return title;
    }

    public float getHealth() {
        return health;
    }

    public BossBar.Color getColor() {
        return color;
    }

    public BossBar.Overlay getOverlay() {
        return overlay;
    }

    public EnumSet<BossBar.Flag> getFlags() {
        return flags;
    }
}
