// Stand-in of the Paper server for this project's tests and runs: the region-aware schedulers.
package standin;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * The global, region, entity and async schedulers of a server with one region, as Paper has them:
 * every task goes to the one tick loop of {@link StandInScheduler}. Async delays are counted in
 * ticks of 50 ms and the task runs on a worker thread. The stand-in's entities (its players) are
 * never removed, so an entity task is never declined and no retired callback runs.
 */
final class StandInRegionSchedulers implements GlobalRegionScheduler, RegionScheduler, EntityScheduler,
        AsyncScheduler {

    private static final long MILLIS_PER_TICK = 50L;

    private final StandInScheduler scheduler;

    StandInRegionSchedulers(final StandInScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void execute(final Plugin plugin, final Runnable task) {
        scheduler.schedule(plugin, ignored -> task.run(), 1, 0, false);
    }

    @Override
    public ScheduledTask runAtFixedRate(final Plugin plugin, final Consumer<ScheduledTask> task,
                                        final long initialDelayTicks, final long periodTicks) {
        return scheduler.schedule(plugin, task, initialDelayTicks, Math.max(1, periodTicks), false);
    }

    @Override
    public void execute(final Plugin plugin, final World world, final int chunkX, final int chunkZ,
                        final Runnable task) {
        execute(plugin, task);
    }

    @Override
    public ScheduledTask run(final Plugin plugin, final Consumer<ScheduledTask> task, final Runnable retired) {
        return scheduler.schedule(plugin, task, 1, 0, false);
    }

    @Override
    public ScheduledTask runAtFixedRate(final Plugin plugin, final Consumer<ScheduledTask> task,
                                        final Runnable retired, final long initialDelayTicks,
                                        final long periodTicks) {
        return runAtFixedRate(plugin, task, initialDelayTicks, periodTicks);
    }

    @Override
    public ScheduledTask runDelayed(final Plugin plugin, final Consumer<ScheduledTask> task, final long delay,
                                    final TimeUnit unit) {
        final long millis = unit.toMillis(Math.max(0, delay));
        return scheduler.schedule(plugin, task, (millis + MILLIS_PER_TICK - 1) / MILLIS_PER_TICK, 0, true);
    }
}
