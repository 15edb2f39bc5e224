// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

import org.bukkit.Rotation;
import org.bukkit.inventory.ItemStack;

/** An item frame hanging on a block. */
public interface ItemFrame extends Entity {

    ItemStack getItem();

    Rotation getRotation();
}
