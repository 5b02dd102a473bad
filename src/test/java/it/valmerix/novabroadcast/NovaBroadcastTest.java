/*
 * Runs the NovaBroadcast plug-in on a StandInServer and checks what it prints: each test enables
 * it from the jar's config.yml, with the update page pointed at a local HTTP server that serves
 * the text in page. The test then sends commands as the console or as joined players and compares
 * the captured standard output. Log records are copied into the same output, so log lines and chat
 * lines can be checked in one string. Work the plug-in puts in the scheduler's main-thread queue
 * runs only when runUntil drains it. The order is fixed: the constructor registers the page
 * handler, start redirects output and starts HTTP, and enable loads the plug-in.
 */
package it.valmerix.novabroadcast;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Bukkit;
import org.bukkit.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NovaBroadcastTest {

    /**
     * Held in a static field so that Logger.getLogger returns this same instance to
     * JavaPlugin.init, which asks for a logger by the plug-in's name. When that name is
     * NovaBroadcast, the filter set here sees the plug-in's log calls.
     */
    private static final Logger LOG = Logger.getLogger("NovaBroadcast");
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    /**
     * Port 0 lets the system pick a free port, and url is built from the port actually bound, so
     * it must be initialised after http.
     */
    private final HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/NovaBroadcast";
    /**
     * Volatile because the handler reads it on the HTTP server's threads while the test thread
     * changes it between checks.
     */
    private volatile String page; // the update page answers 404 while null
    private StandInServer server;
    @TempDir
    Path dir;

    NovaBroadcastTest() throws Exception {
        http.createContext("/", exchange -> {
            // String.valueOf(null) gives "null", so a 404 reply still carries a four-byte body.
            byte[] body = String.valueOf(page).getBytes(UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @BeforeEach
    void start() {
        System.setOut(new PrintStream(out, true, UTF_8));
        // The filter always returns true, since append returns the stream and never null, so
        // records still reach their handlers. Its side effect writes the raw message text, without
        // formatting or filled parameters, into out.
        LOG.setFilter(record -> System.out.append(record.getMessage()).append('\n') != null); // logged lines are output too
        // JUnit makes a new instance for each test, so each test starts its own HttpServer exactly
        // once.
        http.start();
    }

    @AfterEach
    void stop() {
        http.stop(0);
        System.setOut(stdout);
    }

    /** Enables the plug-in as the server does, the jar's config.yml pointed at the test's page and edited in (old, new) pairs. */
    private void enable(String... edits) throws Exception {
        // The path is relative, so tests must run from the project root. Swapping in url sends
        // both the update check and the credits link to the local page.
        String config = Files.readString(Path.of("src/main/resources/config.yml")).replace("https://hangar.papermc.io/exampledev/NovaBroadcast", url);
        // Edits come in pairs and each replace changes every match; an odd count throws
        // ArrayIndexOutOfBoundsException. For example, ("check-on-startup: true",
        // "check-on-startup: false") turns off the check made at enable.
        for (int i = 0; i < edits.length; i += 2) config = config.replace(edits[i], edits[i + 1]);
        byte[] jarConfig = config.getBytes(UTF_8);
        server = new StandInServer();
        // Only config.yml is replaced; plugin.yml and the classes still come from the parent
        // loader. saveDefaultConfig therefore copies the edited text to
        // dir/NovaBroadcast/config.yml.
        server.load(new ClassLoader(getClass().getClassLoader()) {
            @Override
            public InputStream getResourceAsStream(String name) {
                return name.equals("config.yml") ? new ByteArrayInputStream(jarConfig) : super.getResourceAsStream(name);
            }
        }, dir.toFile());
    }

    /** What the console and the players received, colour codes left out. */
    private String output() {
        // Drops a section sign together with the character after it, which removes the codes that
        // translateAlternateColorCodes produces.
        return out.toString(UTF_8).replaceAll("\u00a7.", "");
    }

    private void console(String command) {
        server.dispatch(Bukkit.getConsoleSender(), command);
    }

    /**
     * Edits the copy on disk that enable wrote, then has the plug-in reread it through its reload
     * command.
     */
    private void editConfig(String old, String now) throws Exception {
        Path config = dir.resolve("NovaBroadcast/config.yml");
        Files.writeString(config, Files.readString(config).replace(old, now));
        console("novabroadcast reload");
    }

    /** Runs the main thread's tasks until the output holds the text, for ten seconds at most. */
    private void runUntil(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!output().contains(text)) {
            // Math.max keeps each wait at 1 ms or more. Once the deadline has passed, a poll that
            // finds no task fails the assertion and shows the current output.
            assertTrue(Bukkit.getScheduler().runNext(Math.max(1, end - System.currentTimeMillis())), "no " + text + " in " + output());
        }
    }

    private String available(String to) {
        // The prefix is "" for console lines and "[Admin] " for lines a player receives.
        return to + "NovaBroadcast has an update!\n" + to + "Current version: 1.0.0 | Latest version: 2.0.0\n" + to + "Download: " + url + "\n";
    }

    @Test
    void enableWritesTheDefaultConfigAndTellsTheConsoleOfAnUpdate() throws Exception {
        page = "<h1>NovaBroadcast</h1> Version 2.0.0";
        enable();
        assertTrue(Files.readString(dir.resolve("NovaBroadcast/config.yml")).contains("hangar-url: \"" + url));
        assertTrue(output().contains("NovaBroadcast enabled. Developed by exampledev."));
        runUntil(available(""));
    }

    @Test
    void helpWithoutArgumentsOrAsSubcommand() throws Exception {
        enable();
        console("novabroadcast");
        console("novabroadcast HELP");
        // Two occurrences of the help line split the output into three pieces: one from the bare
        // command and one from HELP, which shows the subcommand is matched regardless of case.
        assertEquals(3, output().split("/novabroadcast reload - Reload config").length);
    }

    @Test
    void reloadRereadsTheConfigFromDisk() throws Exception {
        enable();
        editConfig("Configuration reloaded successfully.", "Read again.");
        // The reply uses the edited text, so reload must have read the file again rather than kept
        // the loaded values.
        assertTrue(output().endsWith("[NovaBroadcast] Read again.\n"));
    }

    @Test
    void infoShowsVersionsPlayersAndChecker() throws Exception {
        enable();
        server.join("Steve");
        console("novabroadcast info");
        // 1/20 is one joined player against the fixed maximum of 20 that Bukkit.getMaxPlayers
        // gives here.
        assertTrue(output().contains("v1.0.0\nServer: " + Bukkit.getVersion()
                + "\nOnline Players: 1/20\nUpdate Checker: Enabled\nLatest Version: Not checked\n"));
    }

    @Test
    void creditsShowTheConfiguredPage() throws Exception {
        enable();
        console("novabroadcast credits");
        assertTrue(output().contains("v1.0.0\nDeveloped by exampledev\nHangar: " + url + "\n"));
    }

    @Test
    void updateCheckReportsANewerVersion() throws Exception {
        page = "Paper 1.21 - v2.0.0";
        // With the startup check off, only the command's check prints, so endsWith can pin the
        // whole tail of the output.
        enable("check-on-startup: true", "check-on-startup: false");
        console("novabroadcast updatecheck");
        runUntil("Download");
        assertTrue(output().endsWith("[NovaBroadcast] Checking for updates...\n" + available("")));
    }

    @Test
    void updateCheckTellsLatestFailedAndDisabled() throws Exception {
        // "1.0" against the current 1.0.0 is not newer, as the isNewer test below also shows for
        // 1.2.0 and 1.2.
        page = "version 1.0";
        enable("check-on-startup: true", "check-on-startup: false");
        console("novabroadcast updatecheck");
        runUntil("[NovaBroadcast] You are using the latest version of NovaBroadcast.");
        // A null page makes the handler answer 404, so the next check fails.
        page = null;
        console("novabroadcast updatecheck");
        runUntil("[NovaBroadcast] Unable to check for updates right now.");
        // The leading newline and two-space indent match only an indented enabled key.
        editConfig("\n  enabled: true", "\n  enabled: false");
        console("novabroadcast updatecheck");
        // No runUntil is needed here, because the disabled reply is sent at once, before any check
        // is started.
        assertTrue(output().endsWith("Update checker is disabled in config.yml.\n"));
    }

    @Test
    void versionsCompareAsNumbersPartByPart() throws Exception {
        // isNewer is private, so it is reached by reflection.
        Method isNewer = NovaBroadcast.class.getDeclaredMethod("isNewer", String.class, String.class);
        isNewer.setAccessible(true);
        // 10 is greater than 9 as a number, although "10" sorts before "9" as text.
        assertEquals(true, isNewer.invoke(new NovaBroadcast(), "1.10", "1.9"));
        assertEquals(false, isNewer.invoke(new NovaBroadcast(), "1.2.0", "1.2"));
    }

    @Test
    void broadcastSendsEachFormatLineAndTheFallbackSound() throws Exception {
        enable();
        server.join("Steve");
        console("novabroadcast Hello world");
        String version = Bukkit.getVersion();
        // Each format line reaches the console first and then each player, in the order
        // Bukkit.broadcastMessage uses; the sound comes after all the lines.
        assertTrue(output().endsWith("""
                [Announcement] Hello world
                [Steve] [Announcement] Hello world
                From Console - Players: 1/20
                [Steve] From Console - Players: 1/20
                Server: %s - TPS: N/A
                [Steve] Server: %s - TPS: N/A
                [Steve] hears BLOCK_NOTE_BLOCK_PLING
                """.formatted(version, version)));
    }

    @Test
    void emptyFormatSendsOnePrefixedLineWithTheConfiguredSound() throws Exception {
        // The empty list takes the place of format, and the items that followed it now belong to
        // the unused key. NOTE_PLING is swapped for a name that Sound defines.
        enable("  format:\n", "  format: []\n  unused:\n", "NOTE_PLING", "ENTITY_PLAYER_LEVELUP");
        // Steve holds only novabroadcast.use, which is enough to broadcast.
        server.dispatch(server.join("Steve", "novabroadcast.use"), "novabroadcast Hi all");
        assertTrue(output().endsWith("\n[NovaBroadcast] Hi all\n[Steve] [NovaBroadcast] Hi all\n[Steve] hears ENTITY_PLAYER_LEVELUP\n"));
    }

    @Test
    void permissionRefusesAndTellsWhileAdminPasses() throws Exception {
        enable();
        // Guest has no permissions, because Player.hasPermission looks only at the list given to
        // join.
        server.dispatch(server.join("Guest"), "novabroadcast reload");
        server.dispatch(server.join("Admin", "novabroadcast.admin"), "novabroadcast reload");
        assertTrue(output().endsWith("\n[Guest] [NovaBroadcast] You do not have permission to use this command.\n"
                + "[Admin] [NovaBroadcast] Configuration reloaded successfully.\n"));
    }

    @Test
    void joiningAdminIsToldOfTheUpdateAndOthersAreNot() throws Exception {
        // The startup check is left on, so the update is known before anyone joins.
        page = "v2.0.0";
        enable();
        runUntil(available(""));
        server.join("Guest", "novabroadcast.use");
        server.join("Admin", "novabroadcast.admin");
        assertTrue(output().endsWith("\n" + available("") + available("[Admin] ")));
    }
}
