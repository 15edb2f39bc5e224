// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package io.papermc.paper.event.player;

import java.util.Set;
import io.papermc.paper.chat.ChatRenderer;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/** A chat message a player sent, off the main thread. */
public class AsyncChatEvent extends org.bukkit.event.player.PlayerEvent implements org.bukkit.event.Cancellable {

    private final Set<Audience> viewers;
    private final Component message;
    private final ChatRenderer renderer;
    private boolean cancelled;

    /** A chat event whose line renders as {@code <name> message}. */
    public AsyncChatEvent(final Player player, final Set<Audience> viewers, final Component message) {
        super(player);
        this.viewers = viewers;
        this.message = message;
        this.renderer = (source, displayName, text, viewer) -> Component.text()
                .append(Component.text("<")).append(displayName).append(Component.text("> ")).append(text)
                .build();
    }

    /** Who will see the message; listeners may remove viewers. */
    public Set<Audience> viewers() {
        return viewers;
    }

    public Component message() {
        return message;
    }

    public ChatRenderer renderer() {
        return renderer;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(final boolean cancel) {
        cancelled = cancel;
    }
}
