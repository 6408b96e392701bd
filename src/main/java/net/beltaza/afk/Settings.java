/*
 * Reads settings.yml into final fields; AfkPlugin builds a fresh instance on start and on reload,
 * so a reload swaps in the whole set at once. Minute counts are clamped to at least 1, permission
 * strings are trimmed with null turned into empty, and a few texts are passed through Text.chat
 * here rather than on every use.
 */
package net.beltaza.afk;

import java.util.logging.Logger;

import net.beltaza.afk.lib.sound.Sounds;
import net.beltaza.afk.lib.text.Text;

import org.bukkit.configuration.file.YamlConfiguration;

/** Values read from settings.yml, with their defaults. */
final class Settings {

  final boolean autoEnabled;
  final int autoAfterMinutes;
  final boolean countLooking;
  final boolean countWalking;
  final boolean ignorePassiveMovement;
  final String autoExemptPermission;
  final boolean manualEndsOnActivity;

  final String tabPrefix;
  final String chatPrefix;
  final String placeholderAfk;
  final String placeholderActive;

  final boolean kickEnabled;
  final int kickAfterMinutes;
  final long kickAfterMillis;
  final String kickExemptPermission;
  final String kickMessage;

  final String permUse;
  final String permAdmin;

  final Sounds sounds;

  Settings(YamlConfiguration yaml, Logger logger) {
    autoEnabled = yaml.getBoolean("auto.enabled", true);
    // A zero or negative setting is raised to 1, so -3 becomes 1.
    autoAfterMinutes = Math.max(1, yaml.getInt("auto.after-minutes", 5));
    countLooking = yaml.getBoolean("auto.count-looking", true);
    countWalking = yaml.getBoolean("auto.count-walking", true);
    ignorePassiveMovement = yaml.getBoolean("auto.ignore-passive-movement", true);
    autoExemptPermission = trimmed(yaml.getString("auto.exempt-permission", "skafk.exempt"));
    manualEndsOnActivity = yaml.getBoolean("manual.ends-on-activity", true);

    tabPrefix = Text.chat(text(yaml, "display.tab-prefix", "&7[AFK] "));
    // Doubling % keeps the prefix from being read as a format specifier once AfkListener prepends
    // it to the chat format; "100%" becomes "100%%".
    chatPrefix = Text.chat(text(yaml, "display.chat-prefix", "")).replace("%", "%%");
    // The placeholder texts are kept raw here, and AfkPlaceholders passes them through Text.chat
    // on each request.
    placeholderAfk = text(yaml, "display.placeholder-afk", "&7AFK");
    placeholderActive = text(yaml, "display.placeholder-active", "&aActive");

    kickEnabled = yaml.getBoolean("kick.enabled", false);
    kickAfterMinutes = Math.max(1, yaml.getInt("kick.after-minutes", 30));
    // The long literal makes the multiplication happen in long, so large minute values cannot
    // overflow int; 30 minutes gives 1,800,000.
    kickAfterMillis = kickAfterMinutes * 60_000L;
    kickExemptPermission = trimmed(yaml.getString("kick.exempt-permission", "skafk.nokick"));
    kickMessage = text(yaml, "kick.message", "&cYou were kicked for being away too long.");

    permUse = trimmed(yaml.getString("permissions.use", "skafk.use"));
    permAdmin = trimmed(yaml.getString("permissions.admin", "skafk.admin"));

    sounds = new Sounds(yaml.getConfigurationSection("sounds"));

    // Warn when no movement counts as activity at all.
    if (!countLooking && !countWalking) {
      logger.warning(
          "auto.count-looking and auto.count-walking are both false - only clicking, menus, chat and commands count as activity now.");
    }
  }

  /**
   * Null becomes empty, and an empty permission means no check is made.
   */
  private static String trimmed(String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * An empty string set in the file is kept instead of being replaced by the fallback, so an empty
   * tab or chat prefix turns that prefix off.
   */
  private static String text(YamlConfiguration yaml, String path, String fallback) {
    String value = yaml.getString(path);
    return value == null ? fallback : value;
  }
}
