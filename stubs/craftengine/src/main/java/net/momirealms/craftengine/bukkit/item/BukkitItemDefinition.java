package net.momirealms.craftengine.bukkit.item;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/** Stand-in for CraftEngine's item definition: an item id from a pack's items: section and its material. */
public record BukkitItemDefinition(String id, Material material) {
    public ItemStack buildBukkitItem() {
        return new ItemStack(material, 1);
    }
}
