// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta;


/** Meta of a compass: its lodestone. */
public interface CompassMeta extends ItemMeta {

    /** Whether the compass points at a lodestone. */
    boolean hasLodestone();
}
