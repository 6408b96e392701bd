package net.beltaza.afk.lib.sound;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** Sounds named in a configuration section, by key. */
public final class Sounds {

  /** May be null when the file has no such section. */
  private final ConfigurationSection section;

  public Sounds(ConfigurationSection section) {
    this.section = section;
  }

  /** Plays the sound under this key to the player; a missing or empty name plays nothing. */
  public void play(Player player, String key) {
    String name = section == null ? null : section.getString(key);
    if (name == null || name.isEmpty()) return;
    player.playSound(player.getLocation(), name, 1f, 1f);
  }
}
