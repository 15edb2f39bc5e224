// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A fox. */
public interface Fox extends LivingEntity {

    /** A fox's coat. */
    enum Type {
        RED,
        SNOW
    }

    Type getFoxType();
}
