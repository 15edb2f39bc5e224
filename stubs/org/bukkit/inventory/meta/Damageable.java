// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta;

/** Meta of an item that wears: its damage. */
public interface Damageable extends ItemMeta {

    boolean hasDamage();

    /** Durability used up. */
    int getDamage();
}
