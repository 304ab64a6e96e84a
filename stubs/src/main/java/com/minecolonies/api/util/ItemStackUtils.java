// Stand-in for MineColonies' ItemStackUtils (com.minecolonies.api.util); written from the mod's callers.
package com.minecolonies.api.util;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class ItemStackUtils {
    private ItemStackUtils() {}

    public static boolean isEmpty(ItemStack stack) { return stack == null || stack.m_41619_(); }

    /** Same item; with matchNBT also the same tag (which in 1.20 holds the damage too). */
    public static boolean compareItemStacksIgnoreStackSize(ItemStack a, ItemStack b, boolean matchDamage, boolean matchNBT) {
        if (isEmpty(a) || isEmpty(b) || a.m_41720_() != b.m_41720_()) return false;
        if (matchDamage && a.m_41773_() != b.m_41773_()) return false;
        return !matchNBT || ItemStack.m_150942_(a, b);
    }

    public static boolean compareItemStackListIgnoreStackSize(List<ItemStack> stacks, ItemStack stack, boolean matchDamage, boolean matchNBT) {
        for (ItemStack candidate : stacks) if (compareItemStacksIgnoreStackSize(candidate, stack, matchDamage, matchNBT)) return true;
        return false;
    }
}
