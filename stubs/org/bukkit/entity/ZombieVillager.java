// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A zombie villager. */
public interface ZombieVillager extends Zombie {

    Villager.Type getVillagerType();

    Villager.Profession getVillagerProfession();
}
