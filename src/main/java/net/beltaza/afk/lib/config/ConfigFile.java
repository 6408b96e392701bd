package net.beltaza.afk.lib.config;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** A YAML file in the plugin's data folder. */
public final class ConfigFile {

  private final JavaPlugin plugin;
  private final String name;
  private YamlConfiguration yaml;

  public ConfigFile(JavaPlugin plugin, String name) {
    this.plugin = plugin;
    this.name = name;
  }

  /** Reads the file; with {@code defaults}, the jar's copy is written first when it is missing. */
  public ConfigFile load(boolean defaults) {
    File file = new File(plugin.getDataFolder(), name);
    if (defaults && !file.exists()) plugin.saveResource(name, false);
    // A file that does not parse reads as empty, so every caller's defaults apply.
    yaml = YamlConfiguration.loadConfiguration(file);
    return this;
  }

  public YamlConfiguration yaml() {
    return yaml;
  }
}
