// Stand-in for PlaceholderAPI: replaces %identifier_params% through the registered expansions.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {
  /**
   * Expansions sit in this public map, emptied by each new Server, where PlaceholderAPI keeps them
   * in its expansion manager.
   */
  public static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();
  private static final Pattern PLACEHOLDER = Pattern.compile("%([^_%]+)_([^%]+)%");

  public static String setPlaceholders(OfflinePlayer player, String text) {
    Matcher matcher = PLACEHOLDER.matcher(text);
    StringBuilder out = new StringBuilder();
    while (matcher.find()) {
      PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
      String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
      matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
    }
    return matcher.appendTail(out).toString();
  }
}
