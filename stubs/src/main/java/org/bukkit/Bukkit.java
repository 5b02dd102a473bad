/* Stand-in of Bukkit's static entry point: each call goes to the running StandInServer. It has no spigot()
   method, as on a server without Spigot's extras. */
package org.bukkit;

import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static StandInServer server;

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static CommandSender getConsoleSender() {
        return server.console;
    }

    public static List<Player> getOnlinePlayers() {
        return server.players;
    }

    public static int getMaxPlayers() {
        // Always 20 here; Bukkit returns the server's configured player limit.
        return 20;
    }

    public static String getVersion() {
        return "StandIn-1.0 (MC: 1.21)";
    }

    public static void broadcastMessage(String message) {
        server.console.sendMessage(message);
        for (Player player : server.players) {
            player.sendMessage(message);
        }
    }
}
