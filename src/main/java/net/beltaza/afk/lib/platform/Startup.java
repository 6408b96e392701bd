/*
 * Logs one INFO line naming the plugin, its plugin.yml version and the server's name and version,
 * such as "skafk 1.0 enabled on" followed by the server name and version.
 */
package net.beltaza.afk.lib.platform;

import org.bukkit.plugin.java.JavaPlugin;

/** The report a plugin logs once it started. */
public final class Startup {

  private Startup() {}

  public static void report(JavaPlugin plugin) {
    plugin
        .getLogger()
        .info(
            plugin.getName()
                + " "
                + plugin.getDescription().getVersion()
                + " enabled on "
                + plugin.getServer().getName()
                + " "
                + plugin.getServer().getVersion()
                + ".");
  }
}
