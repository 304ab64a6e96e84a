// Stand-in item inventory for MineColonies buildings and citizens (com.minecolonies.api.inventory); host-level.
package com.minecolonies.api.inventory;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;

/** A fixed number of slots, filled by the host. */
public class StandInItemHandler implements IItemHandler {
    private final ItemStack[] slots;

    public StandInItemHandler(int size) {
        slots = new ItemStack[size];
        Arrays.fill(slots, ItemStack.f_41583_);
    }

    @Override public int getSlots() { return slots.length; }
    @Override public ItemStack getStackInSlot(int slot) { return slots[slot]; }

    public void setStackInSlot(int slot, ItemStack stack) { slots[slot] = stack == null ? ItemStack.f_41583_ : stack; }

    /** Host: puts the stack into the first empty slot; false when full. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].m_41619_()) { slots[i] = stack; return true; }
        }
        return false;
    }

    public void clear() { Arrays.fill(slots, ItemStack.f_41583_); }
}
