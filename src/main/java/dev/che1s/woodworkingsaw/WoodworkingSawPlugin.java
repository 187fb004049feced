/*
 * Plugin entry point that wires the services together. onEnable writes the default files, loads
 * the language, builds TransformService and publishes its rules, starts metrics and update
 * checking, then sets up the CraftEngine bridge and resource pack before registering the command.
 * The language must load first because later steps log through it, and TransformService must exist
 * before the bridge registers it as the interaction handler. reloadEverything repeats the
 * config-driven steps in place. If CraftEngine setup fails, craftEngine stays null and the rest of
 * the plugin still runs.
 */
package dev.che1s.woodworkingsaw;

import dev.che1s.woodworkingsaw.i18n.LanguageManager;
import dev.che1s.woodworkingsaw.metrics.MetricsService;
import dev.che1s.woodworkingsaw.update.UpdateChecker;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class WoodworkingSawPlugin extends JavaPlugin {
    static final String CUSTOM_ITEM_ID = "woodworkingsaw:saw_table";
    static final String CUSTOM_BLOCK_ID = "woodworkingsaw:saw_table";

    private LanguageManager language;
    private TransformService transformService;
    private CraftEngineBridge craftEngine;
    private CerRecipePublisher cerRecipes;
    private MetricsService metrics;
    private UpdateChecker updates;
    private Path importedPackPath;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // With replace set to false, an existing transformations.yml is left untouched.
        saveResource("transformations.yml", false);

        language = new LanguageManager(this);
        language.saveDefaults();
        language.load(getConfig().getString("language", "zh_CN"));
        transformService = new TransformService(this, language);
        cerRecipes = new CerRecipePublisher(this);
        // The publisher is registered as a listener before it publishes the initial rules.
        Bukkit.getPluginManager().registerEvents(cerRecipes, this);
        cerRecipes.publish(transformService.effectiveRules());

        metrics = new MetricsService(this);
        metrics.reload();
        updates = new UpdateChecker(this);
        updates.reload();

        initialiseCraftEngine();

        SawTableCommand command = new SawTableCommand(this, transformService, language);
        // getCommand returns null when the command is not declared in plugin.yml, and this guard
        // avoids a crash in that case.
        if (getCommand("sawtable") != null) {
            getCommand("sawtable").setExecutor(command);
            getCommand("sawtable").setTabCompleter(command);
        }
        getLogger().info(language.text("logs.enabled",
                "version", getDescription().getVersion(), "language", language.locale()));
    }

    @Override
    public void onDisable() {
        // Each service is null-checked because onDisable can run after onEnable stopped partway.
        if (updates != null) {
            updates.shutdown();
        }
        if (cerRecipes != null) {
            cerRecipes.shutdown();
        }
        if (metrics != null) {
            metrics.shutdown();
        }
    }

    /**
     * Catches I/O, reflection and linkage errors, such as CraftEngine classes being absent. Any of
     * them, even one thrown after create succeeded, leaves craftEngine null, which the command
     * checks.
     */
    private void initialiseCraftEngine() {
        try {
            craftEngine = CraftEngineBridge.create(this);
            craftEngine.registerInteractionListener(transformService);
            // Resource install is on by default. A changed pack and detected differences each
            // notify admins; otherwise only a log line is written.
            if (getConfig().getBoolean("craftengine.auto-install", true)) {
                ResourceInstaller.InstallResult result = new ResourceInstaller(this).install();
                importedPackPath = result.packDirectory();
                if (result.changed()) {
                    notifyResourceUploaded(result.packDirectory());
                } else if (!result.differences().isEmpty()) {
                    notifyResourceDiff(result.differences());
                } else {
                    getLogger().info(language.text("logs.resource-up-to-date"));
                }
            }
        } catch (IOException | ReflectiveOperationException | LinkageError exception) {
            getLogger().severe(language.text("logs.init-failed", "error", String.valueOf(exception.getMessage())));
            exception.printStackTrace();
            craftEngine = null;
        }
    }

    /**
     * Reloads the config first so the language and every later step read the new values. Unlike
     * startup, it keeps the existing CraftEngine bridge and lets install errors propagate to the
     * reload command, which reports them.
     */
    void reloadEverything() throws IOException, ReflectiveOperationException {
        reloadConfig();
        language.load(getConfig().getString("language", "zh_CN"));
        transformService.reloadSettings();
        if (cerRecipes != null) {
            cerRecipes.publish(transformService.effectiveRules());
        }
        metrics.reload();
        if (updates != null) {
            updates.reload();
        }
        if (!getConfig().getBoolean("craftengine.auto-install", true)) {
            return;
        }
        ResourceInstaller.InstallResult result = new ResourceInstaller(this).install();
        importedPackPath = result.packDirectory();
        if (result.changed()) {
            notifyResourceUploaded(result.packDirectory());
        } else if (!result.differences().isEmpty()) {
            notifyResourceDiff(result.differences());
        }
    }

    private void notifyResourceUploaded(Path packDirectory) {
        notifyAdmins("logs.resource-uploaded", "messages.resource-uploaded",
                "path", packDirectory.toString());
    }

    private void notifyResourceDiff(List<String> differences) {
        notifyAdmins("logs.resource-diff", "messages.resource-diff",
                "files", String.join(", ", differences));
    }

    /**
     * Logs the text under logKey once, then sends the message under messageKey to each online
     * player holding woodworkingsaw.admin, filling in one placeholder.
     */
    private void notifyAdmins(String logKey, String messageKey, String argName, String argValue) {
        getLogger().info(language.text(logKey, argName, argValue));
        String message = language.message(messageKey, argName, argValue);
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("woodworkingsaw.admin")) {
                player.sendMessage(message);
            }
        }
    }

    TransformService transformService() {
        return transformService;
    }

    CraftEngineBridge craftEngine() {
        return craftEngine;
    }

    Path importedPackPath() {
        return importedPackPath;
    }

    public LanguageManager language() {
        return language;
    }

    UpdateChecker updates() {
        return updates;
    }
}
