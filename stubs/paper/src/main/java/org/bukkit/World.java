package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Paper's World: sounds reach every player in it, drops are told to who stands there. */
public final class World {
    private final String name;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void playSound(Location location, String sound, SoundCategory category, float volume, float pitch) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            player.tell("sound " + sound + " (" + category + ", " + volume + ", " + pitch + ")");
        }
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getLocation().equals(location)) {
                player.tell("dropped " + item);
            }
        }
    }
}
