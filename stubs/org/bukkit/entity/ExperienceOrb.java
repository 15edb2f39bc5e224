// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** An experience orb. */
public interface ExperienceOrb extends Entity {

    int getExperience();
}
