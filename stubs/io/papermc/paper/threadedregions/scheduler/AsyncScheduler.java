// Stand-in of the Paper/Folia API for this project's tests and runs (see stubs/standin).
package io.papermc.paper.threadedregions.scheduler;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks off the tick threads; {@code standin.StandInRegionSchedulers} is the implementation. */
public interface AsyncScheduler {

    /** Runs {@code task} once, off the tick threads, after {@code delay} {@code unit}s. */
    ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay, TimeUnit unit);
}
