// Stand-in for MineColonies' InventoryUtils (com.minecolonies.api.util); written from the mod's callers.
package com.minecolonies.api.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

public final class InventoryUtils {
    private InventoryUtils() {}

    /** The handler's non-empty stacks, slot by slot. */
    public static List<ItemStack> getItemHandlerAsList(IItemHandler handler) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!ItemStackUtils.isEmpty(stack)) stacks.add(stack);
        }
        return stacks;
    }
}
