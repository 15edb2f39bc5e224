// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.inventory.meta.trim;

import org.bukkit.Keyed;

/** The pattern of an armour trim (e.g. {@code minecraft:coast}). */
public interface TrimPattern extends Keyed {
}
