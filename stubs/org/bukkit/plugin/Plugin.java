// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.plugin;

import java.util.logging.Logger;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.Server;

/** A loaded plug-in. */
public interface Plugin {

    /** The name from plugin.yml. */
    String getName();

    boolean isEnabled();

    /** The plug-in's plugin.yml. */
    PluginDescriptionFile getDescription();

    /** The plug-in's own logger, a child of the server's. */
    Logger getLogger();

    /** The plug-in's config.yml. */
    FileConfiguration getConfig();

    Server getServer();
}
