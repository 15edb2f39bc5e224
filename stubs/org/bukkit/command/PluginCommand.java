// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

/**
 * A command declared in a plugin.yml. Its permission (when declared) is checked before the
 * executor or tab completer runs; a disabled plug-in's command does nothing.
 */
public final class PluginCommand extends Command {

    private final Plugin owner;
    private final String permission;
    private final String permissionMessage;
    private final String usage;
    /**
     * Null by default, unlike Bukkit, where the owning plug-in is the executor.
     */
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(final String name, final Plugin owner,
                         final String permission, final String permissionMessage, final String usage) {
        super(name);
        this.owner = owner;
        this.permission = permission;
        this.permissionMessage = permissionMessage;
        this.usage = usage;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(final CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(final TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(final CommandSender sender, final String label, final String[] args) {
        // Bukkit throws a CommandException here instead of messaging and returning true.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot run /" + label + ": plug-in " + owner.getName() + " is disabled.");
            return true;
        }
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(permissionMessage != null ? permissionMessage
                    : "You do not have permission to use /" + label + ".");
            return true;
        }
        final boolean handled = executor != null && executor.onCommand(sender, this, label, args);
        if (!handled && usage != null && !usage.isEmpty()) {
            for (final String line : usage.replace("<command>", label).split("\n")) {
                sender.sendMessage(line);
            }
        }
        return handled;
    }

    @Override
    public List<String> tabComplete(final CommandSender sender, final String alias, final String[] args) {
        // With no completer, Bukkit tries the executor and then player names; this gives an empty
        // list.
        if (!owner.isEnabled() || completer == null
                || (permission != null && !sender.hasPermission(permission))) {
            return new ArrayList<>();
        }
        final List<String> suggestions = completer.onTabComplete(sender, this, alias, args);
        return suggestions == null ? new ArrayList<>() : suggestions;
    }
}
