package net.beltaza.afk;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;

/**
 * Tracks when each player last did something, and decides when they count as away.
 *
 * <p>Clicks, swings, held-item changes, drops, sneaking, inventory clicks, chat and commands always
 * count as activity. Looking around and walking count only when enabled, and walking can ignore
 * movement the player did not make themselves: riding a vehicle, gliding, or being in liquid.
 */
public final class Activity implements Listener {

  /**
   * Concurrent because the chat handler below runs on an async thread and writes here while the
   * main thread reads.
   */
  private final Map<UUID, Long> lastActive = new ConcurrentHashMap<>();
  private final Consumer<Player> onActivity;

  private boolean enabled = true;
  private long afterMillis = 5L * 60_000L;
  private boolean countLooking = true;
  private boolean countWalking = true;
  private boolean ignorePassive = true;
  private String exemptPermission = "skafk.exempt";

  Activity(Consumer<Player> onActivity) {
    this.onActivity = onActivity;
  }

  public void configure(
      boolean enabled,
      int afterMinutes,
      boolean countLooking,
      boolean countWalking,
      boolean ignorePassive,
      String exemptPermission) {
    this.enabled = enabled;
    // Zero or negative minutes become 1, and the long factor keeps the product from overflowing
    // int: 5 minutes gives 300_000 ms.
    this.afterMillis = Math.max(1, afterMinutes) * 60_000L;
    this.countLooking = countLooking;
    this.countWalking = countWalking;
    this.ignorePassive = ignorePassive;
    // An empty permission means nobody is exempt, because away() skips the check then.
    this.exemptPermission = exemptPermission == null ? "" : exemptPermission;
  }

  /** Records activity now and passes the player on to the plugin's own reaction. */
  public void touch(Player player) {
    lastActive.put(player.getUniqueId(), System.currentTimeMillis());
    onActivity.accept(player);
  }

  /** Whether the player has done nothing for longer than the configured threshold. */
  public boolean away(Player player) {
    if (!enabled) return false;
    if (!exemptPermission.isEmpty() && player.hasPermission(exemptPermission)) return false;
    Long last = lastActive.get(player.getUniqueId());
    // A player with no entry is never away. The threshold is inclusive, so exactly afterMillis of
    // silence counts.
    return last != null && System.currentTimeMillis() - last >= afterMillis;
  }

  // -- movement -------------------------------------------------------------------------

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
  public void onMove(PlayerMoveEvent event) {
    Location from = event.getFrom();
    Location to = event.getTo();
    // Without a destination there is nothing to compare, so the event is ignored.
    if (to == null) return;

    // Exact float comparison, so even the smallest head turn counts.
    boolean turned = from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch();
    boolean moved =
        from.getBlockX() != to.getBlockX()
            || from.getBlockY() != to.getBlockY()
            || from.getBlockZ() != to.getBlockZ();
    // Walking within one block never counts, so drifting or nudging in place does not keep a
    // player active.
    if (!turned && !moved) return; // no turn and still in the same block

    // Returns after touching so one event records activity at most once, even when the player both
    // turned and moved.
    if (turned && countLooking) {
      touch(event.getPlayer());
      return;
    }
    // With ignorePassive, changing block while carried does not count, but turning still does.
    if (moved && countWalking && !(ignorePassive && carried(event.getPlayer(), to))) {
      touch(event.getPlayer());
    }
  }

  /** Something carrying the player, as opposed to the player carrying themselves. */
  private static boolean carried(Player player, Location to) {
    if (player.isInsideVehicle() || player.isGliding()) return true;
    // Checks the destination block, and only when the location has a world, since getBlock needs
    // one.
    return to.getWorld() != null && to.getBlock().isLiquid();
  }

  // -- everything else counts on its own ------------------------------------------------

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
  public void onInteract(PlayerInteractEvent event) {
    // MONITOR with ignoreCancelled=false: activity counts even when another plugin cancelled the
    // action, and is seen after every other handler.
    touch(event.getPlayer());
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
  public void onInteractEntity(PlayerInteractEntityEvent event) {
    touch(event.getPlayer());
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
  public void onSwing(PlayerAnimationEvent event) {
    touch(event.getPlayer());
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
  public void onHeldItem(PlayerItemHeldEvent event) {
    touch(event.getPlayer());
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
  public void onDrop(PlayerDropItemEvent event) {
    touch(event.getPlayer());
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
  public void onSneak(PlayerToggleSneakEvent event) {
    touch(event.getPlayer());
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
  public void onMenu(InventoryClickEvent event) {
    // Only players are tracked; other clicking entities are ignored.
    if (event.getWhoClicked() instanceof Player player) touch(player);
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
  public void onChat(AsyncPlayerChatEvent event) {
    // Runs off the main thread, so onActivity is invoked from the chat thread here.
    touch(event.getPlayer());
  }

  @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = false)
  public void onCommand(PlayerCommandPreprocessEvent event) {
    touch(event.getPlayer());
  }

  @EventHandler
  public void onJoin(PlayerJoinEvent event) {
    // Joining starts the away clock; a player who never acts after joining goes away afterMillis
    // later.
    touch(event.getPlayer());
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent event) {
    // Dropping the entry keeps the map to online players and makes a rejoin start fresh.
    lastActive.remove(event.getPlayer().getUniqueId());
  }
}
