package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * Stand-in for Paper's ItemStack: a material and an amount. A hand of a PlayerInventory gives a
 * view of its slot, as Paper does: type and amount changes write through to the slot, setType(AIR)
 * unlinks the view and leaves the slot as it was, and an amount of 0 empties the slot.
 */
public final class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    /** The slot's stack that this view reads and writes; null for a stack of its own. */
    private ItemStack slot;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    /** A view of the slot's stack, or an unlinked AIR stack for an empty slot. */
    static ItemStack view(ItemStack slot) {
        ItemStack view = new ItemStack(Material.AIR, 0);
        view.slot = isEmpty(slot) ? null : slot;
        return view;
    }

    static boolean isEmpty(ItemStack stack) {
        return stack == null || stack.getType().isAir() || stack.getAmount() <= 0;
    }

    public Material getType() {
        return slot != null ? slot.getType() : type;
    }

    public void setType(Material type) {
        if (slot == null) {
            this.type = type;
        } else if (type.isAir()) {
            slot = null;
        } else {
            slot.setType(type);
        }
    }

    public int getAmount() {
        return slot != null ? slot.getAmount() : amount;
    }

    public void setAmount(int amount) {
        if (slot == null) {
            this.amount = amount;
        } else {
            slot.setAmount(amount);
            if (amount <= 0) {
                slot = null;
            }
        }
    }

    public int getMaxStackSize() {
        return getType().getMaxStackSize();
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(getType(), getAmount());
    }

    @Override
    public String toString() {
        return getAmount() + " " + getType();
    }
}
