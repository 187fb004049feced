package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

/** Stand-in for Paper's Player: what a player gets prints as "[NAME] text". */
public final class Player implements CommandSender {
    private final String name;
    private final boolean op;
    private final Location location;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private boolean sneaking;

    public Player(String name, boolean op, Location location) {
        this.name = name;
        this.op = op;
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** A permission set for this player wins; otherwise operators have all, others the defaults. */
    @Override
    public boolean hasPermission(String permission) {
        Boolean value = permissions.get(permission);
        // An operator gets every permission not set here, even one whose Paper default is false
        // and so is denied to operators there.
        return value != null ? value : op || Bukkit.getPluginManager().isDefaultPermission(permission);
    }

    /**
     * Unlike Paper, no PermissionAttachment comes back, and a later call overwrites the earlier
     * value.
     */
    public void addAttachment(Plugin plugin, String permission, boolean value) {
        permissions.put(permission, value);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Location getLocation() {
        return location;
    }

    public World getWorld() {
        return location.world();
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }

    @Override
    public void sendMessage(String message) {
        tell(message);
    }

    public void sendActionBar(String message) {
        tell("action bar: " + message);
    }

    public void openStonecutter(Location location, boolean force) {
        tell("stonecutter opened at " + location);
    }

    public void tell(String text) {
        Bukkit.getServer().print("[" + name + "] " + text);
    }
}
