// Stand-in of the Paper server for this project's tests and runs: the tick loop's task queue.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks waiting on the tick loop; each {@link #tick()} runs the ones that are due, oldest first.
 * An asynchronous task is timed by the same ticks but runs on a worker thread.
 */
public final class StandInScheduler implements BukkitScheduler {

    private final class Task implements BukkitTask, ScheduledTask {
        final int id;
        final Plugin plugin;
        final Consumer<? super Task> body;
        final long period;
        final boolean async;
        long due;
        volatile boolean cancelled;

        Task(final int id, final Plugin plugin, final Consumer<? super Task> body, final long due,
             final long period, final boolean async) {
            this.id = id;
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
            this.async = async;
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
    /** Runs asynchronous tasks; daemon threads, so a forgotten server does not keep the JVM alive. */
    private final ExecutorService workers = Executors.newCachedThreadPool(body -> {
        final Thread thread = new Thread(body, "Stand-in async worker");
        thread.setDaemon(true);
        return thread;
    });
    private volatile Thread tickThread;
    private long currentTick;
    private int nextId = 1;

    StandInScheduler(final Logger logger) {
        this.logger = logger;
    }

    @Override
    public BukkitTask runTask(final Plugin plugin, final Runnable task) {
        return schedule(plugin, ignored -> task.run(), 1, 0, false);
    }

    @Override
    public BukkitTask runTaskLater(final Plugin plugin, final Runnable task, final long delayTicks) {
        return schedule(plugin, ignored -> task.run(), delayTicks, 0, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(final Plugin plugin, final Runnable task) {
        return runTaskLaterAsynchronously(plugin, task, 0);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(final Plugin plugin, final Runnable task, final long delayTicks) {
        return schedule(plugin, ignored -> task.run(), delayTicks, 0, true);
    }

    @Override
    public BukkitTask runTaskTimer(final Plugin plugin, final Runnable task, final long delayTicks,
                                  final long periodTicks) {
        return schedule(plugin, ignored -> task.run(), delayTicks, Math.max(1, periodTicks), false);
    }

    /**
     * Queues {@code body} to run after {@code delay} ticks (at least one), then every {@code period}
     * ticks when that is positive; the region-aware schedulers hand their tasks in here too.
     */
    synchronized Task schedule(final Plugin plugin, final Consumer<? super ScheduledTask> body, final long delay,
                               final long period, final boolean async) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("plug-in " + plugin.getName() + " scheduled a task while disabled");
        }
        final Task task = new Task(nextId++, plugin, body, currentTick + Math.max(1, delay), period, async);
        tasks.add(task);
        return task;
    }

    /** Whether {@code thread} is running {@link #tick()} now. */
    boolean isTicking(final Thread thread) {
        return tickThread == thread;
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
    /** The ticks run so far. */
    synchronized long currentTick() {
        return currentTick;
    }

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
        tickThread = Thread.currentThread();
        try {
            for (final Task task : due) {
                if (task.cancelled) {
                    continue;
                }
                if (task.async) {
                    workers.execute(() -> run(task));
                } else {
                    run(task);
                }
                synchronized (this) {
                    if (task.period > 0) {
                        task.due = currentTick + task.period;
                    } else {
                        task.cancelled = true;
                    }
                }
            }
        } finally {
            tickThread = null;
        }
    }

    private void run(final Task task) {
        try {
            task.body.accept(task);
        } catch (final RuntimeException failure) {
            logger.log(Level.WARNING, "Task #" + task.id + " of " + task.plugin.getName() + " failed", failure);
        }
    }
}
