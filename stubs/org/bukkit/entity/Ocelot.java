// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** An ocelot (a cat once tamed, before 1.14). */
public interface Ocelot extends Ageable {

    /** The coat. */
    enum Type {
        WILD_OCELOT, BLACK_CAT, RED_CAT, SIAMESE_CAT
    }

    Type getCatType();
}
