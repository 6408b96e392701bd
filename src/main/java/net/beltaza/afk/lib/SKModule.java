package net.beltaza.afk.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/** Base of this library's plugins. */
public abstract class SKModule extends JavaPlugin {

  /** Disables this plugin through the server, so that onDisable runs. */
  protected void disableSelf() {
    getServer().getPluginManager().disablePlugin(this);
  }

  /** Whether the command was registered by this plugin. */
  protected boolean owns(PluginCommand command) {
    return command.getPlugin() == this;
  }
}
