// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the server's tick loop (20 ticks a second); {@code standin.StandInScheduler} is
 * the implementation. A delay below one tick means the next tick.
 */
public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks);

    /** Runs {@code task} once at the next tick, on a thread other than the main thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Runs {@code task} once after {@code delayTicks}, on a thread other than the main thread. */
    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delayTicks, long periodTicks);

    void cancelTask(int taskId);
}
