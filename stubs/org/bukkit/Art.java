// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

/** The motifs a painting can show. */
public enum Art implements Keyed {
    KEBAB,
    AZTEC,
    ALBAN,
    WANDERER,
    SKELETON;

    @Override
    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(java.util.Locale.ROOT));
    }
}
