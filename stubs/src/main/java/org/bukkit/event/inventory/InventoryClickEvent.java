// Stand-in for Bukkit's InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;

/**
 * Takes only the clicker, unlike Bukkit, whose constructor takes an inventory view and click
 * details.
 */
public class InventoryClickEvent extends Event {
  private final HumanEntity who;

  public InventoryClickEvent(HumanEntity who) {
    this.who = who;
  }

  public HumanEntity getWhoClicked() {
    return who;
  }
}
