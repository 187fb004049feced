package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bukkit.Material;

/**
 * Stand-in for Paper's PlayerInventory: 36 storage slots, the first of them the main hand, and
 * the off hand. The hands give a view of their slot (see ItemStack) and are set to a copy of
 * the stack given.
 */
public final class PlayerInventory {
    private final ItemStack[] storage = new ItemStack[36];
    private ItemStack offHand = new ItemStack(Material.AIR, 0);

    public PlayerInventory() {
        storage[0] = offHand.clone();
    }

    public ItemStack getItemInMainHand() {
        return ItemStack.view(storage[0]);
    }

    public void setItemInMainHand(ItemStack item) {
        storage[0] = item.clone();
    }

    public ItemStack getItemInOffHand() {
        return ItemStack.view(offHand);
    }

    public void setItemInOffHand(ItemStack item) {
        offHand = item.clone();
    }

    /**
     * Fills stacks of the same material up to their maximum size first, then empty slots. As
     * Paper, what is placed is taken off the given stack, all but a last part that fits whole; what
     * does not fit comes back as that stack under the index of its argument.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            ItemStack item = items[index];
            int left = item.getAmount();
            for (boolean partial : new boolean[] {true, false}) {
                for (int slot = 0; slot < storage.length && left > 0; slot++) {
                    boolean empty = ItemStack.isEmpty(storage[slot]);
                    if (partial ? empty || storage[slot].getType() != item.getType() : !empty) {
                        continue;
                    }
                    if (empty) {
                        storage[slot] = new ItemStack(item.getType(), 0);
                    }
                    int added = Math.min(left, item.getMaxStackSize() - storage[slot].getAmount());
                    storage[slot].setAmount(storage[slot].getAmount() + added);
                    left -= added;
                    if (left > 0) {
                        item.setAmount(left);
                    }
                }
            }
            if (left > 0) {
                leftovers.put(index, item);
            }
        }
        return leftovers;
    }

    /** The non-empty slots, e.g. "[slot 0: 4 OAK_PLANKS, off hand: 1 OAK_LOG]". */
    @Override
    public String toString() {
        List<String> stacks = new ArrayList<>();
        for (int slot = 0; slot < storage.length; slot++) {
            if (!ItemStack.isEmpty(storage[slot])) {
                stacks.add("slot " + slot + ": " + storage[slot]);
            }
        }
        if (!ItemStack.isEmpty(offHand)) {
            stacks.add("off hand: " + offHand);
        }
        return stacks.toString();
    }
}
