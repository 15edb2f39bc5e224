// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.plugin;

import java.util.logging.Logger;

/** A loaded plug-in. */
public interface Plugin {

    /** The name from plugin.yml. */
    String getName();

    boolean isEnabled();

    /** The plug-in's own logger, a child of the server's. */
    Logger getLogger();
}
