/* Stand-in of Bukkit's CommandSender. The defaults are the console's. */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    default String getName() {
        return "CONSOLE";
    }

    /**
     * Grants everything, as Bukkit's console does.
     */
    default boolean hasPermission(String permission) {
        return true;
    }
}
