// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A frog. */
public interface Frog extends LivingEntity {

    /** A frog's climate variant. */
    enum Variant implements org.bukkit.Keyed {
        TEMPERATE,
        WARM,
        COLD;

        @Override
        public org.bukkit.NamespacedKey getKey() {
            return org.bukkit.NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
        }
    }

    Variant getVariant();
}
