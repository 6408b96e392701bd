package net.beltaza.afk.lib.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/** Schedules work on Folia's region schedulers, or on the Bukkit scheduler elsewhere. */
public final class Scheduler {

  /** A repeating task. */
  public interface Task {
    void cancel();
  }

  private static final boolean FOLIA = present("io.papermc.paper.threadedregions.RegionizedServer");

  private Scheduler() {}

  private static boolean present(String className) {
    try {
      Class.forName(className);
      return true;
    } catch (ClassNotFoundException absent) {
      return false;
    }
  }

  public static boolean folia() {
    return FOLIA;
  }

  public static Task timer(Plugin plugin, Runnable action, long delayTicks, long periodTicks) {
    if (FOLIA) {
      ScheduledTask task =
          plugin
              .getServer()
              .getGlobalRegionScheduler()
              .runAtFixedRate(plugin, scheduled -> action.run(), delayTicks, periodTicks);
      return task::cancel;
    }
    BukkitTask task =
        plugin.getServer().getScheduler().runTaskTimer(plugin, action, delayTicks, periodTicks);
    return task::cancel;
  }

  /** Runs the action where the player may be touched: its entity scheduler, or the main thread. */
  public static void atEntity(Plugin plugin, Player player, Runnable action) {
    if (FOLIA) player.getScheduler().run(plugin, task -> action.run(), null);
    else plugin.getServer().getScheduler().runTask(plugin, action);
  }

  /** Runs the action on the global region scheduler, or the main thread. */
  public static void global(Plugin plugin, Runnable action) {
    if (FOLIA) plugin.getServer().getGlobalRegionScheduler().run(plugin, task -> action.run());
    else plugin.getServer().getScheduler().runTask(plugin, action);
  }
}
