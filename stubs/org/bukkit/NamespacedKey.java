// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

import java.util.Locale;

/**
 * A {@code namespace:key} identifier; both parts are kept in lower case.
 */
public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(final String namespace, final String key) {
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    /** A key in the {@code minecraft} namespace. */
    public static NamespacedKey minecraft(final String key) {
        return new NamespacedKey("minecraft", key);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }

    /** {@code namespace:key}. */
    public String asString() {
        return namespace + ":" + key;
    }
}
