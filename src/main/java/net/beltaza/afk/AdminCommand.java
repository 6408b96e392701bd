/*
 * Handles /skafk: after the plugin's admin permission check, "reload" re-reads the settings and
 * "list" prints every AFK player, longest away first, while anything else gets the usage message.
 * Tab completion offers the two subcommands only to senders who pass the same permission check.
 */
package net.beltaza.afk;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** {@code /skafk} - reload and inspection. */
final class AdminCommand implements CommandExecutor, TabCompleter {

  private final AfkPlugin plugin;

  AdminCommand(AfkPlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    // require already sends the no-permission message, and returning true stops Bukkit from also
    // printing the plugin.yml usage text.
    if (!plugin.require(sender, plugin.settings().permAdmin)) return true;

    // No argument becomes the empty string, which falls through to the usage message; subcommands
    // match regardless of case.
    switch (args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT)) {
      case "reload" -> {
        plugin.reload();
        plugin.message(sender, "reloaded");
      }
      case "list" -> list(sender);
      default -> plugin.message(sender, "usage");
    }
    return true;
  }

  private void list(CommandSender sender) {
    // all() hands back a copy, so the sort and the loop are not affected by players entering or
    // leaving while the list is printed.
    Map<UUID, AfkPlugin.State> all = plugin.all();
    if (all.isEmpty()) {
      plugin.message(sender, "list-empty");
      return;
    }
    plugin.message(sender, "list-header", Map.of("count", String.valueOf(all.size())));

    // These labels say how each player went AFK, falling back to "/afk" and "idle" when the keys
    // are missing.
    String manual = plugin.config().yaml().getString("messages.list-manual", "/afk");
    String auto = plugin.config().yaml().getString("messages.list-auto", "idle");

    List<AfkPlugin.State> entries = new ArrayList<>(all.values());
    // Ascending start time puts whoever has been away longest first, so a state with since 1000 is
    // listed before one with since 5000.
    entries.sort((a, b) -> Long.compare(a.since(), b.since()));
    for (AfkPlugin.State state : entries) {
      plugin.message(
          sender,
          "list-entry",
          Map.of(
              "player", state.name(),
              "since", AfkPlugin.since(state),
              "how", state.manual() ? manual : auto));
    }
  }

  @Override
  public List<String> onTabComplete(
      CommandSender sender, Command command, String label, String[] args) {
    // Suggests nothing past the first argument, and nothing to senders without the admin
    // permission.
    if (args.length != 1 || !plugin.has(sender, plugin.settings().permAdmin)) return List.of();
    List<String> out = new ArrayList<>(2);
    String typed = args[0].toLowerCase(Locale.ROOT);
    // Matches by prefix on the lowercased input: "L" gives list, and an empty argument gives both.
    for (String sub : new String[] {"list", "reload"}) if (sub.startsWith(typed)) out.add(sub);
    return out;
  }
}
