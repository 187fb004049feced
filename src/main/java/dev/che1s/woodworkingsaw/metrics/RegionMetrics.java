/*
 * Reports anonymous usage data to bStats by driving MetricsBase directly, with no scheduler-based
 * wrapper. The constructor first makes sure the shared bStats config file exists, creating it with
 * a random server UUID if needed. It then reads the opt-out and logging switches from that file
 * and hands MetricsBase callbacks for platform fields, the plugin version, the enabled check and
 * the loggers. shutdown stops the runner that the constructor started.
 */
package dev.che1s.woodworkingsaw.metrics;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.UUID;
import java.util.logging.Level;

import org.bstats.MetricsBase;
import org.bstats.json.JsonObjectBuilder;
import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * bStats reporter for Paper and its region-threaded forks. bStats submits from its own thread,
 * never through the main-thread scheduler, which region-threaded servers do not have.
 */
final class RegionMetrics {
    /**
     * Created in the constructor; shutdown passes through to it.
     */
    private final MetricsBase metrics;

    /** The server-wide bStats config, plugins/bStats/config.yml, is written on first use. */
    RegionMetrics(JavaPlugin plugin, int serviceId) {
        // The parent of the plugin's data folder is the plugins folder, so every plugin using
        // bStats shares this one file.
        File file = new File(plugin.getDataFolder().getParentFile(), "bStats/config.yml");
        try {
            // Only an absent file is written, so an existing file's UUID and opt-out choice are
            // kept across restarts.
            if (!file.exists()) {
                Files.createDirectories(file.getParentFile().toPath());
                Files.writeString(file.toPath(), "# bStats (https://bStats.org) collects anonymous usage data for plugin"
                        + " authors.\n# Set enabled to false to opt out for every plugin.\nenabled: true\nserverUuid: "
                        + UUID.randomUUID() + "\nlogFailedRequests: false\nlogSentData: false\nlogResponseStatusText: false\n");
            }
        } catch (IOException error) {
            // A failed directory or file write escapes the constructor unchecked, and no
            // MetricsBase is built.
            throw new UncheckedIOException(error);
        }
        // Keys missing from the file fall back to the defaults passed below; for example, enabled
        // defaults to true.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        // The null task submitter makes bStats collect data on its own thread, per the class
        // comment, and plugin::isEnabled stops reports once the plugin is disabled.
        metrics = new MetricsBase("bukkit", config.getString("serverUuid"), serviceId,
                config.getBoolean("enabled", true),
                RegionMetrics::appendPlatformData,
                service -> service.appendField("pluginVersion", plugin.getDescription().getVersion()),
                null,
                plugin::isEnabled,
                (message, error) -> plugin.getLogger().log(Level.WARNING, message, error),
                plugin.getLogger()::info,
                config.getBoolean("logFailedRequests", false),
                config.getBoolean("logSentData", false),
                config.getBoolean("logResponseStatusText", false),
                false);
    }

    /**
     * Runs on the bStats thread each time data is gathered, so these Bukkit calls happen off the
     * main thread.
     */
    private static void appendPlatformData(JsonObjectBuilder builder) {
        builder.appendField("playerAmount", Bukkit.getOnlinePlayers().size());
        // Sent as the number 1 or 0, not as a boolean.
        builder.appendField("onlineMode", Bukkit.getOnlineMode() ? 1 : 0);
        builder.appendField("bukkitVersion", Bukkit.getVersion());
        builder.appendField("bukkitName", Bukkit.getName());
        builder.appendField("javaVersion", System.getProperty("java.version"));
        builder.appendField("osName", System.getProperty("os.name"));
        builder.appendField("osArch", System.getProperty("os.arch"));
        builder.appendField("osVersion", System.getProperty("os.version"));
        builder.appendField("coreCount", Runtime.getRuntime().availableProcessors());
    }

    /**
     * Stops the bStats runner; PluginIT checks that its "bStats-Metrics" thread is gone
     * afterwards.
     */
    void shutdown() {
        metrics.shutdown();
    }
}
