// Stand-in for Bukkit's World: it only knows which blocks ("x y z") hold a liquid.
package org.bukkit;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class World {
  final Set<String> liquid = ConcurrentHashMap.newKeySet();
}
