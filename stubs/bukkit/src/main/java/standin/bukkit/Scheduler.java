// Stand-in for a Minecraft server: the scheduler, ticked by the server's main thread; async tasks run on a pool.
package standin.bukkit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler {
    /** A repeating task this young (in ticks) still counts as work in progress for settle(). */
    static final int YOUNG_TIMER = 20, HORIZON = 100;
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(), asyncRunning = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async");
        t.setDaemon(true);
        return t;
    });
    volatile long tick;

    Scheduler(StandInServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable run;
        final long period, created = tick;
        final boolean sync;
        long next;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable run, long delay, long period, boolean sync) {
            this.owner = owner;
            this.run = run;
            this.period = period;
            this.sync = sync;
            this.next = tick + Math.max(1, delay);
        }

        @Override
        public void cancel() { cancelled = true; }
    }

    private Task add(Plugin plugin, Runnable run, long delay, long period) {
        check(plugin, run);
        Task t = new Task(plugin, run, delay, period, true);
        synchronized (tasks) {
            tasks.add(t);
        }
        return t;
    }

    private static void check(Plugin plugin, Runnable run) {
        if (plugin == null || run == null) throw new IllegalArgumentException("Plugin and task cannot be null");
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(plugin, task, 0, -1); }
    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(plugin, task, delay, -1); }
    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, Math.max(1, period)); }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        check(plugin, task);
        Task t = new Task(plugin, task, 0, -1, false);
        asyncRunning.incrementAndGet();
        pool.execute(() -> {
            try {
                if (!t.cancelled) task.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception while executing task " + t.id, e);
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
        return t;
    }

    void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            tasks.forEach(t -> t.cancelled |= t.owner == plugin);
        }
    }

    /** One server tick: runs the due tasks in the order they were scheduled. */
    void tick() {
        // Time moves only when the server's tick methods call this. A real server ticks on its own
        // about twenty times a second, so scheduled work here waits until the caller ticks.
        long now = ++tick;
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.next <= now) due.add(t);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.run.run();
            } catch (Throwable e) {
                server.getLogger().log(Level.WARNING, "Task #" + t.id + " for " + t.owner.getName() + " generated an exception", e);
            }
            if (t.period > 0) t.next = now + t.period; else t.cancelled = true;
        }
    }

    /** Whether async work runs, a one-shot task is due soon, or a repeating task was started just now. */
    boolean busy() {
        if (asyncRunning.get() > 0) return true;
        synchronized (tasks) {
            for (Task t : tasks) {
                if (t.cancelled) continue;
                if (t.period <= 0 ? t.next <= tick + HORIZON : tick - t.created < YOUNG_TIMER) return true;
            }
        }
        return false;
    }

    int asyncRunning() { return asyncRunning.get(); }

    void shutdown() {
        synchronized (tasks) {
            tasks.forEach(t -> t.cancelled = true);
            tasks.clear();
        }
        pool.shutdown();
        try {
            pool.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }
}
