// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.entity;

/** A cat. */
public interface Cat extends LivingEntity {

    /** A cat's coat. */
    enum Type implements org.bukkit.Keyed {
        TABBY,
        BLACK,
        RED,
        SIAMESE,
        BRITISH_SHORTHAIR,
        CALICO,
        PERSIAN,
        RAGDOLL,
        WHITE,
        JELLIE,
        ALL_BLACK;

        @Override
        public org.bukkit.NamespacedKey getKey() {
            return org.bukkit.NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
        }
    }

    Type getCatType();
}
