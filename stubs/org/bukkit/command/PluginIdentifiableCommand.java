// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

/** A command that names the plug-in owning it. */
public interface PluginIdentifiableCommand {

    Plugin getPlugin();
}
