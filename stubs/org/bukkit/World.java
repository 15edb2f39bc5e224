// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

/** A loaded world; here only what the region scheduler is handed to name a chunk's world. */
public interface World {
}
