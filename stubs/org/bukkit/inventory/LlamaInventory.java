// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory;

/** The inventory of a llama: its carpet decor. */
public interface LlamaInventory extends AbstractHorseInventory {

    ItemStack getDecor();
}
