/*
 * Checks the rules the jobs rest on, with the same harness: which movements count as activity and
 * how settings switch them, the exempt permissions, minute clamping, mm:ss output and the admin
 * command's permission, usage and completion. active() counts activity under a minute old, so each
 * check follows an idle() ten minutes back.
 */
package net.beltaza.afk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The rules the jobs rest on. */
class RulesTest extends ServerHarness {

  @Test
  void passiveMovementAndMovingInsideABlockDoNotCount() throws Exception {
    enable();
    run("join Alice");
    idle("Alice", 10);
    // Players join at 0.5 64 0.5; 0.9 64 0.9 stays inside block 0 64 0, and walking to x 3 while
    // riding is passive, so neither counts.
    run("move Alice 0.9 64 0.9", "ride Alice", "move Alice 3 64 0.5");
    assertFalse(active("Alice"));
    // Giving yaw and pitch turns the view, and a 90-degree turn counts even while riding.
    run("move Alice 3 64 0.5 90 0");
    assertTrue(active("Alice"));
    idle("Alice", 10);
    // Riding toggles off and gliding on, so reaching x 5 is passive; block 7 64 0 is then made
    // water, so moving into it is passive too, while the dry step to x 8 counts.
    run("ride Alice", "glide Alice", "move Alice 5 64 0.5", "glide Alice", "water 7 64 0", "move Alice 7 64 0.5");
    assertFalse(active("Alice"));
    run("move Alice 8 64 0.5");
    assertTrue(active("Alice"));
  }

  @Test
  void lookingWalkingAndPassiveCanBeSwitched() throws Exception {
    enable();
    // Turning no longer counts and passive movement does, so walking while riding marks Alice
    // active.
    edit("count-looking: true", "count-looking: false", "ignore-passive-movement: true", "ignore-passive-movement: false");
    run("join Alice", "ride Alice");
    idle("Alice", 10);
    run("move Alice 0.5 64 0.5 90 0");
    assertFalse(active("Alice"));
    run("move Alice 2 64 0.5");
    assertTrue(active("Alice"));
    // With walking off too, a move that also turns from yaw 90 to 0 counts for nothing, and a
    // warning must name both switches.
    edit("count-walking: true", "count-walking: false");
    idle("Alice", 10);
    run("move Alice 4 64 0.5 0 0");
    assertFalse(active("Alice"));
    assertTrue(log().contains("[WARNING] [skafk] auto.count-looking and auto.count-walking are both false"));
  }

  @Test
  void autoAfkSparesExemptPlayersAndCanBeOff() throws Exception {
    enable();
    run("join Alice", "join Bob", "perm Alice skafk.exempt");
    idle("Alice", 10);
    idle("Bob", 10);
    server.tick(21);
    assertNull(state("Alice"));
    assertNotNull(state("Bob"));
    // Turning auto-AFK off takes effect on reload, so Carol, joining later, stays unmarked.
    edit("enabled: true", "enabled: false");
    run("join Carol");
    idle("Carol", 10);
    server.tick(21);
    assertNull(state("Carol"));
  }

  @Test
  void manualAfkEndsOnActivityOnlyWhenConfigured() throws Exception {
    enable();
    edit("chat-prefix: ''", "chat-prefix: 'P '");
    // By default chatting ends manual AFK, and the line appears without the 'P ' prefix.
    run("join Alice", "Alice /afk", "chat Alice hi");
    assertTrue(log().contains("\n<Alice> hi\n"));
    assertNull(state("Alice"));
    // With ends-on-activity off a drop keeps manual AFK, yet the same drop ends AFK reached by
    // idling: the switch covers manual AFK only.
    edit("ends-on-activity: true", "ends-on-activity: false");
    run("Alice /afk", "act Alice PlayerDropItemEvent");
    assertTrue(state("Alice").manual());
    run("Alice /afk");
    idle("Alice", 10);
    server.tick(21);
    run("act Alice PlayerDropItemEvent");
    assertNull(state("Alice"));
  }

  @Test
  void kickSparesExemptPlayers() throws Exception {
    enable();
    edit("enabled: false", "enabled: true");
    run("join Alice", "perm Alice skafk.nokick", "Alice /afk");
    awayFor("Alice", 60);
    server.tick(21);
    assertTrue(server.player("Alice").isOnline());
  }

  @Test
  void minutesBelowOneBecomeOne() throws Exception {
    enable();
    // The auto threshold becomes 0 and the kick threshold -3; both clamp to one minute, 60_000 ms
    // for the kick.
    edit("after-minutes: 5", "after-minutes: 0", "after-minutes: 30", "after-minutes: -3");
    Settings settings = ((AfkPlugin) plugin).settings();
    assertEquals(1, settings.autoAfterMinutes);
    assertEquals(60_000L, settings.kickAfterMillis);
  }

  @Test
  void mmssPadsSecondsAndClampsNegativeSpans() {
    // 65 s gives 1:05, seconds padded to two digits; an hour stays 60:00, minutes never rolling
    // into hours.
    assertEquals("1:05", AfkPlugin.mmss(65_000));
    assertEquals("60:00", AfkPlugin.mmss(3_600_000));
    assertEquals("0:00", AfkPlugin.mmss(-5_000));
  }

  @Test
  void adminCommandNeedsPermissionAndAKnownArgument() throws Exception {
    enable();
    // Without skafk.admin, Alice's completion offers nothing; the console gets usage twice, and
    // "r" completes to reload only.
    run("join Alice", "Alice /skafk list", "tab Alice /skafk ", "/skafk", "/skafk nope", "tab - /skafk r");
    assertTrue(got("Alice").endsWith("You may not do that."));
    assertTrue(log().endsWith("[tab] []\n[console] [AFK] Usage: /skafk reload|list\n"
        + "[console] [AFK] Usage: /skafk reload|list\n[tab] [reload]"));
    run("perm Alice skafk.admin", "Alice /skafk list");
    assertTrue(got("Alice").endsWith("Nobody is away."));
  }
}
