// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

/**
 * Something registered under a namespaced key.
 */
public interface Keyed {
    NamespacedKey getKey();
}
