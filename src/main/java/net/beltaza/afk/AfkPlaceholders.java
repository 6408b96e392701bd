/*
 * Answers %skafk_count%, %skafk_afk%, %skafk_status% and %skafk_since% from the plugin's live AFK
 * map and current settings. The static register method builds and registers the expansion in one
 * call, and its result tells the plugin whether PlaceholderAPI accepted it.
 */
package net.beltaza.afk;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.beltaza.afk.lib.text.Text;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI expansion for {@code %skafk_...%}.
 *
 * <p>Only registered after {@link AfkPlugin} has checked that PlaceholderAPI is installed.
 */
final class AfkPlaceholders extends PlaceholderExpansion {

  private final AfkPlugin plugin;

  private AfkPlaceholders(AfkPlugin plugin) {
    this.plugin = plugin;
  }

  static boolean register(AfkPlugin plugin) {
    return new AfkPlaceholders(plugin).register();
  }

  @Override
  public String getIdentifier() {
    return "skafk";
  }

  @Override
  public String getAuthor() {
    return "Example Author";
  }

  @Override
  public String getVersion() {
    return plugin.getDescription().getVersion();
  }

  @Override
  public boolean persist() {
    // Returning true keeps the expansion registered when PlaceholderAPI reloads.
    return true;
  }

  @Override
  public String onRequest(OfflinePlayer player, String params) {
    String key = params.toLowerCase(Locale.ROOT);

    // count needs no player, so it is answered before the null-player check.
    if (key.equals("count")) return String.valueOf(plugin.count());

    if (player == null) return "";
    AfkPlugin.State state = plugin.state(player.getUniqueId());
    Settings settings = plugin.settings();
    return switch (key) {
      case "afk" -> String.valueOf(state != null);
      case "status" -> Text.chat(state != null ? settings.placeholderAfk : settings.placeholderActive);
      // A player away for 75 seconds reads "1:15"; a player who is not AFK gets an empty string.
      case "since" -> state == null ? "" : AfkPlugin.since(state);
      // Returning null tells PlaceholderAPI the placeholder is unknown, so the text is left as
      // typed.
      default -> null;
    };
  }
}
