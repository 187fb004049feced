/*
 * Turns the item a player holds into another material, following rules read from
 * transformations.yml in the data folder plus feedback toggles from the main config.
 * reloadSettings rebuilds the rule map and swaps it in with one volatile write, and handle reads
 * whichever map is current on each interaction. handle checks permission, a matching rule, the
 * stack size and a per-player debounce. It then converts one unit, or as many units as the stack
 * allows when the player sneaks and sneak-all is on. Output that cannot stay in the held slot goes
 * to the inventory or is dropped.
 */
package dev.che1s.woodworkingsaw;

import dev.che1s.woodworkingsaw.i18n.LanguageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.SoundCategory;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class TransformService {
    /**
     * Debounce window of 120 ms, expressed in nanoseconds.
     */
    private static final long DUPLICATE_WINDOW_NANOS = 120_000_000L;

    /**
     * inputAmount items of source become outputAmount items of target per conversion unit.
     */
    record Rule(Material source, Material target, int inputAmount, int outputAmount) {
    }

    /**
     * unavailableItems holds configured identifiers that did not resolve to a Material, kept for
     * the log summary.
     */
    record RuleBuild(Map<Material, Rule> rules, List<String> unavailableItems) {
    }

    private final WoodworkingSawPlugin plugin;
    private final LanguageManager language;
    private volatile Map<Material, Rule> transformations = Map.of();
    /**
     * Time of the last accepted conversion per player UUID, compared against System.nanoTime.
     */
    private final Map<UUID, Long> recentActions = new ConcurrentHashMap<>();
    private volatile boolean sneakAll;
    private volatile boolean sound;
    private volatile boolean actionBar;

    TransformService(WoodworkingSawPlugin plugin, LanguageManager language) {
        this.plugin = plugin;
        this.language = language;
        reloadSettings();
    }

    void reloadSettings() {
        sneakAll = plugin.getConfig().getBoolean("transform.sneak-all", true);
        sound = plugin.getConfig().getBoolean("feedback.sound", true);
        actionBar = plugin.getConfig().getBoolean("feedback.action-bar", true);

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(transformFile());
        // If the file has no "rules" list, getList returns null and the rule map becomes empty.
        RuleBuild build = buildTransformRules(yaml.getList("rules"));
        transformations = build.rules();
        if (!build.unavailableItems().isEmpty()) {
            // At most eight identifiers are logged; for example, 10 unavailable entries log the
            // first eight followed by ", ...".
            List<String> examples = build.unavailableItems().subList(0, Math.min(8, build.unavailableItems().size()));
            String suffix = build.unavailableItems().size() > examples.size() ? ", ..." : "";
            plugin.getLogger().info(language.text("logs.transform-version-skipped",
                    "count", Integer.toString(build.unavailableItems().size()),
                    "items", String.join(", ", examples) + suffix));
        }
    }

    private File transformFile() {
        return new File(plugin.getDataFolder(), "transformations.yml");
    }

    static Map<Material, Rule> buildTransformMap(List<?> rules) {
        return buildTransformRules(rules).rules();
    }

    static RuleBuild buildTransformRules(List<?> rules) {
        if (rules == null) {
            return new RuleBuild(Map.of(), List.of());
        }
        Map<Material, Rule> result = new LinkedHashMap<>();
        Set<String> unavailableItems = new LinkedHashSet<>();
        // Entries that are not maps are skipped silently. Entries whose input or output does not
        // resolve are recorded and skipped. When two rules share a source, putIfAbsent keeps the
        // first one.
        for (Object entry : rules) {
            if (!(entry instanceof Map<?, ?> map)) {
                continue;
            }
            String inputId = identifier(map.get("input"));
            String outputId = identifier(map.get("output"));
            Material source = matchMaterial(inputId);
            Material target = matchMaterial(outputId);
            if (source == null || target == null) {
                if (source == null) {
                    unavailableItems.add(inputId);
                }
                if (target == null) {
                    unavailableItems.add(outputId);
                }
                continue;
            }
            // A missing key becomes the string "null", which fails to parse and falls back to 1.
            int inputAmount = parseAmount(String.valueOf(map.get("input-amount")), 1);
            int outputAmount = parseAmount(String.valueOf(map.get("output-amount")), 1);
            result.putIfAbsent(source, new Rule(source, target, inputAmount, outputAmount));
        }
        return new RuleBuild(Collections.unmodifiableMap(result), List.copyOf(unavailableItems));
    }

    /**
     * Null or blank values map to the "<missing>" marker, so the log shows something readable and
     * matchMaterial treats them as unresolved.
     */
    private static String identifier(Object configured) {
        if (configured == null) {
            return "<missing>";
        }
        String value = String.valueOf(configured).trim();
        return value.isEmpty() ? "<missing>" : value;
    }

    private static Material matchMaterial(String identifier) {
        if ("<missing>".equals(identifier)) {
            return null;
        }
        // Bukkit's matchMaterial returns null for names it cannot match, which sends the entry
        // into the unavailable list.
        return Material.matchMaterial(identifier);
    }

    /**
     * Returns a copy, so callers never see a later reload's swap.
     */
    List<Rule> effectiveRules() {
        return List.copyOf(transformations.values());
    }

    /**
     * Zero, negative, blank or non-numeric values give the fallback: "0" gives 1 and " 4 " gives
     * 4.
     */
    static int parseAmount(String configuredValue, int fallback) {
        if (configuredValue == null || configuredValue.isBlank()) {
            return fallback;
        }
        try {
            int amount = Integer.parseInt(configuredValue.trim());
            return amount > 0 ? amount : fallback;
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    boolean handle(Player player, ItemStack held) {
        if (!player.hasPermission("woodworkingsaw.use") || held == null
                || held.getType().isAir() || held.getAmount() <= 0) {
            return false;
        }
        Rule rule = transformations.get(held.getType());
        if (rule == null) {
            return false;
        }
        int available = held.getAmount();
        if (available < rule.inputAmount) {
            return false;
        }
        // The debounce runs after the cheap rejections, so only interactions that would really
        // convert update the timestamp.
        if (isDuplicate(player)) {
            return false;
        }

        // Example with a 2-to-3 rule on a held stack of 64: sneaking gives units 32, consumed 64
        // and produced 96; otherwise it gives units 1, consumed 2 and produced 3.
        int units = sneakAll && player.isSneaking() ? available / rule.inputAmount : 1;
        int consumed = units * rule.inputAmount;
        int produced = units * rule.outputAmount;

        // The in-place path is taken only when the whole stack is consumed and the output fits one
        // stack, for example 2 items becoming 3. Otherwise the output is built from a clone, which
        // keeps the held item's meta.
        if (consumed < available || produced > rule.target().getMaxStackSize()) {
            ItemStack result = held.clone();
            result.setType(rule.target);
            // After setType the clone reports the target's max stack size, so in the 96-item
            // example this caps result at 64 and leaves an overflow of 32.
            result.setAmount(Math.min(produced, result.getMaxStackSize()));
            // The held stack keeps only what was not consumed: 62 in the single-unit example and 0
            // in the sneaking one.
            held.setAmount(available - consumed);
            int overflow = produced - result.getAmount();
            player.getInventory().addItem(result).values()
                    .forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
            addOrDropRemainder(player, result, overflow);
        } else {
            held.setType(rule.target);
            held.setAmount(produced);
        }

        if (sound) {
            player.getWorld().playSound(player.getLocation(), "minecraft:ui.stonecutter.take_result", SoundCategory.BLOCKS, 0.75f, 1.15f);
        }
        if (actionBar) {
            player.sendActionBar(language.actionBar("messages.action-bar", "count", Integer.toString(produced)));
        }
        return true;
    }

    private static void addOrDropRemainder(Player player, ItemStack template, int amount) {
        // Guards against a non-positive max stack size, which would otherwise stall splitting.
        int maxStackSize = Math.max(1, template.getMaxStackSize());
        for (int stackSize : splitOutput(amount, maxStackSize)) {
            ItemStack result = template.clone();
            result.setAmount(stackSize);
            player.getInventory().addItem(result).values()
                    .forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        }
    }

    /**
     * Splits an amount into stacks no larger than the limit, so 150 with 64 gives [64, 64, 22].
     * Zero or a negative amount gives an empty list.
     */
    static List<Integer> splitOutput(int amount, int maxStackSize) {
        if (amount <= 0) {
            return List.of();
        }
        int stackLimit = Math.max(1, maxStackSize);
        List<Integer> stacks = new ArrayList<>();
        for (int remaining = amount; remaining > 0;) {
            int stackSize = Math.min(remaining, stackLimit);
            stacks.add(stackSize);
            remaining -= stackSize;
        }
        return stacks;
    }

    /**
     * Rejected calls do not refresh the timestamp, so the window always counts from the last
     * accepted conversion.
     */
    private boolean isDuplicate(Player player) {
        long now = System.nanoTime();
        long previous = recentActions.getOrDefault(player.getUniqueId(), 0L);
        if (now - previous < DUPLICATE_WINDOW_NANOS) {
            return true;
        }
        recentActions.put(player.getUniqueId(), now);
        return false;
    }
}
