// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.plugin;

import java.io.Reader;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * A plug-in's plugin.yml: its name, main class and version, and the raw {@code commands} and
 * {@code permissions} mappings.
 */
public final class PluginDescriptionFile implements io.papermc.paper.plugin.configuration.PluginMeta {

    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Object> commands;
    private final Map<String, Object> permissions;

    /** Parses plugin.yml text; {@code name} and {@code main} are required. */
    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(final Reader reader) {
        final Object raw = new Yaml(new LoaderOptions()).load(reader);
        if (!(raw instanceof Map)) {
            throw new IllegalArgumentException("plugin.yml is not a YAML mapping");
        }
        final Map<String, Object> yaml = (Map<String, Object>) raw;
        if (!(yaml.get("name") instanceof String) || !(yaml.get("main") instanceof String)) {
            throw new IllegalArgumentException("plugin.yml needs 'name' and 'main'");
        }
        this.name = (String) yaml.get("name");
        this.main = (String) yaml.get("main");
        this.version = yaml.get("version") == null ? "" : String.valueOf(yaml.get("version"));
        this.commands = section(yaml.get("commands"));
        this.permissions = section(yaml.get("permissions"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(final Object raw) {
        return raw instanceof Map ? Collections.unmodifiableMap(new LinkedHashMap<>((Map<String, Object>) raw))
                : Collections.emptyMap();
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    /** Command name to its mapping ({@code description}, {@code usage}, {@code aliases}, {@code permission}...). */
    public Map<String, Object> getCommands() {
        return commands;
    }

    /** Permission name to its mapping ({@code default}, {@code children}, {@code description}). */
    public Map<String, Object> getPermissions() {
        return permissions;
    }
}
