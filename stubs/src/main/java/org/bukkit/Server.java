// Stand-in for a Paper/Folia server with PlaceholderAPI installed: loads plug-ins from their plugin.yml,
// fires events at their listeners, runs scheduled tasks on ticks and takes console lines (see README).
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.*;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
  private final File root;
  private final World world = new World();
  private final BukkitScheduler scheduler = new BukkitScheduler();
  private final PluginManager plugins = new PluginManager();
  private final Map<String, Player> players = new LinkedHashMap<>();
  private final Map<String, PluginCommand> commands = new HashMap<>();
  /** Permissions that plugin.yml gives everybody ({@code default: true}). */
  public final Set<String> defaults = ConcurrentHashMap.newKeySet();
  /** Every line printed: log, what players are sent, chat. */
  public final List<String> out = new CopyOnWriteArrayList<>();
  public final CommandSender console = new CommandSender() {
    public void sendMessage(String message) {
      print("[console] " + message);
    }

    public boolean hasPermission(String name) {
      return true;
    }
  };

  public Server(File root) {
    this.root = root;
    HandlerList.clear();
    PlaceholderAPI.EXPANSIONS.clear();
    JavaPlugin placeholderApi = new JavaPlugin() {};
    placeholderApi.init(this, new PluginDescriptionFile("PlaceholderAPI", "stand-in"), root);
    plugins.plugins.put("PlaceholderAPI", placeholderApi);
  }

  /**
   * Gives a fixed name, and getVersion a fixed version, where a real server reports its own
   * implementation and build.
   */
  public String getName() {
    return "Paper stand-in";
  }

  public String getVersion() {
    return "1.0";
  }

  public PluginManager getPluginManager() {
    return plugins;
  }

  public BukkitScheduler getScheduler() {
    return scheduler;
  }

  public GlobalRegionScheduler getGlobalRegionScheduler() {
    return scheduler;
  }

  public Collection<Player> getOnlinePlayers() {
    // Returns a snapshot copy, where Bukkit's getOnlinePlayers returns a view of the online
    // players.
    return List.copyOf(players.values());
  }

  public Player getPlayer(UUID id) {
    return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
  }

  public PluginCommand getPluginCommand(String label) {
    return commands.get(label.toLowerCase(Locale.ROOT));
  }

  public void print(String line) {
    out.add(line);
    System.out.println(line);
  }

  public Logger logger(String name) {
    Logger logger = new Logger(name, null) {
      @Override
      public void log(LogRecord record) {
        print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
      }
    };
    logger.setUseParentHandlers(false);
    return logger;
  }

  /** Loads and enables the plug-in in a jar or classes folder. */
  public JavaPlugin load(File source) throws Exception {
    return load(new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader()));
  }

  /** Loads and enables the plug-in whose plugin.yml this loader holds. */
  @SuppressWarnings("unchecked")
  public JavaPlugin load(URLClassLoader loader) throws Exception {
    Map<String, Object> yml;
    try (InputStream in = loader.findResource("plugin.yml").openStream()) {
      yml = new Yaml().load(in);
    }
    scheduler.folia |= loader.getResource("io/papermc/paper/threadedregions/RegionizedServer.class") != null;
    String name = (String) yml.get("name");
    JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
    plugin.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version"))), new File(root, "plugins/" + name));
    var declared = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
    declared.forEach((label, details) -> {
      PluginCommand command = new PluginCommand(plugin);
      commands.put(name.toLowerCase(Locale.ROOT) + ":" + label, command);
      commands.putIfAbsent(label, command);
      if (details != null && details.get("aliases") instanceof List<?> aliases) {
        for (Object alias : aliases) commands.putIfAbsent(String.valueOf(alias), command);
      }
    });
    var permissions = (Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of());
    permissions.forEach((node, details) -> {
      // Only a boolean true default is kept; Bukkit's op and not op values, and its op default
      // when none is given, are not modelled here.
      if (details != null && Boolean.TRUE.equals(details.get("default"))) defaults.add(node);
    });
    plugins.plugins.put(name, plugin);
    print("[INFO] Enabling " + name + " v" + plugin.getDescription().getVersion());
    plugin.setEnabled(true);
    return plugin;
  }

  /** Disables the plug-ins, the last loaded first. */
  public void stop() {
    var loaded = new ArrayList<>(plugins.plugins.values());
    for (int i = loaded.size() - 1; i >= 0; i--) plugins.disablePlugin(loaded.get(i));
  }

  public void tick(int ticks) {
    for (int i = 0; i < ticks; i++) scheduler.tick();
  }

  public <E extends Event> E fire(E event) {
    HandlerList.call(event);
    return event;
  }

  public Player player(String name) {
    Player player = players.get(name);
    if (player == null) throw new IllegalArgumentException("No player " + name + " online");
    return player;
  }

  public void quit(Player player) {
    if (players.get(player.getName()) != player) return;
    fire(new PlayerQuitEvent(player));
    players.remove(player.getName());
    player.online = false;
  }

  /** A command line, with its slash, as the sender would type it. */
  public void command(CommandSender sender, String line) {
    // The event's cancel flag and message are never read back, whereas a real server skips a
    // cancelled command and runs the edited message.
    if (sender instanceof Player player) fire(new PlayerCommandPreprocessEvent(player));
    String[] words = line.trim().substring(1).split(" +");
    PluginCommand command = getPluginCommand(words[0]);
    if (command == null) sender.sendMessage("Unknown command. Type \"/help\" for help.");
    else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
  }

  /** One console line; see the README for the verbs. */
  public void console(String line) throws Exception {
    String[] w = line.trim().split(" +");
    if (w[0].startsWith("/")) {
      command(console, line);
      return;
    }
    if (w.length > 1 && w[1].startsWith("/")) {
      command(player(w[0]), line.trim().substring(w[0].length()));
      return;
    }
    switch (w[0]) {
      case "join" -> {
        Player player = new Player(this, w[1], new Location(world, 0.5, 64, 0.5, 0, 0));
        players.put(w[1], player);
        fire(new PlayerJoinEvent(player));
      }
      case "quit" -> quit(player(w[1]));
      case "perm" -> player(w[1]).perms.add(w[2]);
      case "chat" -> {
        Player player = player(w[1]);
        String message = line.trim().split(" +", 3)[2];
        // Fired off the main thread, as a real server does.
        Thread thread = new Thread(() -> {
          // Cancelling the event or changing its message or recipients has no effect here; a real
          // server drops a cancelled message and sends the event's message to its recipients.
          String format = fire(new AsyncPlayerChatEvent(player)).getFormat();
          print(String.format(format, player.getDisplayName(), message));
        });
        thread.start();
        thread.join();
      }
      case "move" -> {
        Player player = player(w[1]);
        Location from = player.getLocation();
        float yaw = w.length > 6 ? Float.parseFloat(w[5]) : from.getYaw();
        float pitch = w.length > 6 ? Float.parseFloat(w[6]) : from.getPitch();
        Location to = new Location(world, Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), yaw, pitch);
        // The player ends at the target whatever listeners do, where a real server honours a
        // cancelled event or a changed target.
        fire(new PlayerMoveEvent(player, from, to));
        player.location = to;
      }
      case "act" -> {
        String type = (w[2].startsWith("Inventory") ? "org.bukkit.event.inventory." : "org.bukkit.event.player.") + w[2];
        fire((Event) Class.forName(type).getConstructors()[0].newInstance(player(w[1])));
      }
      case "ride" -> player(w[1]).riding = !player(w[1]).riding;
      case "glide" -> player(w[1]).gliding = !player(w[1]).gliding;
      case "water" -> world.liquid.add(w[1] + " " + w[2] + " " + w[3]);
      case "papi" -> print(PlaceholderAPI.setPlaceholders(w[1].equals("-") ? null : player(w[1]), line.trim().split(" +", 3)[2]));
      case "tab" -> {
        CommandSender sender = w[1].equals("-") ? console : player(w[1]);
        String[] words = line.substring(line.indexOf('/') + 1).split(" ", -1);
        PluginCommand command = getPluginCommand(words[0]);
        List<String> offered = command == null ? List.of() : command.complete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        print("[tab] " + offered);
      }
      default -> print("Unknown verb: " + w[0]);
    }
  }

  /** Loads the plug-ins named on the command line, then ticks 20 times a second, one console line a tick. */
  public static void main(String[] args) throws Exception {
    Server server = new Server(new File("."));
    for (String source : args) server.load(new File(source));
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
        for (String line; (line = in.readLine()) != null; ) lines.add(line);
      } catch (Exception ignored) {
        // end of input
      }
      lines.add("stop");
    });
    reader.setDaemon(true);
    reader.start();
    while (true) {
      String line = lines.poll();
      if (line != null && line.trim().equals("stop")) break;
      try {
        if (line != null && !line.isBlank()) server.console(line);
      } catch (Exception failure) {
        server.print("Error: " + failure);
      }
      server.tick(1);
      Thread.sleep(50);
    }
    server.stop();
  }
}
