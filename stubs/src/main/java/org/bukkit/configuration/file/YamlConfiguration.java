// Stand-in for Bukkit's YamlConfiguration, parsed with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends ConfigurationSection {
  private YamlConfiguration(Map<?, ?> values) {
    super(values);
  }

  /** A file that cannot be read or parsed is logged and reads as empty. */
  public static YamlConfiguration loadConfiguration(File file) {
    try (Reader reader = Files.newBufferedReader(file.toPath())) {
      return new YamlConfiguration(new Yaml().load(reader) instanceof Map<?, ?> map ? map : Map.of());
    } catch (Exception failure) {
      System.err.println("[SEVERE] Cannot load " + file + ": " + failure);
      return new YamlConfiguration(Map.of());
    }
  }
}
