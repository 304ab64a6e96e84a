// Stand-in for MineColonies' Stack requestable (com.minecolonies.api.colony.requestsystem.requestable); written from the mod's callers.
package com.minecolonies.api.colony.requestsystem.requestable;

import net.minecraft.world.item.ItemStack;

public class Stack {
    private final ItemStack stack, result;
    private final boolean matchDamage, matchNBT, canBeResolvedByBuilding;
    private final int count, minCount;

    public Stack(ItemStack stack, boolean matchDamage, boolean matchNBT, ItemStack result, int count, int minCount, boolean canBeResolvedByBuilding) {
        this.stack = stack.m_41777_();
        this.matchDamage = matchDamage;
        this.matchNBT = matchNBT;
        this.result = result;
        this.count = count;
        this.minCount = minCount;
        this.canBeResolvedByBuilding = canBeResolvedByBuilding;
    }

    public ItemStack getStack() { return stack; }
    public int getCount() { return count; }
    public int getMinimumCount() { return minCount; }
    public boolean matchDamage() { return matchDamage; }
    public boolean matchNBT() { return matchNBT; }
    public boolean canBeResolvedByBuilding() { return canBeResolvedByBuilding; }

    @Override
    public String toString() { return "Stack{" + stack + " x" + count + " min " + minCount + "}"; }
}
