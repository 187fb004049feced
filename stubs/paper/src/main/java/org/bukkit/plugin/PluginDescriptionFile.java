package org.bukkit.plugin;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/** Stand-in for Paper's PluginDescriptionFile: what plugin.yml says. */
public final class PluginDescriptionFile {
    private final YamlConfiguration yaml;

    public PluginDescriptionFile(YamlConfiguration yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        return yaml.getString("name");
    }

    public String getVersion() {
        return yaml.getString("version");
    }

    public String getMain() {
        return yaml.getString("main");
    }

    public List<?> getDepend() {
        return list("depend");
    }

    public List<?> getSoftDepend() {
        return list("softdepend");
    }

    /** Command name to its settings (usage, ...). */
    public Map<?, ?> getCommands() {
        return yaml.get("commands") instanceof Map<?, ?> map ? map : Map.of();
    }

    /** Permission name to its settings (default: true, false, op or not op). */
    public Map<?, ?> getPermissions() {
        return yaml.get("permissions") instanceof Map<?, ?> map ? map : Map.of();
    }

    private List<?> list(String key) {
        List<?> list = yaml.getList(key);
        return list == null ? List.of() : list;
    }
}
