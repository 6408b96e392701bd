package net.beltaza.afk;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the built plug-in in the stand-in server, driven by console lines. */
abstract class ServerHarness {

  @TempDir File dir;
  Server server;
  JavaPlugin plugin;

  @BeforeEach
  void newServer() {
    server = new Server(dir);
  }

  void enable() throws Exception {
    plugin = server.load(new File("target/classes"));
  }

  /** Console lines, one server tick after each. */
  void run(String... lines) throws Exception {
    for (String line : lines) {
      server.console(line);
      server.tick(1);
    }
  }

  /** Replaces text in plugins/skafk/settings.yml, pairs of old and new, then runs /skafk reload. */
  void edit(String... pairs) throws Exception {
    Path file = dir.toPath().resolve("plugins/skafk/settings.yml");
    String text = Files.readString(file);
    for (int i = 0; i < pairs.length; i += 2) {
      assertTrue(text.contains(pairs[i]), pairs[i]);
      text = text.replace(pairs[i], pairs[i + 1]);
    }
    Files.writeString(file, text);
    run("/skafk reload");
  }

  /** What the player was sent, without colour codes. */
  String got(String name) {
    return String.join("\n", server.player(name).got).replaceAll("\u00a7.", "");
  }

  String log() {
    return String.join("\n", server.out).replaceAll("\u00a7.", "");
  }

  @SuppressWarnings("unchecked")
  Map<UUID, Long> lastActive() throws Exception {
    return (Map<UUID, Long>) field(field(plugin, "activity"), "lastActive");
  }

  /** Moves the player's last activity this many minutes back. */
  void idle(String name, long minutes) throws Exception {
    lastActive().put(id(name), System.currentTimeMillis() - minutes * 60_000L);
  }

  /** Whether the player's last activity is recent. */
  boolean active(String name) throws Exception {
    return System.currentTimeMillis() - lastActive().get(id(name)) < 60_000L;
  }

  /** Moves the start of the player's AFK stint this many minutes back. */
  @SuppressWarnings("unchecked")
  void awayFor(String name, long minutes) throws Exception {
    Map<UUID, AfkPlugin.State> afk = (Map<UUID, AfkPlugin.State>) field(plugin, "afk");
    afk.computeIfPresent(
        id(name),
        (id, s) -> new AfkPlugin.State(s.since() - minutes * 60_000L, s.manual(), s.tabNameBefore(), s.name()));
  }

  AfkPlugin.State state(String name) {
    return ((AfkPlugin) plugin).state(id(name));
  }

  UUID id(String name) {
    return server.player(name).getUniqueId();
  }

  static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }
}
