/*
 * Events on Paper must declare getHandlers and a static getHandlerList; this stub declares
 * neither.
 */
package net.momirealms.craftengine.bukkit.api.event;

import net.momirealms.craftengine.core.block.BlockDefinition;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.inventory.ItemStack;

/** Stand-in for CraftEngine's event: a player clicked one of its custom blocks. */
public final class CustomBlockInteractEvent extends PlayerEvent implements Cancellable {
    public enum Action { LEFT_CLICK, RIGHT_CLICK }

    public enum Hand { MAIN_HAND, OFF_HAND }

    private final Action action;
    private final BlockDefinition customBlock;
    private final Hand hand;
    private final ItemStack item;
    private final Block bukkitBlock;
    private boolean cancelled;

    public CustomBlockInteractEvent(Player player, Action action, BlockDefinition customBlock, Hand hand,
                                    ItemStack item, Block bukkitBlock) {
        super(player);
        this.action = action;
        this.customBlock = customBlock;
        this.hand = hand;
        this.item = item;
        this.bukkitBlock = bukkitBlock;
    }

    public Action action() {
        return action;
    }

    public BlockDefinition customBlock() {
        return customBlock;
    }

    public Hand hand() {
        return hand;
    }

    public ItemStack item() {
        return item;
    }

    public Block bukkitBlock() {
        return bukkitBlock;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
