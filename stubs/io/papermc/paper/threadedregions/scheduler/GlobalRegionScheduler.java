// Stand-in of the Paper/Folia API for this project's tests and runs (see stubs/standin).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the global region's tick; {@code standin.StandInRegionSchedulers} is the implementation. */
public interface GlobalRegionScheduler {

    /** Runs {@code task} on the next tick. */
    void execute(Plugin plugin, Runnable task);

    /** Runs {@code task} after {@code initialDelayTicks} (at least one) and then every {@code periodTicks}. */
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                 long periodTicks);
}
