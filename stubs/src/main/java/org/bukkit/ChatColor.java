// Stand-in for Bukkit's ChatColor: only the colour-code translation the plug-in calls.
package org.bukkit;

public final class ChatColor {
  private ChatColor() {}

  /** Turns {@code alt} followed by a colour or format code into the section sign and that code. */
  public static String translateAlternateColorCodes(char alt, String text) {
    char[] c = text.toCharArray();
    for (int i = 0; i < c.length - 1; i++) {
      if (c[i] == alt && "0123456789abcdefklmnorx".indexOf(Character.toLowerCase(c[i + 1])) >= 0) {
        c[i] = '\u00a7';
        c[i + 1] = Character.toLowerCase(c[i + 1]);
      }
    }
    return new String(c);
  }
}
