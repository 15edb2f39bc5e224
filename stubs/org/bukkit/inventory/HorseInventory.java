// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory;

/** A horse's saddle and armour slots. */
public interface HorseInventory extends AbstractHorseInventory {

    ItemStack getArmor();
}
