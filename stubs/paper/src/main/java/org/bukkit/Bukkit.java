/*
 * Unlike Paper, where a second call throws, a later call replaces the server already set.
 */
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;

/** Stand-in for Paper's Bukkit: static access to the running stand-in server. */
public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /**
     * Unlike Paper, where a second call throws, a later call replaces the server already set.
     */
    public static void setServer(Server running) {
        server = running;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static Player getPlayerExact(String name) {
        return server.getPlayerExact(name);
    }

    /**
     * This is fixed text here; Paper asks the running server.
     */
    public static String getName() {
        return "Paper stand-in";
    }

    public static String getVersion() {
        return "1.21.1-R0.1-SNAPSHOT";
    }

    /** Players join by console name, with no sign-in. */
    public static boolean getOnlineMode() {
        return false;
    }
}
