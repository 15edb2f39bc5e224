// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import net.kyori.adventure.text.Component;

/** An online player; {@code standin.StandInPlayer} is the implementation. */
public interface Player extends HumanEntity, CommandSender, OfflinePlayer {

    /** The locale the client reported, e.g. {@code en_us}. */
    String getLocale();

    /** Shows {@code inventory} to the player, in place of any inventory already open. */
    void openInventory(Inventory inventory);

    /** Closes the open inventory, if any. */
    void closeInventory();

    /** Runs {@code command} (without the leading slash) as this player. */
    boolean performCommand(String command);

    boolean isSneaking();

    boolean isSprinting();

    /** Progress towards the next level, 0 to 1. */
    float getExp();

    int getLevel();

    int getFoodLevel();

    float getSaturation();

    /** The scoreboard this player sees. */
    Scoreboard getScoreboard();

    /** Sends {@code message} to this player's client on plug-in channel {@code channel}. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);

    /** The Spigot additions: chat components. */
    Spigot spigot();

    /** Spigot's extra player methods; the server's player type overrides them. */
    class Spigot {

        /** Sends a chat message made of {@code components}. */
        public void sendMessage(final BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /** The round-trip time to the client in milliseconds. */
    int getPing();

    /** The name shown in chat. */
    Component displayName();
}
