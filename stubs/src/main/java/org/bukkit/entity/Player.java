// Stand-in for a Paper player: what it is sent, its tab-name changes, sounds and kick are printed and
// kept in {@link #got}.
package org.bukkit.entity;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

/**
 * Declared as a class here, whereas Bukkit's Player is an interface.
 */
public class Player implements HumanEntity, OfflinePlayer, CommandSender {
  private final Server server;
  private final String name;
  private String listName;
  public volatile boolean online = true, riding, gliding;
  public volatile Location location;
  public final Set<String> perms = ConcurrentHashMap.newKeySet();
  public final List<String> got = new CopyOnWriteArrayList<>();

  public Player(Server server, String name, Location location) {
    this.server = server;
    this.name = listName = name;
    this.location = location;
  }

  public UUID getUniqueId() {
    return UUID.nameUUIDFromBytes(name.getBytes());
  }

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return name;
  }

  public String getPlayerListName() {
    return listName;
  }

  public void setPlayerListName(String listName) {
    this.listName = listName;
    // Bukkit sends the player no chat message when the tab name changes.
    sendMessage("tab name: " + listName);
  }

  public boolean isOnline() {
    return online;
  }

  public boolean hasPermission(String node) {
    return perms.contains(node) || server.defaults.contains(node);
  }

  public void kickPlayer(String message) {
    sendMessage("kicked: " + message);
    server.quit(this);
  }

  public void sendMessage(String message) {
    got.add(message);
    server.print("[" + name + "] " + message);
  }

  public boolean isInsideVehicle() {
    return riding;
  }

  public boolean isGliding() {
    return gliding;
  }

  public Location getLocation() {
    return location;
  }

  public void playSound(Location at, String sound, float volume, float pitch) {
    // Only records a message; Bukkit plays the sound to the player.
    sendMessage("sound: " + sound);
  }

  /** Folia's entity scheduler: runs next tick, or runs {@code retired} once the player is gone. */
  public EntityScheduler getScheduler() {
    return (plugin, task, retired) ->
        server.getScheduler()
            .at(1, 0, t -> {
              if (online) task.accept(t);
              else if (retired != null) retired.run();
            });
  }
}
