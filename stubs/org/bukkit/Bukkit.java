// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;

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

    public static PluginManager getPluginManager() {
        return server == null ? null : server.getPluginManager();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }

    public static Inventory createInventory(final InventoryHolder holder, final int size, final String title) {
        return server.createInventory(holder, size, title);
    }
}
