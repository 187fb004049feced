package net.momirealms.craftengine.bukkit.api;

import java.util.LinkedHashMap;
import java.util.Map;

import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import org.bukkit.Material;

/** Stand-in for CraftEngine's item API: the items: ids of the installed packs with their material. */
public final class CraftEngineItems {
    private CraftEngineItems() {
    }

    /** Null for an unknown id, or one whose material the server lacks. */
    public static BukkitItemDefinition byId(String id) {
        Map<String, BukkitItemDefinition> items = new LinkedHashMap<>();
        CraftEnginePlugin.section("items", (key, settings) -> {
            Material material = Material.matchMaterial(String.valueOf(settings.get("material")));
            if (material != null) {
                items.put(key, new BukkitItemDefinition(key, material));
            }
        });
        return items.get(id);
    }
}
