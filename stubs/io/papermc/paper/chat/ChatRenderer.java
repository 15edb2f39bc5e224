// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

/** Draws a chat line for one viewer. */
public interface ChatRenderer {

    /** The line {@code viewer} sees when {@code source} says {@code message}. */
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);
}
