/* Stand-in of a Bukkit server, not a server: it loads the plug-in jars in ./plugins, then runs console lines on its
   main thread: "<command> <args...>" as the console, "join <name> [permission...]" to have a player join,
   "as <name> <command> <args...>" to run a command as that player, and "stop" (or the end of input) to stop. */
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    final List<Player> players = new ArrayList<>();
    final PluginManager pluginManager = new PluginManager();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final CommandSender console = System.out::println;
    private final Map<String, JavaPlugin> commands = new HashMap<>();

    public StandInServer() {
        Bukkit.server = this;
    }

    /** Enables the main class of the loader's plugin.yml, with its data folder in pluginsFolder. */
    public void load(ClassLoader loader, File pluginsFolder) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        String name = String.valueOf(yml.get("name"));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(yml.get("main"))).getDeclaredConstructor().newInstance();
        plugin.init(new PluginDescriptionFile(String.valueOf(yml.get("version"))), name, new File(pluginsFolder, name), loader);
        // Only the command names become keys, lower-cased; Bukkit also registers the aliases from
        // plugin.yml.
        if (yml.get("commands") instanceof Map<?, ?> names) {
            for (Object command : names.keySet()) commands.put(command.toString().toLowerCase(), plugin);
        }
        plugin.onEnable();
    }

    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        JavaPlugin plugin = commands.get(words[0].toLowerCase());
        if (plugin == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else {
            // The result of onCommand is ignored here, while Bukkit sends the command's usage
            // message when it returns false.
            plugin.onCommand(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public Player join(String name, String... permissions) {
        Player player = new Player(name, List.of(permissions));
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    private void console(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("join")) {
            join(words[1], Arrays.copyOfRange(words, 2, words.length));
        } else if (words[0].equals("as")) {
            Player player = players.stream().filter(p -> p.getName().equals(words[1])).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("no player " + words[1]));
            dispatch(player, String.join(" ", Arrays.copyOfRange(words, 2, words.length)));
        } else if (!words[0].isEmpty()) {
            dispatch(console, line);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        StandInServer server = new StandInServer();
        File plugins = new File("plugins");
        File[] jars = plugins.listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            server.load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()), plugins);
        }
        System.out.println("Ready.");

        Thread input = new Thread(() -> {
            Scanner scanner = new Scanner(System.in);
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.trim().equals("stop")) break;
                server.scheduler.runTask(null, () -> server.console(line));
            }
            server.scheduler.runTask(null, () -> System.exit(0));
        });
        input.start();

        while (true) {
            try {
                server.scheduler.runNext(1000);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
        }
    }
}
