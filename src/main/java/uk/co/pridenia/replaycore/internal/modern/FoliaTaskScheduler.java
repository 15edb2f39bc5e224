package uk.co.pridenia.replaycore.internal.modern;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.concurrent.TimeUnit;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * {@link TaskScheduler} for Folia, built from the global region, async, region and entity
 * schedulers.
 */
public final class FoliaTaskScheduler implements TaskScheduler {

    /** Milliseconds in one server tick. */
    private static final long MILLIS_PER_TICK = 50L;

    private final GlobalRegionScheduler globalScheduler;
    private final AsyncScheduler asyncScheduler;
    private final RegionScheduler regionScheduler;

    /**
     * Create a Folia scheduler backed by the global, async, and region schedulers.
     *
     * @param globalScheduler the Folia {@link GlobalRegionScheduler}
     * @param asyncScheduler the Folia {@link AsyncScheduler}
     * @param regionScheduler the Folia {@link RegionScheduler}
     * @throws IllegalArgumentException if any scheduler is {@code null}
     */
    public FoliaTaskScheduler(GlobalRegionScheduler globalScheduler, AsyncScheduler asyncScheduler,
                              RegionScheduler regionScheduler) {
        if (globalScheduler == null) {
            throw new IllegalArgumentException("globalScheduler must not be null");
        }
        if (asyncScheduler == null) {
            throw new IllegalArgumentException("asyncScheduler must not be null");
        }
        if (regionScheduler == null) {
            throw new IllegalArgumentException("regionScheduler must not be null");
        }
        this.globalScheduler = globalScheduler;
        this.asyncScheduler = asyncScheduler;
        this.regionScheduler = regionScheduler;
    }

    /**
     * Delegates to {@link GlobalRegionScheduler#runAtFixedRate(Plugin, java.util.function.Consumer, long, long)},
     * with the initial delay clamped to at least one tick.
     */
    @Override
    public TaskHandle scheduleRepeating(Plugin plugin, Runnable task, long initialDelayTicks, long intervalTicks) {
        // Folia's global scheduler rejects an initial delay under one tick, so a delay of 0
        // becomes 1. The interval is passed through unchanged.
        ScheduledTask foliaTask = globalScheduler.runAtFixedRate(
            plugin,
            ignored -> task.run(),
            atLeastOneTick(initialDelayTicks),
            intervalTicks
        );
        return new FoliaTaskHandle(foliaTask);
    }

    /** Delegates to {@link GlobalRegionScheduler#execute(Plugin, Runnable)}. */
    @Override
    public void runNow(Plugin plugin, Runnable task) {
        globalScheduler.execute(plugin, task);
    }

    /**
     * Delegates to {@link AsyncScheduler#runDelayed(Plugin, java.util.function.Consumer, long, TimeUnit)},
     * converting the tick delay to milliseconds. A negative delay is clamped to zero.
     */
    @Override
    public TaskHandle runLater(Plugin plugin, Runnable task, long delayTicks) {
        // The async scheduler takes wall-clock time, so ticks convert at 50 ms each. For example,
        // 40 ticks becomes 2000 ms and -5 becomes 0.
        ScheduledTask foliaTask = asyncScheduler.runDelayed(
            plugin,
            ignored -> task.run(),
            Math.max(0L, delayTicks) * MILLIS_PER_TICK,
            TimeUnit.MILLISECONDS
        );
        return new FoliaTaskHandle(foliaTask);
    }

    /**
     * Runs on the entity's own scheduler, returning whether it accepted the task. When the plugin
     * is disabled the task runs inline instead.
     */
    @Override
    public boolean runForEntity(Plugin plugin, Entity entity, Runnable task) {
        // A disabled plugin cannot schedule work, so the task runs inline on the caller's thread.
        if (!plugin.isEnabled()) {
            task.run();
            return true;
        }
        // The third argument is the retired callback, here none. A null return means the entity
        // scheduler declined the task.
        return entity.getScheduler().run(plugin, scheduledTask -> task.run(), null) != null;
    }

    /**
     * Repeats on the entity's own scheduler, with {@code retiredCallback} run when the entity is
     * retired. Returns {@code null} when the entity scheduler declines the task.
     */
    @Override
    public TaskHandle scheduleForEntity(Plugin plugin, Entity entity, Runnable task, Runnable retiredCallback,
                                        long initialDelayTicks, long intervalTicks) {
        ScheduledTask foliaTask = entity.getScheduler().runAtFixedRate(
            plugin,
            ignored -> task.run(),
            retiredCallback,
            atLeastOneTick(initialDelayTicks),
            intervalTicks
        );
        // A declined task yields null rather than a handle, so callers must check the result.
        return foliaTask == null ? null : new FoliaTaskHandle(foliaTask);
    }

    /** Runs on the region owning the given chunk via {@link RegionScheduler}. */
    @Override
    public void runForRegion(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task) {
        regionScheduler.execute(plugin, world, chunkX, chunkZ, task);
    }

    /** Folia is regionized, so this is always {@code true}. */
    @Override
    public boolean isRegionized() {
        return true;
    }

    /** Clamp a tick delay to at least one. */
    private static long atLeastOneTick(long delayTicks) {
        // For example, 0 or -3 becomes 1, and 5 stays 5.
        return Math.max(1L, delayTicks);
    }

    /** {@link TaskHandle} wrapping a Folia {@link ScheduledTask}. */
    private static final class FoliaTaskHandle implements TaskHandle {

        private final ScheduledTask task;

        /** @param task the Folia scheduled task to wrap */
        FoliaTaskHandle(ScheduledTask task) {
            this.task = task;
        }

        /** Cancels the underlying Folia task. */
        @Override
        public void cancel() {
            // Cancellation is left entirely to Folia.
            task.cancel();
        }
    }
}
