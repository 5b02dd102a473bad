/* Stand-in of Bukkit's Location: where a player stands, with nothing in it. */
package org.bukkit;

/**
 * Empty here; Bukkit's Location holds a world, coordinates, yaw and pitch.
 */
public class Location {
}
