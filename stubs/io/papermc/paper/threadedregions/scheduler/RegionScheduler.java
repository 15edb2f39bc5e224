// Stand-in of the Paper/Folia API for this project's tests and runs (see stubs/standin).
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the region that owns a chunk; {@code standin.StandInRegionSchedulers} is the implementation. */
public interface RegionScheduler {

    /** Runs {@code task} on the next tick of the region owning chunk ({@code chunkX}, {@code chunkZ}) of {@code world}. */
    void execute(Plugin plugin, World world, int chunkX, int chunkZ, Runnable task);
}
