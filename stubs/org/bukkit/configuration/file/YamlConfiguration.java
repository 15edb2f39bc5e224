// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * A YAML file configuration, parsed with snakeyaml. A file that is not YAML, or whose top level
 * is not a mapping, is refused with an {@link IllegalArgumentException}.
 */
public class YamlConfiguration extends FileConfiguration {

    /** Reads {@code file}; a missing or empty file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(final File file) {
        final YamlConfiguration config = new YamlConfiguration();
        if (!file.isFile()) {
            return config;
        }
        final Object root;
        try {
            root = new Yaml(new LoaderOptions()).load(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (final IOException e) {
            throw new UncheckedIOException("could not read " + file, e);
        } catch (final YAMLException e) {
            throw new IllegalArgumentException(file + " is not valid YAML: " + e.getMessage(), e);
        }
        if (root instanceof Map) {
            config.putAll((Map<?, ?>) root);
        } else if (root != null) {
            throw new IllegalArgumentException(file + " is not a YAML mapping");
        }
        return config;
    }

    /** Adds the YAML mapping read from {@code reader} to this configuration. */
    public void load(final Reader reader) throws IOException, InvalidConfigurationException {
        final StringBuilder text = new StringBuilder();
        final char[] buffer = new char[4096];
        for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
            text.append(buffer, 0, read);
        }
        final Object root;
        try {
            root = new Yaml(new LoaderOptions()).load(text.toString());
        } catch (final YAMLException e) {
            throw new InvalidConfigurationException("not valid YAML: " + e.getMessage(), e);
        }
        if (root instanceof Map) {
            putAll((Map<?, ?>) root);
        } else if (root != null) {
            throw new InvalidConfigurationException("not a YAML mapping");
        }
    }
}
