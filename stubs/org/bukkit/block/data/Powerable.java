// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block.data;

/** Block data that is powered or not (levers, buttons, repeaters). */
public interface Powerable extends BlockData {

    void setPowered(boolean powered);
}
