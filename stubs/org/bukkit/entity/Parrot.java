// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A parrot. */
public interface Parrot extends LivingEntity {

    /** A parrot's colour. */
    enum Variant {
        RED,
        BLUE,
        GREEN,
        CYAN,
        GRAY
    }

    Variant getVariant();
}
