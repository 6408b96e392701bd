package net.beltaza.afk;

import java.util.Map;

import net.beltaza.afk.lib.SKModule;
import net.beltaza.afk.lib.config.ConfigFile;
import net.beltaza.afk.lib.platform.Startup;
import net.beltaza.afk.lib.text.Text;

import org.bukkit.command.CommandSender;

/** Base plugin class: loads settings.yml, runs {@link #start()} and sends configured messages. */
public abstract class AfkBase extends SKModule {

  /** This module's configuration file, loaded before {@link #start()}. */
  private ConfigFile config;

  /** Everything this module does on enable. */
  protected abstract void start() throws Exception;

  /** Undo {@link #start()} where something needs undoing by hand. */
  protected void stop() {}

  @Override
  public final void onEnable() {
    // Loaded before start() so Settings can read it there.
    config = new ConfigFile(this, "settings.yml").load(true);
    try {
      start();
      Startup.report(this);
    } catch (Exception exception) {
      getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
      exception.printStackTrace();
      // On any failure in start() the startup report is skipped and disableSelf() runs. stop()
      // then still runs via onDisable, so it must cope with half-initialised fields.
      disableSelf();
    }
  }

  @Override
  public final void onDisable() {
    stop();
  }

  protected ConfigFile config() {
    return config;
  }

  /** Re-reads this module's configuration file from disk. */
  protected void reloadConfigFile() {
    // Replaces the whole file object. Values already derived from the old one stay stale until
    // rebuilt.
    config = new ConfigFile(this, "settings.yml").load(true);
  }

  /** Sends a configured message, or nothing when the key is blank. */
  public void message(CommandSender sender, String key, Map<String, String> placeholders) {
    String text = config.yaml().getString("messages." + key, "");
    // A missing or empty key silences the message instead of sending a bare prefix.
    if (text == null || text.isEmpty()) return;
    sender.sendMessage(
        Text.chat(Text.apply(config.yaml().getString("prefix", "") + text, placeholders)));
  }

  public void message(CommandSender sender, String key) {
    message(sender, key, Map.of());
  }
}
