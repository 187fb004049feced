package net.momirealms.craftengine.bukkit.api;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import net.momirealms.craftengine.bukkit.api.event.CustomBlockInteractEvent;
import net.momirealms.craftengine.core.block.BlockDefinition;
import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the CraftEngine plugin. Its blocks and items are those of the packs in
 * plugins/CraftEngine/resources/PACK/configuration, read on each call, so a pack installed while
 * the server runs counts at once. The console command "ceclick NAME left|right BLOCK_ID [off]"
 * fires CustomBlockInteractEvent as a click on that block would.
 */
public final class CraftEnginePlugin extends JavaPlugin implements CommandExecutor {
    private static Path resources;

    @Override
    public void onEnable() {
        resources = getDataFolder().toPath().resolve("resources");
        getCommand("ceclick").setExecutor(this);
    }

    /** Each entry of that top-level section, e.g. "blocks", in every pack's configuration files. */
    static void section(String name, BiConsumer<String, Map<?, ?>> entries) {
        try (Stream<Path> files = Files.walk(resources)) {
            for (Path file : files.filter(CraftEnginePlugin::isConfiguration).toList()) {
                if (YamlConfiguration.loadConfiguration(file.toFile()).get(name) instanceof Map<?, ?> section) {
                    section.forEach((id, settings) ->
                            entries.accept(String.valueOf(id), settings instanceof Map<?, ?> map ? map : Map.of()));
                }
            }
        } catch (IOException noPacks) {
            // Without a resources folder there are no packs.
        }
    }

    private static boolean isConfiguration(Path file) {
        Path relative = resources.relativize(file);
        return relative.getNameCount() > 2 && relative.getName(1).toString().equals("configuration")
                && file.toString().endsWith(".yml");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length < 3 || !List.of("left", "right").contains(args[1])) {
            return false;
        }
        Player player = Bukkit.getPlayerExact(args[0]);
        BlockDefinition block = CraftEngineBlocks.loadedBlocks().get(args[2]);
        if (player == null || block == null) {
            sender.sendMessage("No player " + args[0] + " or no loaded block " + args[2]);
            return true;
        }
        boolean offHand = args.length > 3 && args[3].equals("off");
        ItemStack item = offHand ? player.getInventory().getItemInOffHand() : player.getInventory().getItemInMainHand();
        CustomBlockInteractEvent event = new CustomBlockInteractEvent(player,
                CustomBlockInteractEvent.Action.valueOf(args[1].toUpperCase(Locale.ROOT) + "_CLICK"), block,
                offHand ? CustomBlockInteractEvent.Hand.OFF_HAND : CustomBlockInteractEvent.Hand.MAIN_HAND,
                item, new Block(player.getLocation()));
        Bukkit.getPluginManager().callEvent(event);
        // An event left uncancelled goes on to the block's own click handling.
        getLogger().info(player.getName() + " " + args[1] + "-clicked " + block.id() + ": "
                + (event.isCancelled() ? "cancelled" : "not cancelled"));
        return true;
    }
}
