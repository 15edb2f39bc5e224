// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A configuration section held in memory: an ordered map whose nested mappings are sections. */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Fills this section from a parsed YAML mapping; nested mappings become sections. */
    protected void putAll(final Map<?, ?> raw) {
        for (final Map.Entry<?, ?> entry : raw.entrySet()) {
            values.put(String.valueOf(entry.getKey()), wrap(entry.getValue()));
        }
    }


    private static Object wrap(final Object value) {
        if (value instanceof Map) {
            final MemorySection section = new MemorySection();
            section.putAll((Map<?, ?>) value);
            return section;
        }
        return value;
    }

    @Override
    public Set<String> getKeys(final boolean deep) {
        final Set<String> keys = new LinkedHashSet<>();
        for (final Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection) {
                for (final String child : ((MemorySection) entry.getValue()).getKeys(true)) {
                    keys.add(entry.getKey() + '.' + child);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(final String path) {
        // This is the same test as isSet here; in Bukkit, contains also counts values from the
        // defaults, and this stub has no defaults.
        return get(path) != null;
    }

    @Override
    public boolean isSet(final String path) {
        return get(path) != null;
    }

    @Override
    public void set(final String path, final Object value) {
        final int dot = path.indexOf('.');
        // An empty path is stored as a plain key here, where Bukkit throws an
        // IllegalArgumentException.
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, wrap(value));
            }
            return;
        }
        final String head = path.substring(0, dot);
        Object child = values.get(head);
        if (!(child instanceof MemorySection)) {
            if (value == null) {
                return;
            }
            child = new MemorySection();
            values.put(head, child);
        }
        ((MemorySection) child).set(path.substring(dot + 1), value);
    }

    @Override
    public Object get(final String path) {
        final int dot = path.indexOf('.');
        // An empty path just looks up a key here, where Bukkit returns this section itself.
        if (dot < 0) {
            return values.get(path);
        }
        final Object head = values.get(path.substring(0, dot));
        return head instanceof MemorySection ? ((MemorySection) head).get(path.substring(dot + 1)) : null;
    }

    @Override
    public String getString(final String path) {
        return getString(path, null);
    }

    @Override
    public String getString(final String path, final String def) {
        final Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    @Override
    public int getInt(final String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(final String path, final int def) {
        final Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public long getLong(final String path, final long def) {
        final Object value = get(path);
        return value instanceof Number ? ((Number) value).longValue() : def;
    }

    @Override
    public boolean getBoolean(final String path, final boolean def) {
        final Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public boolean isList(final String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<?> getList(final String path) {
        final Object value = get(path);
        return value instanceof List ? (List<?>) value : null;
    }

    @Override
    public List<String> getStringList(final String path) {
        final List<String> out = new ArrayList<>();
        final List<?> list = getList(path);
        if (list != null) {
            for (final Object element : list) {
                if (element instanceof String || element instanceof Number || element instanceof Boolean
                        || element instanceof Character) {
                    out.add(element.toString());
                }
            }
        }
        return out;
    }

    @Override
    public boolean isConfigurationSection(final String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(final String path) {
        final Object value = get(path);
        return value instanceof ConfigurationSection ? (ConfigurationSection) value : null;
    }
}
