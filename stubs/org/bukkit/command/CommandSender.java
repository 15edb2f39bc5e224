// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.command;

/** Whoever runs a command: the console or a player. */
public interface CommandSender extends net.kyori.adventure.audience.Audience {

    void sendMessage(String message);

    /** Sends a chat component; the stand-in's senders get its plain text. */
    default void sendMessage(final net.kyori.adventure.text.Component message) {
        sendMessage(net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer.plainText()
                .serialize(message));
    }

    String getName();

    /** Whether this sender holds {@code permission} (explicitly, or by the permission's default). */
    boolean hasPermission(String permission);
}
