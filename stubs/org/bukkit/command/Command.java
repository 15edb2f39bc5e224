// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A named command. */
public abstract class Command {

    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private String description = "";
    private String usageMessage = "";
    private CommandMap registeredTo;

    protected Command(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The other labels this command answers to. */
    public List<String> getAliases() {
        return aliases;
    }

    public Command setDescription(final String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public Command setUsage(final String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    /** Ties this command to {@code map}; refused while it is tied to another map. */
    public boolean register(final CommandMap map) {
        if (registeredTo != null && registeredTo != map) {
            return false;
        }
        registeredTo = map;
        return true;
    }

    /** Unties this command from {@code map}; refused while it is tied to another map. */
    public boolean unregister(final CommandMap map) {
        if (registeredTo != null && registeredTo != map) {
            return false;
        }
        registeredTo = null;
        return true;
    }

    /** Runs the command for {@code sender}; {@code label} is the name or alias typed. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Suggestions for the last of {@code args}; none unless a command offers its own. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return new ArrayList<>();
    }
}
