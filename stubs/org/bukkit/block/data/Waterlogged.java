// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block.data;

/** Block data that can hold water. */
public interface Waterlogged extends BlockData {

    boolean isWaterlogged();

    void setWaterlogged(boolean waterlogged);
}
