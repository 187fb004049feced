package dev.che1s.woodworkingsaw;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import org.bukkit.Server;
import org.bukkit.entity.Player;

/**
 * The packaged plugin, with the named stand-in plugins, in the stand-in server in a folder of the
 * test's. What the server prints is kept for the test to read.
 */
final class TestServer implements AutoCloseable {
    /** English, and no background update check or bStats unless a test asks. */
    static final String CONFIG = "language: en_us\nupdate-checker:\n  enabled: false\nbstats:\n  enabled: false\n";

    final Path plugins;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final Server server;

    /** A null config keeps the config.yml that the folder holds, if any. */
    TestServer(Path root, String config, String... standIns) throws IOException {
        plugins = Files.createDirectories(root.resolve("plugins"));
        Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve("WoodworkingSaw.jar"), REPLACE_EXISTING);
        for (String standIn : standIns) {
            Files.copy(Path.of("stubs", standIn.toLowerCase(Locale.ROOT), "target", standIn + ".jar"),
                    plugins.resolve(standIn + ".jar"), REPLACE_EXISTING);
        }
        if (config != null) {
            writeFile("config.yml", config);
        }
        server = new Server(root, new PrintStream(output, true, UTF_8));
        server.start();
    }

    /** Writes a file of the plugin's data folder. */
    void writeFile(String name, String text) throws IOException {
        Files.createDirectories(plugins.resolve("WoodworkingSaw/" + name).getParent());
        Files.writeString(plugins.resolve("WoodworkingSaw/" + name), text);
    }

    void run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
    }

    String output() {
        return output.toString(UTF_8);
    }

    /** Waits up to ten seconds for the text to be printed. */
    void await(String text) throws InterruptedException {
        for (long end = System.nanoTime() + 10_000_000_000L; !output().contains(text); Thread.sleep(20)) {
            if (System.nanoTime() > end) {
                fail("'" + text + "' was not printed:\n" + output());
            }
        }
    }

    Player player(String name) {
        return server.getPlayerExact(name);
    }

    @Override
    public void close() {
        server.stop();
    }
}
