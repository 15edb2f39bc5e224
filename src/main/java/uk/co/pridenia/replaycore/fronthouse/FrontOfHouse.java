package uk.co.pridenia.replaycore.fronthouse;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import uk.co.pridenia.replaycore.lang.Lang;
import uk.co.pridenia.replaycore.lang.LangManager;
import uk.co.pridenia.replaycore.lang.PlaceholderApiHook;
import uk.co.pridenia.replaycore.menu.MenuCommand;
import uk.co.pridenia.replaycore.menu.MenuListener;
import uk.co.pridenia.replaycore.menu.MenuManager;
import uk.co.pridenia.replaycore.setup.SetupCommand;
import uk.co.pridenia.replaycore.setup.SetupState;
import uk.co.pridenia.replaycore.text.Placeholders;

/**
 * The front-of-house controller: owns language and menu loading and the
 * setup and menu commands.
 */
public final class FrontOfHouse {

    private final JavaPlugin plugin;
    private final LangManager lang;
    private final MenuManager menus;

    public FrontOfHouse(final JavaPlugin plugin) {
        this.plugin = plugin;
        // The path is fixed here at construction. enable() copies the bundled default to it before
        // the first load.
        File langFile = new File(plugin.getDataFolder(), "lang/messages.yml");
        this.lang = new LangManager(langFile, plugin.getLogger(), PlaceholderApiHook.detect());
        this.menus = new MenuManager(plugin, lang);
    }

    /** Load language and menus, register the setup and menu commands and the menu listener. */
    public void enable() {
        // The bundled default is copied only when the file is absent, and with replace false, so
        // an edited file is never overwritten.
        if (!new File(plugin.getDataFolder(), "lang/messages.yml").isFile()) {
            plugin.saveResource("lang/messages.yml", false);
        }
        // Language is loaded before menus. The MenuManager was built holding this LangManager.
        lang.load();
        menus.load();
        // getCommand returns null when the command is not declared in plugin.yml. Enabling then
        // continues without the command and only logs a warning.
        PluginCommand setup = plugin.getCommand("rcsetup");
        if (setup != null) {
            // One instance serves as both executor and tab completer.
            SetupCommand executor = new SetupCommand(this);
            setup.setExecutor(executor);
            setup.setTabCompleter(executor);
        } else {
            plugin.getLogger().warning("The 'rcsetup' command is not declared in plugin.yml; the"
                    + " guided setup command is unavailable. [RC-UI-001]");
        }
        PluginCommand rcmenu = plugin.getCommand("rcmenu");
        if (rcmenu != null) {
            MenuCommand executor = new MenuCommand(this, menus);
            rcmenu.setExecutor(executor);
            rcmenu.setTabCompleter(executor);
        } else {
            plugin.getLogger().warning("The 'rcmenu' command is not declared in plugin.yml; the"
                    + " menu command is unavailable. [RC-UI-003]");
        }
        // The listener is registered even when rcmenu is missing.
        plugin.getServer().getPluginManager().registerEvents(new MenuListener(menus), plugin);
        // state() is rebuilt from the environment and config on every call. The first-run notice
        // is logged only while setup is not ready.
        if (!state().ready()) {
            lang.log(Level.INFO, Lang.SETUP_FIRST_RUN,
                    Placeholders.of("server", serverName()));
        }
    }

    /** Nothing to release; present for lifecycle symmetry. */
    public void disable() {
    }

    /**
     * Re-read language and menu files from disk. Managed state is not
     * reapplied here; use {@link #applyManagedConfiguration(Map)} for that.
     */
    public void reload() {
        // Unlike enable(), this does not restore a deleted lang/messages.yml before loading.
        lang.load();
        menus.load();
    }

    /**
     * Apply the managed layers. {@code managedSnapshot} is the managed
     * configuration document, or null when there is none; only its
     * {@code messages} and {@code menus} objects are used.
     */
    @SuppressWarnings("unchecked")
    public void applyManagedConfiguration(final Map<String, Object> managedSnapshot) {
        // A null document is kept apart from an empty one. null reaches applyManaged only when
        // there is no document at all.
        boolean managedApplied = managedSnapshot != null;
        Map<String, Object> snapshot = managedSnapshot == null ? Collections.emptyMap()
                : managedSnapshot;
        Object messages = snapshot.get("messages");
        Object menuSections = snapshot.get("menus");
        // A present document with a missing or non-map section applies an
        // empty section; no document at all passes null.
        lang.applyManaged(managedApplied && messages instanceof Map
                ? (Map<String, Object>) messages
                : (managedApplied ? Collections.<String, Object>emptyMap() : null));
        // Same rule as for messages. For example, a document {messages: "x"} gives both managers
        // an empty map, while a null document gives both null.
        menus.applyManaged(managedApplied && menuSections instanceof Map
                ? (Map<String, Object>) menuSections
                : (managedApplied ? Collections.<String, Object>emptyMap() : null));
    }

    /** The managed message customisations for the managed-import record. */
    public Map<String, Object> managedImportMessageCustomisations() {
        return lang.managedImportCustomisations();
    }

    /** The managed menu inventory for the managed-import record. */
    public MenuManager.ImportInventory managedImportMenuInventory() {
        return menus.managedImportInventory();
    }

    public LangManager lang() {
        return lang;
    }

    public MenuManager menus() {
        return menus;
    }

    /** Current setup state from the resolved license key and server name. */
    public SetupState state() {
        // A fresh SetupState is built each time with no caching, so environment or config changes
        // show up on the next call.
        return new SetupState(
                resolve("REPLAYCORE_LICENSE_KEY", "license-key"),
                resolve("REPLAYCORE_SERVER_NAME", "server-name"));
    }

    /** The configuration file, so command output can show its path. */
    public File configFile() {
        return new File(plugin.getDataFolder(), "config.yml");
    }

    /** The resolved server name, or a neutral default when none is set yet. */
    public String serverName() {
        String name = resolve("REPLAYCORE_SERVER_NAME", "server-name");
        // A missing or blank name falls back to "this server". A set name is trimmed, so " hub "
        // becomes "hub".
        return name == null || name.trim().isEmpty() ? "this server" : name.trim();
    }

    /** Environment first, then config.yml. */
    private String resolve(final String envVar, final String configKey) {
        // The environment wins only when its value is non-blank, and that value is returned
        // untrimmed. For example, REPLAYCORE_SERVER_NAME="  " falls through to config.
        String fromEnv = System.getenv(envVar);
        if (fromEnv != null && !fromEnv.trim().isEmpty()) {
            return fromEnv;
        }
        // Returns "" rather than null when the key is absent from config.yml.
        return plugin.getConfig().getString(configKey, "");
    }
}
