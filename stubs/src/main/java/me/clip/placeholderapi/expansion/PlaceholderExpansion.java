// Stand-in for PlaceholderAPI's PlaceholderExpansion.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
  public abstract String getIdentifier();

  public abstract String getAuthor();

  public abstract String getVersion();

  public boolean persist() {
    return false;
  }

  public String onRequest(OfflinePlayer player, String params) {
    return null;
  }

  /** False when another expansion already holds this identifier. */
  public boolean register() {
    // No canRegister check happens here, unlike PlaceholderAPI's register.
    return PlaceholderAPI.EXPANSIONS.putIfAbsent(getIdentifier().toLowerCase(Locale.ROOT), this) == null;
  }
}
