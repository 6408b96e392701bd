package net.beltaza.afk.lib.platform;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Runs an action for every online player, where that player may be touched. */
public final class Players {

  private Players() {}

  public static void each(Plugin plugin, Consumer<Player> action) {
    // A copy, so players joining or quitting meanwhile cannot break the loop.
    for (Player player : new ArrayList<>(plugin.getServer().getOnlinePlayers())) {
      // On Folia a player may only be touched on their own region's thread, so the action runs later
      // and the player may be gone by then.
      if (Scheduler.folia()) player.getScheduler().run(plugin, task -> action.accept(player), null);
      else action.accept(player);
    }
  }
}
