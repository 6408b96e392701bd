package net.beltaza.afk.lib.text;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;

/** Text helpers for configured messages. */
public final class Text {

  private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

  private Text() {}

  /** Translates '&' colour codes. */
  public static String chat(String text) {
    return ChatColor.translateAlternateColorCodes('&', text);
  }

  /** Replaces each {key} that has a value, in one pass; everything else stays as written. */
  public static String apply(String text, Map<String, String> placeholders) {
    Matcher matcher = PLACEHOLDER.matcher(text);
    StringBuilder out = new StringBuilder();
    while (matcher.find()) {
      String value = placeholders.getOrDefault(matcher.group(1), matcher.group());
      matcher.appendReplacement(out, Matcher.quoteReplacement(value));
    }
    return matcher.appendTail(out).toString();
  }
}
