/*
 * Provides a chat announcement command for a Bukkit server, plus an update checker. onCommand
 * sends the first argument to help, reload, info, credits or updatecheck and treats anything else
 * as message text. broadcast expands that text through the configured format lines and
 * placeholders, sends it to everyone, and can play a sound. The update check downloads a project
 * page on an async task, takes a version number from it and compares it with the plugin's own
 * version. The result is stored in two volatile fields that the info output and the join listener
 * read later, and messages go back out on the main thread.
 */
package it.valmerix.novabroadcast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class NovaBroadcast extends JavaPlugin implements Listener {

    /**
     * Used only when the config has no update-checker.hangar-url key; the same URL is both fetched
     * for the version check and shown in the credits and update messages.
     */
    private static final String DEFAULT_HANGAR_URL =
            "https://hangar.papermc.io/exampledev/NovaBroadcast";

    /**
     * Written by the async update task and read on the main thread, hence volatile; it stays null
     * until a check finds a version, so info shows "Not checked" even after a check that matched
     * nothing.
     */
    private volatile String latestVersion;
    /**
     * If a fetch throws, this keeps its previous value, because the assignment after the failed
     * fetch never runs.
     */
    private volatile boolean updateAvailable = false;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only if none exists yet, so the getConfig lookups below
        // read real values, with their inline defaults as backup.
        saveDefaultConfig();

        // Registering this instance as a listener is what makes onJoin receive join events.
        Bukkit.getPluginManager().registerEvents(this, this);

        if (getConfig().getBoolean("update-checker.enabled", true)
                && getConfig().getBoolean("update-checker.check-on-startup", true)) {
            // A startup check passes manual as false, so the console hears back only when a newer
            // version is found.
            checkForUpdates(false, Bukkit.getConsoleSender());
        }

        getLogger().info("NovaBroadcast enabled. Developed by exampledev.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Any message whose first word matches a subcommand name, in any case, runs that
        // subcommand instead of being broadcast.
        String sub = args[0].toLowerCase();

        if (sub.equals("help")) {
            sendHelp(sender);
            return true;
        }

        if (sub.equals("reload")) {
            if (!has(sender, "novabroadcast.reload")) return true;

            reloadConfig();

            sender.sendMessage(color(getConfig().getString("settings.prefix", "&8[&bNovaBroadcast&8]")
                    + " " + getConfig().getString("settings.reload", "&aConfiguration reloaded successfully.")));
            return true;
        }

        if (sub.equals("info")) {
            sendInfo(sender);
            return true;
        }

        if (sub.equals("credits")) {
            sendCredits(sender);
            return true;
        }

        if (sub.equals("updatecheck")) {
            if (!has(sender, "novabroadcast.updatecheck")) return true;

            checkForUpdates(true, sender);
            return true;
        }

        // The permission name comes from config; has lets everyone through when the configured
        // value is empty or blank.
        if (!has(sender, getConfig().getString("broadcast.permission", "novabroadcast.use"))) return true;

        // Starting at index 0 keeps every argument, so "/novabroadcast hello world" broadcasts
        // "hello world".
        broadcast(sender, join(args, 0));
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(color("&8&m--------------------------------------------------"));
        sender.sendMessage(color("&bNovaBroadcast &7Commands"));
        sender.sendMessage(color("&7/novabroadcast <message> &8- &fSend an announcement"));
        sender.sendMessage(color("&7/novabroadcast reload &8- &fReload config"));
        sender.sendMessage(color("&7/novabroadcast info &8- &fShow plugin info"));
        sender.sendMessage(color("&7/novabroadcast updatecheck &8- &fCheck updates"));
        sender.sendMessage(color("&7/novabroadcast credits &8- &fShow credits"));
        sender.sendMessage(color("&8&m--------------------------------------------------"));
    }

    private void sendInfo(CommandSender sender) {
        sender.sendMessage(color("&8&m--------------------------------------------------"));
        sender.sendMessage(color("&bNovaBroadcast &7v" + getDescription().getVersion()));
        sender.sendMessage(color("&7Server: &f" + Bukkit.getVersion()));
        sender.sendMessage(color("&7Online Players: &f" + Bukkit.getOnlinePlayers().size()
                + "&8/&f" + Bukkit.getMaxPlayers()));
        sender.sendMessage(color("&7Update Checker: &f"
                + (getConfig().getBoolean("update-checker.enabled", true) ? "Enabled" : "Disabled")));
        sender.sendMessage(color("&7Latest Version: &f" + (latestVersion == null ? "Not checked" : latestVersion)));
        sender.sendMessage(color("&7Developer: &fexampledev"));
        sender.sendMessage(color("&8&m--------------------------------------------------"));
    }

    private void sendCredits(CommandSender sender) {
        sender.sendMessage(color("&8&m--------------------------------------------------"));
        sender.sendMessage(color("&bNovaBroadcast &7v" + getDescription().getVersion()));
        sender.sendMessage(color("&7Developed by &fexampledev"));
        sender.sendMessage(color("&7Hangar: &b" + getHangarUrl()));
        sender.sendMessage(color("&7GitHub: &bhttps://github.com/exampledev"));
        sender.sendMessage(color("&8&m--------------------------------------------------"));
    }

    private void broadcast(CommandSender sender, String message) {
        if (message == null || message.trim().isEmpty()) {
            sendHelp(sender);
            return;
        }

        // Any sender that is not a player, including command blocks, is shown as "Console".
        String senderName = sender instanceof Player ? sender.getName() : "Console";
        List<String> lines = getConfig().getStringList("broadcast.format");

        // With no format lines configured, the message goes out as the prefix followed by the text
        // in white, and placeholders are not applied.
        if (lines == null || lines.isEmpty()) {
            Bukkit.broadcastMessage(color(getConfig().getString("settings.prefix", "&8[&bNovaBroadcast&8]")
                    + " &f" + message));
        } else {
            for (String line : lines) {
                Bukkit.broadcastMessage(color(applyPlaceholders(line, senderName, message)));
            }
        }

        if (getConfig().getBoolean("broadcast.sound-enabled", true)) {
            playSound();
        }
    }

    private String applyPlaceholders(String text, String senderName, String message) {
        if (text == null) return "";

        // {message} is replaced first, so placeholder names typed inside the message itself, such
        // as "{online}", are also expanded by the later replacements.
        return text
                .replace("{message}", message)
                .replace("{sender}", senderName)
                .replace("{online}", String.valueOf(Bukkit.getOnlinePlayers().size()))
                .replace("{max_players}", String.valueOf(Bukkit.getMaxPlayers()))
                .replace("{server_version}", Bukkit.getVersion())
                .replace("{tps}", getTps());
    }

    private void playSound() {
        Sound sound = getSound(getConfig().getString("broadcast.sound", "NOTE_PLING"));
        if (sound == null) return;

        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each player hears the sound at their own location at full volume and normal pitch,
            // so distance never mutes it.
            player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
        }
    }

    // Falls back to the modern pling sound when the configured name is unknown.
    private Sound getSound(String soundName) {
        if (soundName == null) return null;

        try {
            return Sound.valueOf(soundName);
        } catch (Exception ignored) {
        }

        try {
            return Sound.valueOf("BLOCK_NOTE_BLOCK_PLING");
        } catch (Exception ignored) {
        }

        return null;
    }

    private boolean has(CommandSender sender, String permission) {
        // An empty or blank permission grants access, and so does novabroadcast.admin for any
        // permission.
        if (permission == null || permission.trim().isEmpty()) return true;
        if (sender.hasPermission(permission) || sender.hasPermission("novabroadcast.admin")) return true;

        sender.sendMessage(color(getConfig().getString("settings.prefix", "&8[&bNovaBroadcast&8]")
                + " " + getConfig().getString("settings.no-permission", "&cYou do not have permission to use this command.")));
        return false;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Admins are told only after a check has already found a newer version; joining does not
        // start a new check.
        if (!getConfig().getBoolean("update-checker.notify-admins-on-join", true)) return;

        if (updateAvailable && event.getPlayer().hasPermission("novabroadcast.admin")) {
            sendUpdateMessage(event.getPlayer());
        }
    }

    private void checkForUpdates(boolean manual, CommandSender target) {
        // A manual check replies with a fixed, non-configurable message when the checker is off; a
        // startup check stays silent.
        if (!getConfig().getBoolean("update-checker.enabled", true)) {
            if (manual) {
                target.sendMessage(color("&cUpdate checker is disabled in config.yml."));
            }
            return;
        }

        if (manual) {
            target.sendMessage(color(getConfig().getString("settings.prefix", "&8[&bNovaBroadcast&8]")
                    + " " + getConfig().getString("update-checker.messages.checking", "&7Checking for updates...")));
        }

        // The network request runs off the main thread so a slow page cannot stall the server;
        // replies go back through runTask onto the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
            @Override
            public void run() {
                try {
                    latestVersion = fetchLatestVersion();
                    // Both fields are set before the main-thread reply is scheduled, so the reply
                    // and later info or join handling see the new result.
                    updateAvailable = latestVersion != null && isNewer(latestVersion, getDescription().getVersion());

                    Bukkit.getScheduler().runTask(NovaBroadcast.this, new Runnable() {
                        @Override
                        public void run() {
                            // When an update exists it is announced to the target even on a
                            // startup check, and otherwise only a manual check reports being up to
                            // date.
                            if (updateAvailable) {
                                sendUpdateMessage(target);
                            } else if (manual) {
                                target.sendMessage(color(getConfig().getString("settings.prefix", "&8[&bNovaBroadcast&8]")
                                        + " " + getConfig().getString("update-checker.messages.latest",
                                        "&aYou are using the latest version of NovaBroadcast.")));
                            }
                        }
                    });
                } catch (Exception ignored) {
                    if (manual) {
                        Bukkit.getScheduler().runTask(NovaBroadcast.this, new Runnable() {
                            @Override
                            public void run() {
                                target.sendMessage(color(getConfig().getString("settings.prefix", "&8[&bNovaBroadcast&8]")
                                        + " " + getConfig().getString("update-checker.messages.failed",
                                        "&cUnable to check for updates right now.")));
                            }
                        });
                    }
                }
            }
        });
    }

    // Reads the project page and takes the first number marked as a version in it.
    private String fetchLatestVersion() throws Exception {
        URL url = new URL(getHangarUrl());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Each timeout is six seconds, so connecting and each blocking read can each wait that
        // long before throwing into the caller's catch.
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestProperty("User-Agent", "NovaBroadcast UpdateChecker");

        StringBuilder html = new StringBuilder();
        String line;

        // The whole page is buffered in memory, one line per newline, so the regex can match
        // across the full text.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            while ((line = reader.readLine()) != null) {
                html.append(line).append('\n');
            }
        }

        // The leading word is required, so group 1 is the first dotted number after "version" or
        // "v", e.g. "2.4.1" in "v2.4.1", and other numbers on the page are skipped.
        Matcher matcher = Pattern.compile("(?i)\\b(?:version|v)\\s*([0-9]+\\.[0-9]+(?:\\.[0-9]+)*)")
                .matcher(html.toString());

        // Returns null when nothing matches, which leaves updateAvailable false and latestVersion
        // null.
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Compares parts numerically from left to right, so "2.10" against "2.9.1" is equal at 2 and
     * then 10 beats 9, giving true. Missing parts count as 0, so "2.4" against "2.4.0" gives
     * false, and equal versions also give false.
     */
    private boolean isNewer(String latest, String current) {
        String[] l = latest.split("\\.");
        String[] c = current.split("\\.");
        int max = Math.max(l.length, c.length);

        for (int i = 0; i < max; i++) {
            int li = i < l.length ? parseInt(l[i]) : 0;
            int ci = i < c.length ? parseInt(c[i]) : 0;

            if (li > ci) return true;
            if (li < ci) return false;
        }

        return false;
    }

    private int parseInt(String input) {
        try {
            // Non-digit characters are stripped first, so "1-SNAPSHOT" reads as 1; a part with no
            // digits becomes an empty string, whose parse failure yields 0.
            return Integer.parseInt(input.replaceAll("[^0-9]", ""));
        } catch (Exception ignored) {
            return 0;
        }
    }

    private void sendUpdateMessage(CommandSender sender) {
        // An empty or missing list sends nothing, so the update notice is silent unless the config
        // defines these lines.
        List<String> lines = getConfig().getStringList("update-checker.messages.available");

        for (String line : lines) {
            sender.sendMessage(color(line
                    .replace("{current}", getDescription().getVersion())
                    .replace("{latest}", latestVersion == null ? "Unknown" : latestVersion)
                    .replace("{url}", getHangarUrl())));
        }
    }

    private String getHangarUrl() {
        return getConfig().getString("update-checker.hangar-url", DEFAULT_HANGAR_URL);
    }

    // Spigot's TPS is read through reflection; servers without it report "N/A".
    private String getTps() {
        try {
            Method spigot = Bukkit.class.getMethod("spigot");
            Object spigotObj = spigot.invoke(null);
            Method getTps = spigotObj.getClass().getMethod("getTPS");
            double[] tps = (double[]) getTps.invoke(spigotObj);
            // Takes the first entry of the returned array, caps it at 20 and formats it to two
            // decimals, so 19.987 becomes "19.99" and 20.4 becomes "20.00".
            return new DecimalFormat("0.00").format(Math.min(20.0D, tps[0]));
        } catch (Exception ignored) {
            return "N/A";
        }
    }

    private String join(String[] array, int start) {
        StringBuilder builder = new StringBuilder();

        for (int i = start; i < array.length; i++) {
            // A single space goes between each pair of arguments and none at the start, so
            // ["a","b"] joins to "a b".
            if (i > start) builder.append(' ');
            builder.append(array[i]);
        }

        return builder.toString();
    }

    private String color(String text) {
        // A null input becomes an empty string before '&' color codes are turned into chat
        // formatting, so config lookups that return null print nothing rather than failing.
        return ChatColor.translateAlternateColorCodes('&', text == null ? "" : text);
    }
}
