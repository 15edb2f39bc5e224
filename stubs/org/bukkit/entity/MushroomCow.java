// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A mooshroom. */
public interface MushroomCow extends LivingEntity {

    /** A mooshroom's colour. */
    enum Variant {
        RED,
        BROWN
    }

    Variant getVariant();
}
