// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.block;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/**
 * Biomes of the stand-in worlds, each keyed in the {@code minecraft} namespace.
 */
public enum Biome implements Keyed {
    PLAINS, FOREST, DESERT, OCEAN, RIVER, TAIGA, SWAMP, BEACH, NETHER_WASTES, THE_END;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name());
    }
}
