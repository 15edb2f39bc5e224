// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta;

import org.bukkit.Color;

/** Dyed leather armour. */
public interface LeatherArmorMeta extends ItemMeta {

    Color getColor();
}
