// Stand-in for Bukkit's scheduler and Folia's global region scheduler: both run on one tick loop.
package org.bukkit.scheduler;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler implements GlobalRegionScheduler {
  private final List<Task> tasks = new CopyOnWriteArrayList<>();
  private volatile long now;
  /** A Folia server refuses the Bukkit scheduler. */
  public boolean folia;

  public final class Task implements BukkitTask, ScheduledTask {
    private long due;
    private final long period;
    private final Consumer<Task> body;

    private Task(long due, long period, Consumer<Task> body) {
      this.due = due;
      this.period = period;
      this.body = body;
    }

    public void cancel() {
      tasks.remove(this);
    }
  }

  /** Runs {@code body} after {@code delay} ticks (at least one), then every {@code period} if above 0. */
  public Task at(long delay, long period, Consumer<Task> body) {
    Task task = new Task(now + Math.max(1, delay), period, body);
    tasks.add(task);
    return task;
  }

  public BukkitTask runTask(Plugin plugin, Runnable body) {
    return runTaskTimer(plugin, body, 1, 0);
  }

  public BukkitTask runTaskTimer(Plugin plugin, Runnable body, long delay, long period) {
    if (folia) throw new UnsupportedOperationException("Not on Folia");
    return at(delay, period, task -> body.run());
  }

  public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> body) {
    return at(1, 0, body::accept);
  }

  public ScheduledTask runAtFixedRate(
      Plugin plugin, Consumer<ScheduledTask> body, long delay, long period) {
    return at(delay, period, body::accept);
  }

  /** One server tick: runs every task that is due. */
  public void tick() {
    now++;
    for (Task task : tasks) {
      if (task.due > now || !tasks.contains(task)) continue;
      if (task.period > 0) task.due += task.period;
      else tasks.remove(task);
      task.body.accept(task);
    }
  }
}
