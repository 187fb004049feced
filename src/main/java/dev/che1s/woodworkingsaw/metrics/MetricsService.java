/*
 * Starts or stops a RegionMetrics reporter to match the bstats.enabled setting, which defaults to
 * on; both methods are synchronized so they never overlap.
 */
package dev.che1s.woodworkingsaw.metrics;

import dev.che1s.woodworkingsaw.WoodworkingSawPlugin;

public final class MetricsService {
    public static final int SERVICE_ID = 0;

    private final WoodworkingSawPlugin plugin;
    private RegionMetrics reporter;

    public MetricsService(WoodworkingSawPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void reload() {
        if (!plugin.getConfig().getBoolean("bstats.enabled", true)) {
            shutdown();
            return;
        }
        // An existing reporter is kept, so repeated reloads create only one.
        if (reporter != null) return;
        try {
            reporter = new RegionMetrics(plugin, SERVICE_ID);
        } catch (RuntimeException error) {
            plugin.getLogger().warning(plugin.language().text(
                    "logs.metrics-failed", "error", error.toString()));
        }
    }

    public synchronized void shutdown() {
        if (reporter != null) reporter.shutdown();
        reporter = null;
    }
}
