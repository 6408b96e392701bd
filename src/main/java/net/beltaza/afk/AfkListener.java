package net.beltaza.afk;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Chat prefix for AFK players and cleanup on quit.
 *
 * <p>The chat prefix goes into the chat format through {@link
 * AsyncPlayerChatEvent#setFormat(String)}.
 */
final class AfkListener implements Listener {

  private final AfkPlugin plugin;

  AfkListener(AfkPlugin plugin) {
    this.plugin = plugin;
  }

  /** Puts the configured chat prefix in front of the format while the player stays AFK. */
  @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
  public void onChat(AsyncPlayerChatEvent event) {
    String prefix = plugin.settings().chatPrefix;
    if (prefix.isEmpty()) return;

    AfkPlugin.State state = plugin.state(event.getPlayer().getUniqueId());
    // When this message itself counts as activity, the Activity chat handler wakes the player, so
    // the prefix would be wrong.
    if (state == null || plugin.endsOnActivity(state)) return; // this message ends the AFK state

    // chatPrefix already has its '%' doubled in Settings, so it cannot break the format string.
    event.setFormat(prefix + event.getFormat());
  }

  /** Drops the state of a player who quits, without reporting it. */
  @EventHandler(priority = EventPriority.MONITOR)
  public void onQuit(PlayerQuitEvent event) {
    // No tab-name restore and no announcement; the player is leaving anyway.
    plugin.forget(event.getPlayer().getUniqueId());
  }

}
