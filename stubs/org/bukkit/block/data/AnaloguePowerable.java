// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block.data;

/** Block data with a power level (redstone wire, pressure plates). */
public interface AnaloguePowerable extends BlockData {

    void setPower(int power);
}
