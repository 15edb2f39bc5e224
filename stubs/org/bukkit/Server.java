// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import org.bukkit.command.PluginCommand;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The server a plug-in runs in; {@code standin.StandInServer} is the implementation. */
public interface Server {

    /** e.g. {@code 1.21.4-R0.1-SNAPSHOT}. */
    String getBukkitVersion();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    /** The region-aware schedulers; Paper has them too, over its one main thread. */
    GlobalRegionScheduler getGlobalRegionScheduler();

    AsyncScheduler getAsyncScheduler();

    RegionScheduler getRegionScheduler();

    /** Whether the calling thread is the server's main (tick) thread. */
    boolean isPrimaryThread();

    ServicesManager getServicesManager();

    /** The command declared under {@code name} (or an alias) in a loaded plugin.yml, or {@code null}. */
    PluginCommand getPluginCommand(String name);

    /** A chest inventory of {@code size} slots (a multiple of 9, at most 54). */
    Inventory createInventory(InventoryHolder holder, int size, String title);
}
