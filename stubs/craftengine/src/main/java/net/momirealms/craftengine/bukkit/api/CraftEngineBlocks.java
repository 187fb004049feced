package net.momirealms.craftengine.bukkit.api;

import java.util.LinkedHashMap;
import java.util.Map;

import net.momirealms.craftengine.core.block.BlockDefinition;

/** Stand-in for CraftEngine's block API: the blocks: ids of the installed packs. */
public final class CraftEngineBlocks {
    private CraftEngineBlocks() {
    }

    public static Map<String, BlockDefinition> loadedBlocks() {
        Map<String, BlockDefinition> blocks = new LinkedHashMap<>();
        CraftEnginePlugin.section("blocks", (id, settings) -> blocks.put(id, new BlockDefinition(id)));
        return blocks;
    }
}
