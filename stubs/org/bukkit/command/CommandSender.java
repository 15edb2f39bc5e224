// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.command;

/** Whoever runs a command: the console or a player. */
public interface CommandSender {

    void sendMessage(String message);

    String getName();

    /** Whether this sender holds {@code permission} (explicitly, or by the permission's default). */
    boolean hasPermission(String permission);
}
