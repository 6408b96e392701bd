package net.beltaza.afk;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.afk.lib.platform.Players;
import net.beltaza.afk.lib.platform.Scheduler;
import net.beltaza.afk.lib.text.Text;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/**
 * The AFK plugin: manual {@code /afk}, automatic AFK after inactivity, tab and chat prefixes,
 * announcements and an optional kick.
 */
public final class AfkPlugin extends AfkBase {

  /** An AFK player's state. */
  record State(long since, boolean manual, String tabNameBefore, String name) {}

  /**
   * Concurrent because the async chat listener, the ticker and scheduled wake tasks all read or
   * change it.
   */
  private final Map<UUID, State> afk = new ConcurrentHashMap<>();

  /**
   * Volatile so a reload is seen on the chat thread. Methods copy it into a local to read one
   * consistent Settings.
   */
  private volatile Settings settings;
  private Activity activity;
  private AfkListener listener;
  private Scheduler.Task ticker;

  @Override
  protected void start() {
    settings = new Settings(config().yaml(), getLogger());
    activity = new Activity(this::activity);
    configureActivity();

    listener = new AfkListener(this);
    getServer().getPluginManager().registerEvents(activity, this);
    getServer().getPluginManager().registerEvents(listener, this);

    // Players already online count as active from now on.
    Players.each(this, activity::touch);

    // Checks every player once per second.
    ticker = Scheduler.timer(this, this::tick, 20L, 20L);

    // AfkPlaceholders extends a PlaceholderAPI class, so it is only touched when that plugin is
    // present.
    if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
      if (AfkPlaceholders.register(this)) {
        getLogger().info("PlaceholderAPI hooked: %skafk_...% is available.");
      } else {
        getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
      }
    }

    bind("afk", new AfkCommand(this));
    bind("skafk", new AdminCommand(this));
    warnAboutStolenCommand();

    Settings s = settings;
    getLogger()
        .info(
            "Auto-AFK "
                + (s.autoEnabled ? "after " + s.autoAfterMinutes + " min" : "off")
                + ", kick "
                + (s.kickEnabled ? "after " + s.kickAfterMinutes + " min" : "off")
                + (Scheduler.folia() ? " (Folia)" : "")
                + ".");
  }

  @Override
  protected void stop() {
    // Null checks cover a stop() after start() failed partway.
    for (Listener listener : new Listener[] {activity, this.listener}) {
      if (listener != null) HandlerList.unregisterAll(listener);
    }
    if (ticker != null) {
      ticker.cancel();
      ticker = null;
    }
    for (Map.Entry<UUID, State> row : afk.entrySet()) {
      String tabNameBefore = row.getValue().tabNameBefore();
      // Null means no tab prefix was applied on entry, so there is nothing to restore.
      if (tabNameBefore == null) continue;

      Player player = getServer().getPlayer(row.getKey());
      if (player == null) continue;

      try {
        player.setPlayerListName(tabNameBefore);
      } catch (RuntimeException exception) {
        getLogger()
            .warning(
                "Could not restore the tab-list name of " + row.getValue().name() + ": " + exception);
      }
    }
    // Cleared so a later enable starts with nobody AFK.
    afk.clear();
  }

  void reload() {
    reloadConfigFile();
    // Existing stints keep their saved tab names; a changed tab prefix applies only to new
    // entries.
    settings = new Settings(config().yaml(), getLogger());
    configureActivity();
  }

  private void configureActivity() {
    Settings s = settings;
    activity.configure(
        s.autoEnabled,
        s.autoAfterMinutes,
        s.countLooking,
        s.countWalking,
        s.ignorePassiveMovement,
        s.autoExemptPermission);
  }

  Settings settings() {
    return settings;
  }

  State state(UUID id) {
    return afk.get(id);
  }

  int count() {
    return afk.size();
  }

  Map<UUID, State> all() {
    return Map.copyOf(afk);
  }

  /**
   * Whether this state ends when its player does anything - including typing. Automatic AFK always
   * does; manual AFK only when configured so.
   */
  boolean endsOnActivity(State state) {
    return !state.manual() || settings.manualEndsOnActivity;
  }

  /**
   * Takes a player out of the AFK map. Returns whether exactly this state was removed - the caller
   * must only report after this succeeded, so that a wake reached from two places reports once.
   */
  boolean remove(UUID id, State state) {
    // Conditional remove: fails if the player already woke, or if a different stint replaced this
    // one.
    return afk.remove(id, state);
  }

  /** Quit handling: removes without reporting somebody who is no longer there. */
  void forget(UUID id) {
    afk.remove(id);
  }

  // -- state changes --------------------------------------------------------------------

  void enter(Player player, boolean manual) {
    UUID id = player.getUniqueId();
    // Entering twice would save the already prefixed tab name as the original and stack prefixes.
    if (afk.containsKey(id)) return; // already AFK

    Settings s = settings;
    String tabNameBefore = null;
    if (!s.tabPrefix.isEmpty()) {
      // The unprefixed name is kept so leave() and stop() can put it back.
      tabNameBefore = player.getPlayerListName();
      player.setPlayerListName(s.tabPrefix + tabNameBefore);
    }

    State state = new State(System.currentTimeMillis(), manual, tabNameBefore, player.getName());
    afk.put(id, state);

    Map<String, String> placeholders = values(player, state);
    message(player, "self-afk", placeholders);
    cue(player, "afk");
    // The player is left out of the broadcast because self-afk already told them.
    announce("now-afk", placeholders, id);
  }

  /** The reporting half of a wake: restores the tab-list name and announces the return. */
  void leave(Player player, State state) {
    if (state.tabNameBefore() != null) player.setPlayerListName(state.tabNameBefore());

    Map<String, String> placeholders = values(player, state);
    message(player, "self-back", placeholders);
    cue(player, "back");
    announce("back", placeholders, player.getUniqueId());
  }

  /** Called for every activity of a player; ends the AFK state where it should end. */
  private void activity(Player player) {
    UUID id = player.getUniqueId();
    State state = afk.get(id);
    // Manual stints survive activity unless manual.ends-on-activity is set.
    if (state == null || !endsOnActivity(state)) return;
    // This may run on the async chat thread, so the wake is handed to the player's own scheduler.
    Scheduler.atEntity(
        this,
        player,
        () -> {
          // Re-checked on that thread: the player may have quit, or a kick or /afk may have
          // removed the state meanwhile.
          if (!player.isOnline() || !remove(id, state)) return;
          leave(player, state);
        });
  }

  // -- the ticker -----------------------------------------------------------------------

  private void tick() {
    long now = System.currentTimeMillis();
    // One timestamp for the whole pass, so every player is judged against the same instant.
    Players.each(this, player -> check(player, now));
  }

  private void check(Player player, long now) {
    if (!player.isOnline()) return; // went offline between the iteration and this line

    UUID id = player.getUniqueId();
    State state = afk.get(id);

    if (state == null) {
      if (activity.away(player)) enter(player, false);
      return;
    }

    Settings s = settings;
    // Counted from when AFK began, not from the last activity. With auto after 5 and kick after
    // 30, an idle player is kicked about 35 minutes after their last action.
    if (!s.kickEnabled || now - state.since() < s.kickAfterMillis) return;
    if (!s.kickExemptPermission.isEmpty() && player.hasPermission(s.kickExemptPermission)) return;
    // Removed before kicking so the quit handler finds nothing and no "back" message is sent.
    if (!remove(id, state)) return; // they woke up in the meantime

    Map<String, String> placeholders = values(player, state);
    getLogger().info(player.getName() + " was kicked after " + s.kickAfterMinutes + " minutes away.");
    player.kickPlayer(Text.chat(Text.apply(s.kickMessage, placeholders)));
    announce("kicked", placeholders, id);
  }

  // -- output ---------------------------------------------------------------------------

  /** Server-wide message to everyone online except the given player, sent from the global scheduler. */
  private void announce(String key, Map<String, String> placeholders, UUID except) {
    // An empty message key disables the broadcast.
    String text = config().yaml().getString("messages." + key, "");
    if (text == null || text.isEmpty()) return;

    String prefix = config().yaml().getString("prefix", "");
    // Built once here rather than once per recipient.
    String broadcast = Text.chat(Text.apply(prefix + text, placeholders));

    Scheduler.global(
        this,
        () ->
            Players.each(
                this,
                player -> {
                  // A null except sends to everyone.
                  if (except == null || !except.equals(player.getUniqueId())) {
                    if (player.isOnline()) player.sendMessage(broadcast);
                  }
                }));
  }

  void cue(Player player, String key) {
    settings.sounds.play(player, key);
  }

  // -- plumbing -------------------------------------------------------------------------

  boolean has(CommandSender sender, String permission) {
    // A null or empty permission lets every sender through.
    return permission == null || permission.isEmpty() || sender.hasPermission(permission);
  }

  boolean require(CommandSender sender, String permission) {
    if (has(sender, permission)) return true;
    message(sender, "no-permission");
    return false;
  }

  Map<String, String> values(Player player, State state) {
    return Map.of(
        "player", player.getName(),
        "displayname", player.getDisplayName(),
        "since", since(state),
        "minutes", String.valueOf(settings.kickAfterMinutes));
  }

  /** m:ss since this stint began, with minutes unpadded so it reads like clock time. */
  static String since(State state) {
    return mmss(System.currentTimeMillis() - state.since());
  }

  static String mmss(long millis) {
    // Negative spans clamp to 0:00. 65_000 ms gives "1:05" and 3_600_000 ms gives "60:00", since
    // minutes never roll into hours.
    long seconds = Math.max(0, millis) / 1_000L;
    return (seconds / 60L) + ":" + ((seconds % 60L < 10L) ? "0" : "") + (seconds % 60L);
  }

  private void bind(String name, CommandExecutor executor) {
    PluginCommand command = getCommand(name);
    // getCommand returns null for a command that plugin.yml does not declare; the plugin keeps
    // running without it.
    if (command == null) {
      getLogger().severe("Command /" + name + " is missing from plugin.yml.");
      return;
    }
    command.setExecutor(executor);
    if (executor instanceof TabCompleter completer) {
      command.setTabCompleter(completer);
    }
  }

  /** Warns once when another plugin owns /afk, instead of fighting over it. */
  private void warnAboutStolenCommand() {
    PluginCommand registered = getServer().getPluginCommand("afk");
    // Nothing to warn about when no plugin registered /afk or this plugin owns it.
    if (registered == null || owns(registered)) return;

    getLogger()
        .warning(
            "/afk belongs to "
                + registered.getPlugin().getName()
                + " on this server - it registered the same command and loaded first. Use /away,"
                + " or /skafk:afk, which always reach this plugin. Everything else (auto-AFK, tab"
                + " prefix, placeholders) is unaffected.");
  }
}
