// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.inventory.ItemStack;

/** Meta of a crossbow: its charged projectiles. */
public interface CrossbowMeta extends ItemMeta {

    boolean hasChargedProjectiles();

    List<ItemStack> getChargedProjectiles();
}
