// Stand-in of the Paper server for this project's tests and runs: the tick loop's task queue.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Tasks waiting on the tick loop; each {@link #tick()} runs the ones that are due, oldest first. */
public final class StandInScheduler implements BukkitScheduler {

    private final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable body;
        final long period;
        long due;
        boolean cancelled;

        Task(final int id, final Plugin plugin, final Runnable body, final long due, final long period) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final Logger logger;
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    StandInScheduler(final Logger logger) {
        this.logger = logger;
    }

    @Override
    public BukkitTask runTask(final Plugin plugin, final Runnable task) {
        return schedule(plugin, task, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(final Plugin plugin, final Runnable task, final long delayTicks) {
        return schedule(plugin, task, delayTicks, 0);
    }

    @Override
    public BukkitTask runTaskTimer(final Plugin plugin, final Runnable task, final long delayTicks,
                                  final long periodTicks) {
        return schedule(plugin, task, delayTicks, Math.max(1, periodTicks));
    }

    private synchronized BukkitTask schedule(final Plugin plugin, final Runnable body, final long delay,
                                             final long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("plug-in " + plugin.getName() + " scheduled a task while disabled");
        }
        final Task task = new Task(nextId++, plugin, body, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    @Override
    public synchronized void cancelTask(final int taskId) {
        for (final Task task : tasks) {
            if (task.id == taskId) {
                task.cancel();
            }
        }
    }

    synchronized void cancelTasks(final Plugin plugin) {
        for (final Task task : tasks) {
            if (task.plugin == plugin) {
                task.cancel();
            }
        }
    }

    /** Advances one tick and runs the tasks due by it; a throwing task is logged. */
    void tick() {
        final List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(task -> task.cancelled);
            for (final Task task : tasks) {
                if (task.due <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (final Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.body.run();
            } catch (final RuntimeException failure) {
                logger.log(Level.WARNING, "Task #" + task.id + " of " + task.plugin.getName() + " failed", failure);
            }
            synchronized (this) {
                if (task.period > 0) {
                    task.due = currentTick + task.period;
                } else {
                    task.cancelled = true;
                }
            }
        }
    }
}
