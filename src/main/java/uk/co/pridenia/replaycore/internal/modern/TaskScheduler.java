package uk.co.pridenia.replaycore.internal.modern;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Platform-independent scheduler contract, implemented for classic Bukkit/Paper and for Folia.
 */
public interface TaskScheduler {

    /** Schedule a repeating task and return a handle to cancel it. */
    TaskHandle scheduleRepeating(Plugin plugin, Runnable task, long initialDelayTicks, long intervalTicks);

    /** Run the given task as soon as possible. */
    void runNow(Plugin plugin, Runnable task);

    /**
     * Schedule a task to run once after the given delay, asynchronously off the server tick thread.
     *
     * @param plugin owner of the task
     * @param task the work to run
     * @param delayTicks the delay in ticks before {@code task} runs
     * @return a handle to cancel the task
     */
    TaskHandle runLater(Plugin plugin, Runnable task, long delayTicks);

    /**
     * Run a task for the given entity.
     *
     * @return {@code true} when the task was run or accepted for running
     */
    boolean runForEntity(Plugin plugin, Entity entity, Runnable task);

    /**
     * Schedule a repeating task for the given entity; {@code retiredCallback} may run when the
     * entity is retired. May return {@code null} when the task is declined.
     */
    TaskHandle scheduleForEntity(Plugin plugin, Entity entity, Runnable task, Runnable retiredCallback,
                                 long initialDelayTicks, long intervalTicks);

    /** Run a task for the region owning the given chunk. */
    void runForRegion(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task);

    /** Whether the server uses a region-threaded scheduler (Folia). */
    boolean isRegionized();
}
