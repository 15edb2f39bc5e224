// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A panda. */
public interface Panda extends LivingEntity {

    /** A panda's genes. */
    enum Gene {
        NORMAL,
        LAZY,
        WORRIED,
        PLAYFUL,
        BROWN,
        WEAK,
        AGGRESSIVE
    }

    Gene getMainGene();

    Gene getHiddenGene();
}
