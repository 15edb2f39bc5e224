// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A wolf. */
public interface Wolf extends Ageable {

    boolean isSitting();

    /** A wolf's coat. */
    enum Variant implements org.bukkit.Keyed {
        PALE,
        SPOTTED,
        SNOWY,
        BLACK,
        ASHEN,
        RUSTY,
        WOODS,
        CHESTNUT,
        STRIPED;

        @Override
        public org.bukkit.NamespacedKey getKey() {
            return org.bukkit.NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
        }
    }

    Variant getVariant();
}
