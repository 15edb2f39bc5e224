// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A villager. */
public interface Villager extends Ageable {

    /** The trade (pre-1.14 professions). */
    enum Profession {
        FARMER, LIBRARIAN, PRIEST, BLACKSMITH, BUTCHER, NITWIT
    }

    Profession getProfession();

    /** The biome type of a villager's clothes. */
    enum Type implements org.bukkit.Keyed {
        DESERT,
        JUNGLE,
        PLAINS,
        SAVANNA,
        SNOW,
        SWAMP,
        TAIGA;

        @Override
        public org.bukkit.NamespacedKey getKey() {
            return org.bukkit.NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
        }
    }

    Type getVillagerType();

    /** The trading level, 1-5. */
    int getVillagerLevel();
}
