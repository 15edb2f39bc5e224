// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

import java.util.Iterator;
import java.util.UUID;

import org.bukkit.boss.KeyedBossBar;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import java.util.Collection;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/** Static access to the running server. */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    /** The running server, or {@code null} before one has booted. */
    public static Server getServer() {
        return server;
    }

    /** Installs the running server; a later boot (a new test) replaces the earlier one. */
    public static void setServer(final Server running) {
        server = running;
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static PluginManager getPluginManager() {
        return server == null ? null : server.getPluginManager();
    }

    /** The online player with {@code id}, or {@code null}. */
    public static Player getPlayer(final UUID id) {
        return server.getPlayer(id);
    }

    public static Iterator<KeyedBossBar> getBossBars() {
        return server.getBossBars();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static Inventory createInventory(final InventoryHolder holder, final int size, final String title) {
        return server.createInventory(holder, size, title);
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayerExact(final String name) {
        return server.getPlayerExact(name);
    }

    public static World getWorld(final String name) {
        return server.getWorld(name);
    }

    public static ScoreboardManager getScoreboardManager() {
        return server.getScoreboardManager();
    }
}
