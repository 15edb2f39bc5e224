// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A rabbit. */
public interface Rabbit extends Ageable {

    /** The coat. */
    enum Type {
        BROWN, WHITE, BLACK, BLACK_AND_WHITE, GOLD, SALT_AND_PEPPER, THE_KILLER_BUNNY
    }

    Type getRabbitType();
}
