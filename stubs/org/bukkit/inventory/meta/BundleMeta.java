// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.inventory.ItemStack;

/** Meta of a bundle: the items inside. */
public interface BundleMeta extends ItemMeta {

    boolean hasItems();

    /** The items inside, in order. */
    List<ItemStack> getItems();
}
