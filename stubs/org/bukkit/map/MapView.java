// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.map;

import org.bukkit.World;

/** A map: its id and world. */
public interface MapView {

    int getId();

    World getWorld();
}
