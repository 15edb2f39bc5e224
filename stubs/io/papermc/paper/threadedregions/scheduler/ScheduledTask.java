// Stand-in of the Paper/Folia API for this project's tests and runs (see stubs/standin).
package io.papermc.paper.threadedregions.scheduler;

/** A task handed to one of the region-aware schedulers; {@code standin.StandInScheduler} runs it. */
public interface ScheduledTask {

    /** Stops the task: it does not run again (a run already under way finishes). */
    void cancel();
}
