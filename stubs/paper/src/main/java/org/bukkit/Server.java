/*
 * Only one server works per JVM, since start puts this one into the static Bukkit holder, and
 * plugins and the other stubs reach it through that holder.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for a Paper server, run from its console. It loads the jars in ./plugins, then reads
 * console lines: any command line (run as the console), join NAME [op], as NAME LINE,
 * tab [as NAME] LINE, hold NAME MATERIAL AMOUNT [off], sneak NAME on|off, inv NAME,
 * disable PLUGIN, enable PLUGIN and stop. Tests run it in their own JVM the same way.
 */
public final class Server {
    private final Path root;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager();
    private final ServicesManager servicesManager = new ServicesManager();
    private final World world = new World("world");
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(Path root, PrintStream out) {
        this.root = root;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        Server server = new Server(Path.of(""), new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        server.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
            server.console(line);
        }
        server.stop();
    }

    public void start() throws IOException {
        Bukkit.setServer(this);
        pluginManager.loadPlugins(root.resolve("plugins").toFile());
        print("Done: " + pluginManager.getPlugins().size() + " plugins. Type a command, or stop.");
    }

    /** Disables the plugins, the last enabled first. */
    public void stop() {
        List<JavaPlugin> plugins = pluginManager.getPlugins();
        for (int i = plugins.size() - 1; i >= 0; i--) {
            pluginManager.disablePlugin(plugins.get(i));
        }
        print("Stopped.");
    }

    /** One console line; a mistake in it is told, not thrown. */
    public void console(String line) {
        String[] words = line.split(" ", -1);
        try {
            switch (words[0]) {
                case "" -> { }
                case "join" -> {
                    // Each player joins one block further along x, at the number already online,
                    // so no two share a location and a drop reaches only the one standing on it.
                    Location spawn = new Location(world, players.size(), 64, 0);
                    players.add(new Player(words[1], words.length > 2 && words[2].equals("op"), spawn));
                    print(words[1] + " joined the game");
                }
                case "as" -> dispatch(player(words[1]), rest(words, 2));
                case "tab" -> {
                    boolean as = words.length > 2 && words[1].equals("as");
                    CommandSender sender = as ? player(words[2]) : console;
                    String[] command = rest(words, as ? 3 : 1).split(" ", -1);
                    PluginCommand target = command(command[0]);
                    print("tab: " + target.tabComplete(sender, command[0], Arrays.copyOfRange(command, 1, command.length)));
                }
                case "hold" -> {
                    ItemStack item = new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)), Integer.parseInt(words[3]));
                    if (words.length > 4 && words[4].equals("off")) {
                        player(words[1]).getInventory().setItemInOffHand(item);
                    } else {
                        player(words[1]).getInventory().setItemInMainHand(item);
                    }
                }
                case "sneak" -> player(words[1]).setSneaking(words[2].equals("on"));
                case "inv" -> player(words[1]).tell("inventory: " + player(words[1]).getInventory());
                case "disable" -> pluginManager.disablePlugin(plugin(words[1]));
                case "enable" -> pluginManager.enablePlugin(plugin(words[1]));
                default -> dispatch(console, line.trim());
            }
        } catch (RuntimeException error) {
            print("Could not run '" + line + "': " + error);
        }
    }

    /** "label arg arg" as the sender, as the server's command map runs it. */
    private void dispatch(CommandSender sender, String line) {
        // Trailing empty words are dropped here, so "as NAME cmd a " runs cmd with [a]; the tab
        // case splits with limit -1 instead, which keeps a last empty word to complete.
        String[] words = line.split(" ");
        command(words[0]).execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String label) {
        PluginCommand command = pluginManager.getCommand(label);
        if (command == null) {
            throw new IllegalArgumentException("unknown command " + label);
        }
        return command;
    }

    private Plugin plugin(String name) {
        Plugin plugin = pluginManager.getPlugin(name);
        if (plugin == null) {
            throw new IllegalArgumentException("unknown plugin " + name);
        }
        return plugin;
    }

    private Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player named " + name);
        }
        return player;
    }

    private static String rest(String[] words, int from) {
        return String.join(" ", Arrays.copyOfRange(words, from, words.length));
    }

    /** Colour codes are left out, as a console without colours shows them. */
    public void print(String line) {
        out.println(line.replaceAll("§[0-9a-fk-orx]", ""));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    /**
     * This is a snapshot, so a player who joins later is missing from it, unlike Paper's live
     * unmodifiable view.
     */
    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(players);
    }

    /** Names match without regard to case, as on a server. */
    public Player getPlayerExact(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
}
