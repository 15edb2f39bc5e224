// Stand-in of the Paper/Folia API for this project's tests and runs (see stubs/standin).
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

/**
 * Runs tasks on the tick of the region that holds one entity. A task handed in after the entity
 * was removed is declined ({@code null}); one waiting when it is removed gets its {@code retired}
 * callback (may be {@code null}) instead.
 */
public interface EntityScheduler {

    /** Runs {@code task} on the entity's next tick, or returns {@code null} when the entity is gone. */
    ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);

    /**
     * Runs {@code task} after {@code initialDelayTicks} (at least one) and then every
     * {@code periodTicks}, or returns {@code null} when the entity is gone.
     */
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired,
                                 long initialDelayTicks, long periodTicks);
}
