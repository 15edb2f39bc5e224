// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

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
}
