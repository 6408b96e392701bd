// Stand-in for Folia's EntityScheduler.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

public interface EntityScheduler {
  /**
   * Folia's EntityScheduler also declares execute, runDelayed and runAtFixedRate; this stub has
   * only run.
   */
  ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired);
}
