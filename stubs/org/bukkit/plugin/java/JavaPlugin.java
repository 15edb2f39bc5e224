// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * The base class of a plug-in's main class. The server constructs it through its no-argument
 * constructor, then calls {@link #init} and, to enable or disable it, {@link #setEnabled}.
 */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader loader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called once by the server that loaded this plug-in, before it is enabled. */
    public final void init(final Server server, final PluginDescriptionFile description, final File dataFolder,
                           final ClassLoader loader, final Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Runs {@link #onEnable} or {@link #onDisable} when the state changes; called by the server. */
    public final void setEnabled(final boolean enable) {
        if (enabled == enable) {
            return;
        }
        enabled = enable;
        if (enable) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final Server getServer() {
        return server;
    }

    /** {@code <server folder>/plugins/<name>}. */
    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    /** This plug-in's command {@code name} from plugin.yml, or {@code null} when it declares none. */
    public PluginCommand getCommand(final String name) {
        final PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    /** A file packed beside the plug-in's classes, or {@code null}. */
    public InputStream getResource(final String path) {
        return loader.getResourceAsStream(path);
    }

    /** config.yml in the data folder, read on first use; empty when the file does not exist. */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    /** Copies the packed config.yml to the data folder unless one is there already. */
    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /**
     * Copies the packed resource {@code path} to the same path under the data folder; an existing
     * file is kept unless {@code replace}.
     *
     * @throws IllegalArgumentException when the plug-in packs no such resource
     */
    public void saveResource(final String path, final boolean replace) {
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("resource path cannot be empty");
        }
        final String cleaned = path.replace('\\', '/');
        try (InputStream in = getResource(cleaned)) {
            if (in == null) {
                throw new IllegalArgumentException("the packed resource '" + cleaned + "' cannot be found");
            }
            final File out = new File(dataFolder, cleaned);
            if (out.exists() && !replace) {
                logger.warning("could not save " + out.getName() + " to " + out + " because it already exists");
                return;
            }
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (final IOException e) {
            logger.log(Level.SEVERE, "could not save " + cleaned, e);
        }
    }

    /** The plug-in's logger behind Paper's SLF4J interface. */
    public org.slf4j.Logger getSLF4JLogger() {
        return new standin.StandInSlf4jLogger(logger);
    }

    /** Paper's name for the plugin.yml data. */
    public io.papermc.paper.plugin.configuration.PluginMeta getPluginMeta() {
        return description;
    }
}
