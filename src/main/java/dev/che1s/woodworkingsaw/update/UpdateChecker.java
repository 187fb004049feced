package dev.che1s.woodworkingsaw.update;

import dev.che1s.woodworkingsaw.WoodworkingSawPlugin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;

/**
 * Asks for the newest release off the server thread: in the background on start and reload when
 * update-checker.enabled is on, and whenever an admin runs /sawtable update.
 */
public final class UpdateChecker {
    private final WoodworkingSawPlugin plugin;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "WoodworkingSaw-update-checker");
        thread.setDaemon(true);
        return thread;
    });
    private volatile GitHubReleaseClient client = new GitHubReleaseClient();

    public UpdateChecker(WoodworkingSawPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * update-checker.endpoint, when set, is asked in place of GitHub's releases API, e.g. a copy
     * of it served on this machine.
     */
    public void reload() {
        String endpoint = plugin.getConfig().getString("update-checker.endpoint", "").trim();
        client = endpoint.isEmpty() ? new GitHubReleaseClient()
                : new GitHubReleaseClient(uri -> (HttpURLConnection) URI.create(endpoint).toURL().openConnection());
        if (plugin.getConfig().getBoolean("update-checker.enabled", true)) {
            worker.execute(() -> check((key, arguments) -> plugin.getLogger().log(
                    key.equals("update-failed") ? Level.WARNING : Level.INFO,
                    plugin.language().text("logs." + key, arguments))));
        }
    }

    public void request(CommandSender sender) {
        worker.execute(() -> check((key, arguments) ->
                sender.sendMessage(plugin.language().message("messages." + key, arguments))));
    }

    public void shutdown() {
        worker.shutdownNow();
    }

    /** Tells one of update-available, update-latest (also when nothing is published) or update-failed. */
    private void check(BiConsumer<String, String[]> tell) {
        String current = plugin.getDescription().getVersion();
        try {
            Optional<GitHubReleaseClient.Release> latest = client.fetchLatest();
            if (latest.isPresent() && ReleaseVersion.compare(latest.get().version(), current) > 0) {
                tell.accept("update-available", new String[] {
                        "version", latest.get().version(), "current", current, "url", latest.get().url()});
            } else {
                tell.accept("update-latest", new String[] {"version", current});
            }
        } catch (IOException | RuntimeException error) {
            tell.accept("update-failed", new String[] {"error", String.valueOf(error.getMessage())});
        }
    }
}
