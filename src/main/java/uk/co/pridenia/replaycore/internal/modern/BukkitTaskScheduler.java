package uk.co.pridenia.replaycore.internal.modern;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * {@link TaskScheduler} for classic Bukkit/Paper, backed by the {@link BukkitScheduler}.
 *
 * <p>Entity- and region-bound work has no region to bind to here and goes through the main
 * thread scheduler.
 */
public final class BukkitTaskScheduler implements TaskScheduler {

    private final BukkitScheduler scheduler;

    /**
     * Create a scheduler backed by the given Bukkit scheduler.
     *
     * @param scheduler the Bukkit scheduler to delegate tasks to
     * @throws IllegalArgumentException if {@code scheduler} is {@code null}
     */
    public BukkitTaskScheduler(BukkitScheduler scheduler) {
        if (scheduler == null) {
            throw new IllegalArgumentException("scheduler must not be null");
        }
        this.scheduler = scheduler;
    }

    /** Delegates to {@link BukkitScheduler#runTaskTimer(Plugin, Runnable, long, long)}. */
    @Override
    public TaskHandle scheduleRepeating(Plugin plugin, Runnable task, long initialDelayTicks, long intervalTicks) {
        BukkitTask bukkitTask = scheduler.runTaskTimer(plugin, task, initialDelayTicks, intervalTicks);
        // The handle keeps only the task id and cancels by that id.
        return new BukkitTaskHandle(scheduler, bukkitTask.getTaskId());
    }

    /** Delegates to {@link BukkitScheduler#runTask(Plugin, Runnable)}. */
    @Override
    public void runNow(Plugin plugin, Runnable task) {
        scheduler.runTask(plugin, task);
    }

    /** Delegates to {@link BukkitScheduler#runTaskLaterAsynchronously(Plugin, Runnable, long)}. */
    @Override
    public TaskHandle runLater(Plugin plugin, Runnable task, long delayTicks) {
        // Runs asynchronously, off the main thread, as the runLater contract states.
        BukkitTask bukkitTask = scheduler.runTaskLaterAsynchronously(plugin, task, delayTicks);
        return new BukkitTaskHandle(scheduler, bukkitTask.getTaskId());
    }

    /**
     * When the plugin is enabled and the caller is off the primary thread, the task is handed to
     * the main thread; otherwise it runs inline. Always returns {@code true}.
     */
    @Override
    public boolean runForEntity(Plugin plugin, Entity entity, Runnable task) {
        // Bukkit refuses to schedule tasks for a disabled plugin. A disabled plugin, or a caller
        // already on the primary thread, runs the task inline.
        if (plugin.isEnabled() && !Bukkit.isPrimaryThread()) {
            scheduler.runTask(plugin, task);
            return true;
        }
        task.run();
        return true;
    }

    /**
     * On classic Bukkit there is no region to bind; delegates to {@link #scheduleRepeating},
     * ignoring the entity and {@code retiredCallback}.
     */
    @Override
    public TaskHandle scheduleForEntity(Plugin plugin, Entity entity, Runnable task, Runnable retiredCallback,
                                        long initialDelayTicks, long intervalTicks) {
        // The retired callback never runs on this platform.
        return scheduleRepeating(plugin, task, initialDelayTicks, intervalTicks);
    }

    /** On classic Bukkit there is no region to bind; runs the task on the main thread. */
    @Override
    public void runForRegion(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        // The world and chunk are ignored, and the task always goes to the main thread.
        scheduler.runTask(plugin, task);
    }

    /** Classic Bukkit/Paper is not regionized, so this is always {@code false}. */
    @Override
    public boolean isRegionized() {
        return false;
    }

    /**
     * {@link TaskHandle} for a task scheduled on the Bukkit scheduler, holding its task id and
     * scheduler so {@link #cancel()} can call {@link BukkitScheduler#cancelTask(int)}.
     */
    private static final class BukkitTaskHandle implements TaskHandle {

        private final BukkitScheduler scheduler;
        private final int taskId;
        private volatile boolean cancelled;

        /**
         * @param scheduler the Bukkit scheduler that owns the task
         * @param taskId the Bukkit-assigned id of the scheduled task
         */
        BukkitTaskHandle(BukkitScheduler scheduler, int taskId) {
            this.scheduler = scheduler;
            this.taskId = taskId;
        }

        /** Cancels the task by id. Repeated calls are no-ops. */
        @Override
        public void cancel() {
            // Repeat calls skip cancelTask.
            if (cancelled) {
                return;
            }
            cancelled = true;
            scheduler.cancelTask(taskId);
        }
    }
}
