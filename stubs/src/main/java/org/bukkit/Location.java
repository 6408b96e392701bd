// Stand-in for Bukkit's Location: a point and a view direction in a world.
package org.bukkit;

import org.bukkit.block.Block;

public record Location(World world, double x, double y, double z, float yaw, float pitch) {
  public World getWorld() {
    return world;
  }

  public int getBlockX() {
    return (int) Math.floor(x);
  }

  public int getBlockY() {
    return (int) Math.floor(y);
  }

  public int getBlockZ() {
    return (int) Math.floor(z);
  }

  public float getYaw() {
    return yaw;
  }

  public float getPitch() {
    return pitch;
  }

  public Block getBlock() {
    return () -> world.liquid.contains(getBlockX() + " " + getBlockY() + " " + getBlockZ());
  }
}
