// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.Art;

/** A painting hung on a wall. */
public interface Painting extends Entity {

    Art getArt();
}
