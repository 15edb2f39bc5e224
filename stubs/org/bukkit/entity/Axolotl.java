// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** An axolotl. */
public interface Axolotl extends LivingEntity {

    /** An axolotl's colour. */
    enum Variant {
        LUCY,
        WILD,
        GOLD,
        CYAN,
        BLUE
    }

    Variant getVariant();
}
