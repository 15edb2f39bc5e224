// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.bukkit.boss.KeyedBossBar;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scoreboard.ScoreboardManager;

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

    /** The online player with {@code id}, or {@code null}. */
    Player getPlayer(UUID id);

    /** The online player called exactly {@code name} (any case), or {@code null}. */
    Player getPlayerExact(String name);

    Collection<? extends Player> getOnlinePlayers();

    /** The loaded world called {@code name}, or {@code null}. */
    World getWorld(String name);

    /** The loaded worlds, the main world first. */
    List<World> getWorlds();

    /** The server-name of server.properties. */
    String getServerName();

    /** The motd of server.properties. */
    String getMotd();

    /** e.g. {@code 1.21.4}. */
    String getMinecraftVersion();

    /** The number of ticks the server has run. */
    int getCurrentTick();

    /** The boss bars created under a key (by plug-ins or /bossbar). */
    Iterator<KeyedBossBar> getBossBars();

    /** Whether the calling thread is the server's main (tick) thread. */
    boolean isPrimaryThread();

    ServicesManager getServicesManager();

    /** The command declared under {@code name} (or an alias) in a loaded plugin.yml, or {@code null}. */
    PluginCommand getPluginCommand(String name);

    /** A chest inventory of {@code size} slots (a multiple of 9, at most 54). */
    Inventory createInventory(InventoryHolder holder, int size, String title);

    /** The plug-in channels. */
    Messenger getMessenger();

    /** The scoreboards; {@code null} until the first world has loaded. */
    ScoreboardManager getScoreboardManager();

    /** The server software's name, e.g. {@code Paper}. */
    String getName();

    /** Ticks per second averaged over the last 1, 5 and 15 minutes. */
    double[] getTPS();

    /** The durations of the last 100 ticks, in nanoseconds. */
    long[] getTickTimes();

    /** The mean duration of the last 100 ticks, in milliseconds. */
    double getAverageTickTime();
}
