// Stand-in for Bukkit's PluginCommand: a command declared in a plug-in's plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
  private final Plugin plugin;
  CommandExecutor executor;
  TabCompleter completer;

  public PluginCommand(Plugin plugin) {
    this.plugin = plugin;
  }

  public void setExecutor(CommandExecutor executor) {
    this.executor = executor;
  }

  public void setTabCompleter(TabCompleter completer) {
    this.completer = completer;
  }

  public Plugin getPlugin() {
    return plugin;
  }

  /** Runs the command as the server does once it found it by label. */
  public void execute(CommandSender sender, String label, String[] args) {
    if (executor != null) executor.onCommand(sender, this, label, args);
  }

  public java.util.List<String> complete(CommandSender sender, String label, String[] args) {
    return completer == null ? java.util.List.of() : completer.onTabComplete(sender, this, label, args);
  }
}
