/* Stand-in of Bukkit's Command: the command handed to onCommand. */
package org.bukkit.command;

/**
 * Empty here; Bukkit's Command carries a name, aliases and usage.
 */
public class Command {
}
