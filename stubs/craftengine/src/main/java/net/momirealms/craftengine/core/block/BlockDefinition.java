package net.momirealms.craftengine.core.block;

/** Stand-in for CraftEngine's block definition: a block id from a pack's blocks: section. */
public record BlockDefinition(String id) {
}
