// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block.data;

/**
 * The flattened (1.13+) block model. Its presence is what makes the plug-in route to the modern
 * capture lane, as on a real Paper server.
 */
public interface BlockData {
}
