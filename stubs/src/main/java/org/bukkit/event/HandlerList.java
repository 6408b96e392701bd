// Stand-in for Bukkit's HandlerList: one list of every registered @EventHandler method.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One static list for every event type, unlike Bukkit, where each event class holds its own
 * HandlerList instance.
 */
public final class HandlerList {
  private record Handler(Listener listener, Method method, EventPriority priority) {}

  private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

  public static void register(Listener listener) {
    for (Method method : listener.getClass().getDeclaredMethods()) {
      EventHandler annotation = method.getAnnotation(EventHandler.class);
      if (annotation == null) continue;
      method.setAccessible(true);
      // The annotation's ignoreCancelled value is never read.
      HANDLERS.add(new Handler(listener, method, annotation.priority()));
    }
  }

  public static void unregisterAll(Listener listener) {
    HANDLERS.removeIf(handler -> handler.listener() == listener);
  }

  public static void clear() {
    HANDLERS.clear();
  }

  /** Calls every handler that takes this event, lowest priority first. */
  public static void call(Event event) {
    HANDLERS.stream()
        .filter(handler -> handler.method().getParameterTypes()[0].isInstance(event))
        .sorted(Comparator.comparing(Handler::priority))
        .forEach(handler -> {
          try {
            handler.method().invoke(handler.listener(), event);
          } catch (IllegalAccessException | InvocationTargetException failure) {
            failure.printStackTrace();
          }
        });
  }
}
