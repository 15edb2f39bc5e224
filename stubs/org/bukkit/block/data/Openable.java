// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block.data;

/** Block data that opens and closes (doors, trapdoors, gates). */
public interface Openable extends BlockData {

    boolean isOpen();
}
