/*
 * Loads translated message strings for the plugin and formats them for chat and action bars.
 * saveDefaults writes each bundled locale file into the data folder's lang directory without
 * replacing existing files. load resolves the requested language through LocaleResolver and merges
 * the bundled English strings, the bundled target strings and the target file on disk into one
 * unmodifiable map, with later sources overriding earlier ones. The text, message and actionBar
 * lookups fill {name} placeholders from name/value argument pairs, and the last two also convert &
 * and &#rrggbb color codes.
 */
package dev.che1s.woodworkingsaw.i18n;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class LanguageManager {
    /**
     * Group 1 is the placeholder name that format looks up among the argument pairs.
     */
    private static final Pattern ARGUMENT = Pattern.compile("\\{([a-zA-Z0-9_-]+)}");
    private static final Pattern HEX_COLOR = Pattern.compile("&#([0-9a-fA-F]{6})");
    private final JavaPlugin plugin;
    private volatile String locale = LocaleResolver.DEFAULT_LOCALE;
    /**
     * Replaced whole by load with a fully built copy; before the first load it is empty, so every
     * lookup returns the key itself.
     */
    private volatile Map<String, String> text = Map.of();

    public LanguageManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void saveDefaults() {
        File folder = new File(plugin.getDataFolder(), "lang");
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("Could not create the language directory.");
            return;
        }
        for (String locale : LocaleResolver.BUNDLED_LOCALES) {
            File file = new File(folder, locale + ".yml");
            if (file.exists()) continue;
            // An existing file is never overwritten, so edits survive restarts; an older
            // mixed-case file is copied first and takes precedence over the bundled text.
            migrateLegacyFile(folder, locale, file);
            if (file.exists()) continue;
            try (InputStream stream = plugin.getResource(bundledResource(locale))) {
                // A locale with no bundled resource is skipped, and copy errors are swallowed,
                // leaving that locale without a disk file.
                if (stream != null) Files.copy(stream, file.toPath());
            } catch (Exception ignored) {
            }
        }
    }

    public void load(String requested) {
        String target;
        // Null also counts as auto, because normalize maps it to auto.
        if (LocaleResolver.isAuto(requested)) {
            target = LocaleResolver.detectServerLocale(
                    Locale.getDefault(),
                    System.getenv());
        } else {
            String known = LocaleResolver.knownLocale(requested);
            String custom = LocaleResolver.normalize(requested);
            File customFile = new File(plugin.getDataFolder(), "lang/" + custom + ".yml");
            if (known != null) {
                target = known;
            } else if (LocaleResolver.isSafeCustomName(requested) && customFile.isFile()) {
                target = custom;
            } else {
                plugin.getLogger().warning("Unsupported language '" + requested + "', falling back to "
                        + LocaleResolver.DEFAULT_LOCALE + ".yml.");
                target = LocaleResolver.DEFAULT_LOCALE;
            }
        }
        Map<String, String> merged = new HashMap<>();
        // English goes first so any key missing from the target still resolves to English text;
        // the disk file is merged last and wins.
        mergeResource(merged, LocaleResolver.DEFAULT_LOCALE);
        mergeResource(merged, target);
        File file = new File(plugin.getDataFolder(), "lang/" + target + ".yml");
        if (file.exists()) {
            YamlConfiguration disk = YamlConfiguration.loadConfiguration(file);
            mergeConfiguration(merged, disk);
        }
        locale = target;
        text = Map.copyOf(merged);
    }

    public String locale() {
        return locale;
    }

    public String text(String key, String... arguments) {
        return format(text.getOrDefault(key, key), arguments);
    }

    /**
     * Adds a prefix/value pair after the caller's pairs; format keeps the last value per name, so
     * {prefix} always expands to messages.prefix.
     */
    public String message(String key, String... arguments) {
        String[] values = new String[arguments.length + 2];
        System.arraycopy(arguments, 0, values, 0, arguments.length);
        values[arguments.length] = "prefix";
        values[arguments.length + 1] = text.getOrDefault("messages.prefix", "");
        // Colors are converted after substitution, so codes inside the prefix and the argument
        // values are converted too.
        return translateColors(format(text.getOrDefault(key, key), values));
    }

    public String actionBar(String key, String... arguments) {
        return translateColors(format(text.getOrDefault(key, key), arguments));
    }

    /**
     * Hex codes go first: "&#ff8800" becomes §x§f§f§8§8§0§0, then ChatColor turns the remaining
     * codes such as &a into §a.
     */
    public static String translateColors(String text) {
        Matcher matcher = HEX_COLOR.matcher(text);
        StringBuffer buffer = new StringBuffer();
        while (matcher.find()) {
            StringBuilder replacement = new StringBuilder("§x");
            for (char c : matcher.group(1).toCharArray()) replacement.append('§').append(c);
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(replacement.toString()));
        }
        matcher.appendTail(buffer);
        return ChatColor.translateAlternateColorCodes('&', buffer.toString());
    }

    /**
     * A trailing unpaired argument is ignored, an unknown placeholder is left as written and a
     * null value becomes empty; "Hi {player} {x}" with "player","P1" gives "Hi P1 {x}".
     */
    private static String format(String template, String... arguments) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i + 1 < arguments.length; i += 2) values.put(arguments[i], arguments[i + 1]);
        Matcher matcher = ARGUMENT.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // Quoting makes $ and \ in values literal text rather than group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(
                    values.containsKey(matcher.group(1))
                            ? Objects.toString(values.get(matcher.group(1)), "")
                            : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private void mergeResource(Map<String, String> merged, String locale) {
        YamlConfiguration bundled = readResource(bundledResource(locale));
        if (bundled != null) mergeConfiguration(merged, bundled);
    }

    private static void mergeConfiguration(Map<String, String> merged, YamlConfiguration source) {
        // Deep keys give dotted paths such as messages.prefix; section nodes and non-string values
        // are skipped.
        for (String key : source.getKeys(true)) {
            if (source.isString(key)) merged.put(key, source.getString(key));
        }
    }

    private YamlConfiguration readResource(String name) {
        try (InputStream stream = plugin.getResource(name)) {
            if (stream == null) return null;
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
            return yaml;
        } catch (Exception error) {
            // A bundled file that fails to parse makes load throw instead of falling back.
            throw new IllegalStateException("Failed to load bundled resource: " + name, error);
        }
    }

    /**
     * Only the two default locales use mixed-case resource names; de maps to lang/de.yml.
     */
    private static String bundledResource(String locale) {
        return switch (locale) {
            case "en_us" -> "lang/en_US.yml";
            case "zh_cn" -> "lang/zh_CN.yml";
            default -> "lang/" + locale + ".yml";
        };
    }

    /**
     * Copies rather than moves the old file; a failed copy leaves the target absent, so
     * saveDefaults writes the bundled file instead.
     */
    private static void migrateLegacyFile(File folder, String locale, File target) {
        String legacy = switch (locale) {
            case "en_us" -> "en_US.yml";
            case "zh_cn" -> "zh_CN.yml";
            default -> null;
        };
        if (legacy == null) return;
        File source = new File(folder, legacy);
        if (!source.isFile()) return;
        try {
            Files.copy(source.toPath(), target.toPath());
        } catch (Exception ignored) {
        }
    }
}
