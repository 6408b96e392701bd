// Stand-in for Bukkit's JavaPlugin: the server sets it up from plugin.yml through init().
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
  private Server server;
  private PluginDescriptionFile description;
  private File dataFolder;
  private Logger logger;
  private boolean enabled;

  public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
    this.server = server;
    this.description = description;
    this.dataFolder = dataFolder;
    this.logger = server.logger(description.getName());
  }

  public void onEnable() {}

  public void onDisable() {}

  public final boolean isEnabled() {
    return enabled;
  }

  public final void setEnabled(boolean enabled) {
    if (this.enabled == enabled) return;
    this.enabled = enabled;
    if (enabled) onEnable();
    else onDisable();
  }

  public Logger getLogger() {
    return logger;
  }

  public Server getServer() {
    return server;
  }

  public PluginDescriptionFile getDescription() {
    return description;
  }

  public String getName() {
    return description.getName();
  }

  public File getDataFolder() {
    return dataFolder;
  }

  /** This plug-in's own command of that name, as plugin.yml declares it. */
  public PluginCommand getCommand(String name) {
    return server.getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + name);
  }

  /** Copies a resource of the plug-in's jar into its data folder. */
  public void saveResource(String path, boolean replace) {
    File target = new File(dataFolder, path);
    // An existing file is kept silently, without the warning Bukkit logs.
    if (target.exists() && !replace) return;
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(path)) {
      if (in == null) throw new IllegalArgumentException("No resource " + path + " in the jar");
      target.getParentFile().mkdirs();
      Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException failure) {
      // Bukkit logs a failed copy instead of throwing it.
      throw new UncheckedIOException(failure);
    }
  }
}
