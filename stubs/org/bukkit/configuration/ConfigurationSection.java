// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * A YAML mapping read by dotted paths ({@code items.close.slot}). The getters with a default
 * return it when the path is unset or holds another type.
 */
public interface ConfigurationSection {

    /** The keys of this section; with {@code deep}, the dotted paths of every nested key too. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    /** Whether {@code path} holds a value. */
    boolean isSet(String path);

    /** Sets {@code path} to {@code value}, creating sections on the way; {@code null} removes it. */
    void set(String path, Object value);

    /** The raw value: a String, Number, Boolean, List, or a nested ConfigurationSection. */
    Object get(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    boolean getBoolean(String path, boolean def);

    boolean isList(String path);

    List<?> getList(String path);

    /** The list's text and scalar entries as strings; an empty list when unset. */
    List<String> getStringList(String path);

    /** The list's mapping entries (other entries skipped); an empty list when unset. */
    default List<java.util.Map<?, ?>> getMapList(final String path) {
        final List<java.util.Map<?, ?>> maps = new java.util.ArrayList<>();
        final List<?> list = getList(path);
        if (list != null) {
            for (final Object entry : list) {
                if (entry instanceof java.util.Map) {
                    maps.add((java.util.Map<?, ?>) entry);
                }
            }
        }
        return maps;
    }

    boolean isConfigurationSection(String path);

    ConfigurationSection getConfigurationSection(String path);
}
