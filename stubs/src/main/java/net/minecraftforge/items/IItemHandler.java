// Stand-in for Forge's IItemHandler (net.minecraftforge.items); written from the mod's callers.
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);
}
