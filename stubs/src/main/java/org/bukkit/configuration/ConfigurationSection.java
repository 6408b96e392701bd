// Stand-in for Bukkit's ConfigurationSection: reads dotted paths out of parsed YAML.
package org.bukkit.configuration;

import java.util.Map;

/**
 * Declared as a class here, whereas Bukkit's ConfigurationSection is an interface.
 */
public class ConfigurationSection {
  private final Map<?, ?> values;

  public ConfigurationSection(Map<?, ?> values) {
    this.values = values;
  }

  private Object get(String path) {
    Object value = values;
    for (String key : path.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(key) : null;
    return value;
  }

  public String getString(String path) {
    return getString(path, null);
  }

  public String getString(String path, String fallback) {
    Object value = get(path);
    return value == null || value instanceof Map ? fallback : String.valueOf(value);
  }

  public boolean getBoolean(String path, boolean fallback) {
    return get(path) instanceof Boolean value ? value : fallback;
  }

  public int getInt(String path, int fallback) {
    return get(path) instanceof Number value ? value.intValue() : fallback;
  }

  public ConfigurationSection getConfigurationSection(String path) {
    return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
  }
}
