/*
 * Runs the packaged plugin in a test server to check start-up files and log lines, help and tab
 * completion, and the update command against a local HTTP server. It also checks that bStats
 * starts and stops with the config.
 */
package dev.che1s.woodworkingsaw;

import static dev.che1s.woodworkingsaw.TestServer.CONFIG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginIT {
    @TempDir
    Path root;

    @Test
    void startWritesItsFilesAndLogsTheEnabledLine() throws Exception {
        try (TestServer server = new TestServer(root, CONFIG)) {
            // Both default files are written into the data folder on first start.
            assertTrue(Files.isRegularFile(server.plugins.resolve("WoodworkingSaw/transformations.yml")));
            assertTrue(Files.isRegularFile(server.plugins.resolve("WoodworkingSaw/lang/en_us.yml")));
            server.await("[WoodworkingSaw] WoodworkingSaw 1.0.17 enabled (language: en_us).");
            // Pale oak came after the stand-in server's game version.
            server.await("Skipped rules for 5 items this server version lacks: minecraft:pale_oak_log");
        }
    }

    @Test
    void helpAndTabCompletion() throws Exception {
        try (TestServer server = new TestServer(root, CONFIG)) {
            server.run("sawtable", "sawtable nonsense", "tab sawtable g", "join Alex", "tab sawtable give A",
                    "tab sawtable give Alex 1");
            // The -1 limit keeps a trailing empty piece, so the count equals the number of
            // matches: both "sawtable" and "sawtable nonsense" print the help.
            assertEquals(2, server.output().split("/sawtable give \\[player] \\[amount]", -1).length - 1);
            server.await("/sawtable update - check for a new version");
            // The partial argument "g" completes to give.
            server.await("tab: [give]\n");
            server.await("tab: [Alex]\n");
            // For the amount argument, 1 and 16 are suggested.
            server.await("tab: [1, 16]\n");
        }
    }

    @Test
    void updateTellsNewerUpToDateOrTheError() throws Exception {
        // The tag and status are atomic so that the HTTP handler thread sees the values the test
        // sets between commands.
        AtomicReference<String> tag = new AtomicReference<>("1.0.18");
        AtomicInteger status = new AtomicInteger(200);
        // Port 0 lets the OS pick a free port, which is then read back when building the endpoint.
        HttpServer releases = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        releases.createContext("/", exchange -> {
            byte[] body = ("{\"tag_name\":\"" + tag.get() + "\",\"draft\":false,\"prerelease\":false}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status.get(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        releases.start();
        String endpoint = "http://localhost:" + releases.getAddress().getPort() + "/latest";
        // No update-checker.enabled key here, so its default of true starts a check at start-up
        // against the local endpoint.
        try (TestServer server = new TestServer(root, "language: en_us\nupdate-checker:\n  endpoint: " + endpoint)) {
            // The served answer has no html_url, so the printed link is the client's fallback
            // release page.
            server.await("[WoodworkingSaw] WoodworkingSaw 1.0.18 is out (you run 1.0.17): "
                    + "https://github.com/example-dev/WoodworkingSaw/releases/latest");
            server.run("join Alex op", "as Alex sawtable update");
            server.await("[Alex] [Saw Table] WoodworkingSaw 1.0.18 is out");
            // After the leading v is stripped, "v1.0.17" compares equal to the running 1.0.17,
            // which means up to date.
            tag.set("v1.0.17");
            server.run("sawtable update");
            server.await("[Saw Table] WoodworkingSaw 1.0.17 is up to date.");
            // An HTTP 500 turns into the update-failed message, carrying the client's error text.
            status.set(500);
            server.run("sawtable update");
            server.await("[Saw Table] Update check failed: GitHub update check returned HTTP 500");
            server.run("join Bob", "as Bob sawtable update");
            // A player without op lacks the permission to check.
            server.await("[Bob] [Saw Table] You may not check for updates.");
        } finally {
            // In finally, so the port is released even when an await fails.
            releases.stop(0);
        }
    }

    @Test
    void metricsRunWhileEnabledAndStopOnReloadWithThemOff() throws Exception {
        // No bstats key is set, so metrics run.
        try (TestServer server = new TestServer(root, "language: en_us\nupdate-checker:\n  enabled: false")) {
            // The shared bStats file holds a generated server UUID after the first start.
            assertTrue(Files.readString(server.plugins.resolve("bStats/config.yml")).contains("serverUuid: "));
            assertTrue(metricsRunning(), "bStats is not running");
            server.writeFile("config.yml", CONFIG);
            server.run("sawtable reload");
            // Shutdown happens on another thread, so this polls up to 100 times 20 ms, about two
            // seconds, before checking.
            for (int i = 0; i < 100 && metricsRunning(); i++) {
                Thread.sleep(20);
            }
            assertTrue(!metricsRunning(), "bStats still runs");
        }
    }

    /**
     * Detects bStats by its thread name among all live threads.
     */
    private static boolean metricsRunning() {
        return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().equals("bStats-Metrics"));
    }
}
