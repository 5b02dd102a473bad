/* Stand-in of Bukkit's Sound: a few real sound names. */
package org.bukkit;

/**
 * Only four names here; Bukkit's Sound has many more.
 */
public enum Sound {
    BLOCK_NOTE_BLOCK_PLING,
    BLOCK_NOTE_BLOCK_BELL,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP
}
