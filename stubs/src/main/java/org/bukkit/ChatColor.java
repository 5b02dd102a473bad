/* Stand-in of Bukkit's ChatColor: only the translation of alternate colour codes. */
package org.bukkit;

public final class ChatColor {

    private ChatColor() {
    }

    /** The alternate character before a colour or format code becomes the section sign. */
    public static String translateAlternateColorCodes(char alternate, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == alternate && "0123456789abcdefklmnor".indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = '\u00a7';
            }
        }
        return new String(chars);
    }
}
