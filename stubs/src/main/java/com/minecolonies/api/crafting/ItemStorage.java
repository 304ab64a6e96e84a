// Stand-in for MineColonies' ItemStorage (com.minecolonies.api.crafting); written from the mod's callers.
package com.minecolonies.api.crafting;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An item with an amount; equal when the item (and, unless NBT is ignored, the tag) match, whatever the amount. */
public class ItemStorage {
    private final ItemStack stack;
    private final boolean ignoreNBT;
    private int amount;

    public ItemStorage(ItemStack stack) { this(stack, stack.m_41613_()); }
    public ItemStorage(ItemStack stack, int amount) { this(stack, amount, false); }
    public ItemStorage(ItemStack stack, int amount, boolean ignoreNBT) {
        this.stack = stack.m_41777_();
        this.amount = amount;
        this.ignoreNBT = ignoreNBT;
    }

    public ItemStack getItemStack() { return stack; }
    public Item getItem() { return stack.m_41720_(); }
    public int getAmount() { return amount; }
    public boolean ignoreNBT() { return ignoreNBT; }

    /** Uses left on one item: max damage minus damage, at least 1. */
    public int getRemainingDurablityValue() {
        return Math.max(1, stack.m_41776_() - stack.m_41773_());
    }

    /** Same item, and same tag unless either side ignores NBT. */
    public boolean matches(ItemStack other) {
        return other != null && !other.m_41619_() && other.m_41720_() == stack.m_41720_()
            && (ignoreNBT || ItemStack.m_150942_(stack, other));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStorage other && other.getItem() == getItem()
            && (ignoreNBT || other.ignoreNBT || ItemStack.m_150942_(stack, other.stack));
    }

    @Override
    public int hashCode() { return getItem().hashCode(); }

    @Override
    public String toString() { return "ItemStorage{" + stack + " x" + amount + "}"; }
}
