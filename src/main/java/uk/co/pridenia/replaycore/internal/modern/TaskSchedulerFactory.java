package uk.co.pridenia.replaycore.internal.modern;

import org.bukkit.Server;

/**
 * Creates the correct {@link TaskScheduler} for the running server: a {@link FoliaTaskScheduler}
 * when {@link FoliaDetector} reports Folia, otherwise a {@link BukkitTaskScheduler} wrapping
 * {@link Server#getScheduler()}.
 */
public final class TaskSchedulerFactory {

    private TaskSchedulerFactory() {
    }

    /**
     * Create the {@link TaskScheduler} appropriate for the running server.
     *
     * @param server the live Bukkit server
     * @return a {@link FoliaTaskScheduler} on Folia, otherwise a {@link BukkitTaskScheduler}
     * @throws IllegalArgumentException if {@code server} is {@code null}
     */
    public static TaskScheduler create(Server server) {
        if (server == null) {
            throw new IllegalArgumentException("server must not be null");
        }
        // Detection runs on each call, and the result picks the backing schedulers.
        if (FoliaDetector.isFolia()) {
            // Only the region-aware Server getters used on Folia are called here.
            return new FoliaTaskScheduler(server.getGlobalRegionScheduler(), server.getAsyncScheduler(),
                server.getRegionScheduler());
        }
        // Any server not detected as Folia gets the classic main-thread scheduler.
        return new BukkitTaskScheduler(server.getScheduler());
    }
}
