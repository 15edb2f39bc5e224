// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.command;

/** The server's table of commands by label. */
public interface CommandMap {

    /**
     * Registers {@code command} under its name and under {@code fallbackPrefix:name}; whether the
     * plain name was free.
     */
    boolean register(String fallbackPrefix, Command command);

    /** The command registered under {@code label}, or {@code null}. */
    Command getCommand(String label);
}
