// Stand-in for Bukkit's PluginManager.
package org.bukkit.plugin;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
  public final Map<String, Plugin> plugins = new LinkedHashMap<>();

  public void registerEvents(Listener listener, Plugin plugin) {
    // The plugin argument is ignored, whereas Bukkit ties the handlers to it.
    HandlerList.register(listener);
  }

  public Plugin getPlugin(String name) {
    return plugins.get(name);
  }

  public void disablePlugin(Plugin plugin) {
    ((JavaPlugin) plugin).setEnabled(false);
  }
}
