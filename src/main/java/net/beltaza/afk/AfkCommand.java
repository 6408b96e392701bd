/*
 * Toggles the sender's manual AFK state with /afk: a player with no state enters it as manual, a
 * player with one leaves it, and console senders only get a message.
 */
package net.beltaza.afk;

import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** {@code /afk} - toggles the manual state. */
final class AfkCommand implements CommandExecutor {

  private final AfkPlugin plugin;

  AfkCommand(AfkPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (!(sender instanceof Player player)) {
      plugin.message(sender, "only-players");
      return true;
    }
    if (!plugin.require(sender, plugin.settings().permUse)) return true;

    UUID id = player.getUniqueId();
    AfkPlugin.State state = plugin.state(id);
    // leave runs only when remove took out exactly this state, so a wake already handled elsewhere
    // is not announced twice.
    if (state == null) {
      plugin.enter(player, true);
    } else if (plugin.remove(id, state)) {
      plugin.leave(player, state);
    }
    return true;
  }
}
