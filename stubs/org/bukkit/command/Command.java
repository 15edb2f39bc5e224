// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.command;

import java.util.List;

/** A named command. */
public abstract class Command {

    private final String name;

    protected Command(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Runs the command for {@code sender}; {@code label} is the name or alias typed. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Suggestions for the last of {@code args}. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);
}
