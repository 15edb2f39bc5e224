// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A salmon. */
public interface Salmon extends LivingEntity {

    /** A salmon's size. */
    enum Variant {
        SMALL,
        MEDIUM,
        LARGE
    }

    Variant getVariant();
}
