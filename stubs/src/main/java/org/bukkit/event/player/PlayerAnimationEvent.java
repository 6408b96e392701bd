// Stand-in for Bukkit's PlayerAnimationEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Takes only the player; Bukkit's constructor also takes an animation type.
 */
public class PlayerAnimationEvent extends PlayerEvent {
  public PlayerAnimationEvent(Player player) {
    super(player);
  }
}
