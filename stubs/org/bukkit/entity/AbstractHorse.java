// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.inventory.AbstractHorseInventory;

/** A horse, donkey, mule, llama or undead horse. */
public interface AbstractHorse extends LivingEntity {

    AbstractHorseInventory getInventory();
}
