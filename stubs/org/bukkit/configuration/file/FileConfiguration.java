// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemorySection;

/** A configuration read from a file. */
public abstract class FileConfiguration extends MemorySection {
}
