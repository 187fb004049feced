/*
 * Sections come back from get as SnakeYAML's Maps, not as Paper's ConfigurationSection.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for Paper's YamlConfiguration: YAML read by SnakeYAML, values reached by dotted paths. */
public class YamlConfiguration {
    private Map<?, ?> root = Map.of();

    /** A missing or broken file gives an empty configuration, as on a server (which logs it). */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration configuration = new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            configuration.load(reader);
        } catch (IOException | RuntimeException error) {
            configuration.root = Map.of();
        }
        return configuration;
    }

    public void load(Reader reader) {
        Object data = new Yaml().load(reader);
        root = data instanceof Map<?, ?> map ? map : Map.of();
    }

    public Object get(String path) {
        Object value = root;
        for (String part : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> map)) {
                return null;
            }
            // Keys are matched as Strings, so a key that SnakeYAML reads as a number, such as 1:,
            // is never found, whereas Paper turns every key into a string.
            value = map.get(part);
        }
        return value;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    /** Deep keys come as dotted paths, sections before what they hold. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect(root, "", deep, keys);
        return keys;
    }

    private static void collect(Map<?, ?> section, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<?, ?> entry : section.entrySet()) {
            String key = prefix + entry.getKey();
            keys.add(key);
            if (deep && entry.getValue() instanceof Map<?, ?> child) {
                collect(child, key + ".", true, keys);
            }
        }
    }
}
