/*
 * End-to-end checks of the built skafk plug-in, each on a fresh Server in a temporary folder set
 * up by ServerHarness. A test enables the plug-in from target/classes and feeds console lines,
 * each followed by one tick. It then asserts on what players were sent, the shared log and the
 * plug-in's AFK state. Time is never waited out: idle and awayFor push stored timestamps back by
 * whole minutes, and ticking 21 times lets scheduled work run. Settings change by text replacement
 * in the written settings.yml followed by /skafk reload, so each replaced string must appear
 * verbatim in the shipped defaults.
 */
package net.beltaza.afk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

import javax.tools.ToolProvider;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

/** One test for each job of the plug-in. */
class JobsTest extends ServerHarness {

  @Test
  void enableWritesSettingsBindsAndReports() throws Exception {
    enable();
    // A first start must copy the bundled settings.yml into plugins/skafk unchanged.
    assertEquals(
        Files.readString(Path.of("src/main/resources/settings.yml")),
        Files.readString(dir.toPath().resolve("plugins/skafk/settings.yml")));
    // The summary line must be followed directly by Startup.report's line; the defaults give a
    // 5-minute threshold with kicking off.
    assertTrue(log().contains("Auto-AFK after 5 min, kick off.\n[INFO] [skafk] skafk 1.0 enabled on"));

    // A host whose player list throws makes the second start fail partway; the new Server also
    // starts with an empty output list, so the checks below see only this start.
    server = new Server(dir) {
      @Override
      public Collection<Player> getOnlinePlayers() {
        throw new IllegalStateException("broken host");
      }
    };
    enable();
    // The failure must be logged as SEVERE with the file to check, no startup report may follow,
    // and the plug-in must end disabled.
    assertTrue(log().contains("[SEVERE] [skafk] Startup failed - check plugins/skafk/settings.yml"));
    assertFalse(log().contains("enabled on"));
    assertFalse(plugin.isEnabled());
  }

  @Test
  void afkTogglesManualAfk() throws Exception {
    enable();
    run("join Alice", "join Bob", "Alice /afk");
    // The list name is read raw, so its colour code stays: the default tab-prefix '&7[AFK] '
    // becomes the section sign, 7, then "[AFK] Alice".
    assertEquals("\u00a77[AFK] Alice", server.player("Alice").getPlayerListName());
    // got() strips colour codes and joins lines with newlines, so the self message must be
    // followed directly by the afk sound's line.
    assertTrue(got("Alice").contains("[AFK] You are now away.\nsound: block.note_block.bass"));
    assertTrue(got("Bob").endsWith("Alice is now away."));

    // /away reaches the same command, toggles Alice back and restores her plain list name; under a
    // second away prints as 0:00.
    run("Alice /away");
    assertEquals("Alice", server.player("Alice").getPlayerListName());
    assertTrue(got("Alice").contains("Welcome back! You were away for 0:00.\nsound: entity.experience_orb.pickup"));
    assertTrue(got("Bob").endsWith("Alice is back after 0:00."));

    // The console cannot go away and is told so under the [AFK] prefix.
    run("/afk");
    assertTrue(log().endsWith("[console] [AFK] Only players can be away."));
    // The setting names the permission /afk needs; pointed at a node Alice lacks, her /afk is
    // refused and leaves no AFK state.
    edit("use: skafk.use", "use: skafk.vip");
    run("Alice /afk");
    assertTrue(got("Alice").endsWith("You may not do that."));
    assertNull(state("Alice"));
  }

  @Test
  void idlePlayersGoAfkOnTheirOwn() throws Exception {
    enable();
    run("join Alice", "join Bob");
    // Five idle minutes is exactly the default threshold; Bob, never pushed back, must stay
    // untouched.
    idle("Alice", 5);
    server.tick(21);
    assertFalse(state("Alice").manual());
    assertTrue(got("Alice").contains("You are now away."));
    assertTrue(got("Bob").endsWith("Alice is now away."));
    assertNull(state("Bob"));
  }

  @Test
  void activityEndsAfk() throws Exception {
    enable();
    run("join Alice", "join Bob");
    idle("Alice", 5);
    server.tick(21);
    // An inventory click counts as activity and ends automatic AFK; the extra tick lets work
    // scheduled from the event run before the state is checked.
    run("act Alice InventoryClickEvent");
    server.tick(1);
    assertNull(state("Alice"));
    assertTrue(got("Bob").endsWith("Alice is back after 0:00."));
  }

  @Test
  void longAfkPlayersAreKicked() throws Exception {
    enable();
    // String.replace changes every "enabled: false", and only kicking is off in the defaults, so
    // this turns kicking on.
    edit("enabled: false", "enabled: true");
    run("join Alice", "join Bob", "Alice /afk");
    // Thirty minutes away meets the default kick threshold of 30 minutes.
    awayFor("Alice", 30);
    server.tick(21);
    assertFalse(server.getOnlinePlayers().stream().anyMatch(p -> p.getName().equals("Alice")));
    // The kick reason names the minutes, and Bob gets a kick notice but no return message.
    assertTrue(log().contains("[Alice] kicked: You were kicked for being away 30 minutes."));
    assertTrue(got("Bob").endsWith("Alice was kicked after 30 minutes away."));
    assertFalse(got("Bob").contains("back"));
  }

  @Test
  void chatPrefixShowsWhileAfkSurvivesChat() throws Exception {
    enable();
    // Manual AFK must survive chatting here. The prefix holds a percent sign while the chat line
    // is built with String.format, so "100% AFK " must reach the log intact; '&7' only colours it.
    edit("ends-on-activity: true", "ends-on-activity: false", "chat-prefix: ''", "chat-prefix: '&7100% AFK '");
    run("join Alice", "Alice /afk", "chat Alice hi");
    assertTrue(log().endsWith("100% AFK <Alice> hi"));
  }

  @Test
  void quitDropsAfkSilently() throws Exception {
    enable();
    run("join Alice", "join Bob", "Alice /afk");
    // Ten idle minutes, past the five-minute threshold, would bring automatic AFK within the next
    // ticks if the old timestamp still counted after rejoining.
    idle("Alice", 10);
    // Quitting while AFK must end it without a return broadcast, and the rejoined player starts
    // with a plain list name.
    run("quit Alice", "join Alice");
    server.tick(21);
    assertNull(state("Alice"));
    assertEquals("Alice", server.player("Alice").getPlayerListName());
    assertFalse(got("Bob").contains("back"));
  }

  @Test
  void reloadAppliesNewSettings() throws Exception {
    enable();
    run("join Alice", "join Bob");
    // Lowers the threshold to one minute, swaps the tab prefix and blanks two messages: now-afk
    // becomes an empty string and self-afk a key with no value.
    edit("after-minutes: 5", "after-minutes: 1", "tab-prefix: '&7[AFK] '", "tab-prefix: 'zz '",
        "now-afk: '&7{displayname} is now away.'", "now-afk: ''", "self-afk: '&7You are now away.'", "self-afk:");
    assertTrue(log().endsWith("[console] [AFK] Settings reloaded."));
    idle("Alice", 1);
    server.tick(21);
    // Blank or valueless messages are not sent at all, so Alice gets only the tab-name line and
    // the sound, and Bob gets nothing.
    assertEquals("tab name: zz Alice\nsound: block.note_block.bass", got("Alice"));
    assertEquals("", got("Bob"));
  }

  @Test
  void listShowsAfkPlayersOldestFirst() throws Exception {
    enable();
    run("join Alice", "join Bob", "/skafk list", "Bob /afk");
    idle("Alice", 5);
    server.tick(21);
    // Alice went away after Bob, but her start is pushed two minutes back, so she must be listed
    // first: Alice 2:00 (idle), then Bob 0:00 (/afk).
    awayFor("Alice", 2);
    run("/skafk list");
    assertTrue(log().contains("[console] [AFK] Nobody is away."));
    assertTrue(log().endsWith("2 away:\n[console] [AFK] - Alice for 2:00 (idle)\n[console] [AFK] - Bob for 0:00 (/afk)"));
  }

  @Test
  void placeholdersReportAfkState() throws Exception {
    enable();
    // Bob, not away, gets false, Active and an empty since; an unknown %skafk_x% stays as written;
    // with no player ("-") count still resolves while afk is empty.
    run("join Alice", "join Bob", "Alice /afk",
        "papi Alice %skafk_afk% %skafk_status% %skafk_since% %skafk_count% %skafk_x%",
        "papi Bob %skafk_afk% %skafk_status% %skafk_since%.",
        "papi - %skafk_count% %skafk_afk%.");
    assertTrue(log().endsWith("true AFK 0:00 1 %skafk_x%\nfalse Active .\n1 ."));
  }

  @Test
  void emptySoundIsSilent() throws Exception {
    enable();
    // With an empty afk sound, the first /afk plays nothing while the second still plays the
    // return sound, so "sound: " occurs exactly once.
    edit("afk: block.note_block.bass", "afk: ''");
    run("join Alice", "Alice /afk", "Alice /afk");
    assertTrue(got("Alice").endsWith("sound: entity.experience_orb.pickup"));
    assertEquals(got("Alice").indexOf("sound: "), got("Alice").lastIndexOf("sound: "));
  }

  @Test
  void disableRestoresAndStopsEverything() throws Exception {
    enable();
    run("join Alice", "join Bob", "Alice /afk");
    // Disabling must restore Alice's list name and empty the AFK map.
    server.stop();
    assertEquals("Alice", server.player("Alice").getPlayerListName());
    assertEquals(0, ((AfkPlugin) plugin).count());
    // After disabling, neither activity nor idling has any effect: Bob's event is not recorded and
    // no automatic AFK starts.
    idle("Bob", 10);
    run("act Bob PlayerInteractEvent");
    server.tick(21);
    assertFalse(active("Bob"));
    assertNull(state("Bob"));
  }

  /** A plug-in that declares /afk too. */
  public static class Thief extends JavaPlugin {}

  @Test
  void commandTakenByAnotherPluginWarnsOnce() throws Exception {
    File thief = new File(dir, "thief");
    thief.mkdirs();
    // A second plug-in whose plugin.yml claims afk, with the empty Thief class as its main.
    Files.writeString(thief.toPath().resolve("plugin.yml"),
        "name: thief\nversion: 1\nmain: net.beltaza.afk.JobsTest$Thief\ncommands:\n  afk: {}\n");
    // Loaded first, thief keeps the plain afk label, since the server keeps a label's first owner;
    // skafk still gets skafk:afk.
    server.load(thief);
    enable();
    // Split pieces minus one counts occurrences, so the clash must be warned about exactly once.
    assertEquals(1, log().split("/afk belongs to thief").length - 1);
    run("join Alice", "Alice /afk");
    // Plain /afk goes to thief, so Alice stays active; only the namespaced label reaches this
    // plug-in.
    assertNull(state("Alice"));
    run("Alice /skafk:afk");
    assertTrue(state("Alice").manual());
  }

  @Test
  void foliaRunsTheJobsOnItsSchedulers() throws Exception {
    // Compiles an empty class under the name Scheduler probes for into dir/folia, which needs the
    // JDK compiler at test time.
    Path folia = Files.createDirectories(dir.toPath().resolve("folia/io/papermc/paper/threadedregions"));
    Files.writeString(folia.resolve("RegionizedServer.java"),
        "package io.papermc.paper.threadedregions; public class RegionizedServer {}");
    ToolProvider.getSystemJavaCompiler().run(null, null, null, folia.resolve("RegionizedServer.java").toString());
    URL[] path = {new File("target/classes").toURI().toURL(), new File(dir, "folia").toURI().toURL()};
    // Its own copy of the plug-in's classes, so that Scheduler looks for Folia afresh.
    plugin = server.load(new URLClassLoader(path, getClass().getClassLoader()) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Classes outside net.beltaza. go to the parent first, so the plug-in shares the server's
        // API classes, while RegionizedServer, absent there, is found in the folia folder.
        if (!name.startsWith("net.beltaza.")) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
          // A class this loader already defined is reused, since defining one name twice in a
          // loader fails.
          Class<?> loaded = findLoadedClass(name);
          return loaded != null ? loaded : findClass(name);
        }
      }
    });
    // Server.load sets its own Folia flag from the same resource, and the summary gains "
    // (Folia)".
    assertTrue(log().contains("Auto-AFK after 5 min, kick off (Folia)."));
    run("join Alice", "join Bob", "Alice /afk");
    // On this path the broadcast lags by a tick: empty after the line's own tick, present after
    // the next.
    assertEquals("", got("Bob"));
    server.tick(1);
    assertTrue(got("Bob").endsWith("Alice is now away."));
    idle("Bob", 5);
    server.tick(22);
    assertTrue(got("Bob").contains("You are now away."));
    run("act Bob PlayerToggleSneakEvent");
    // Sneaking ends Bob's automatic AFK within the line's single tick.
    assertTrue(got("Bob").endsWith("Welcome back! You were away for 0:00.\nsound: entity.experience_orb.pickup"));
  }
}
