// Stand-in of the Paper/Bukkit API for this project's tests and runs (see stubs/standin).
package org.bukkit.scheduler;

/** A task waiting on the server's tick loop. */
public interface BukkitTask {

    int getTaskId();

    void cancel();
}
