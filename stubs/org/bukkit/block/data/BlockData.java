// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block.data;

import org.bukkit.Material;

/**
 * The flattened (1.13+) block model. Its presence is what makes the plug-in route to the modern
 * capture lane, as on a real Paper server.
 */
public interface BlockData {

    Material getMaterial();

    /** The data as a command would write it, e.g. {@code minecraft:oak_stairs[facing=north]}. */
    String getAsString();

    /** As {@link #getAsString()}; with {@code hideUnspecified}, only the properties set explicitly. */
    String getAsString(boolean hideUnspecified);

    BlockData clone();
}
