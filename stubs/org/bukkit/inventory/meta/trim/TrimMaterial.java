// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta.trim;

import org.bukkit.Keyed;

/** The material of an armour trim (e.g. {@code minecraft:gold}). */
public interface TrimMaterial extends Keyed {
}
