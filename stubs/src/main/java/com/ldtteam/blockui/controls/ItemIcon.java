// Stand-in for BlockUI's ItemIcon (com.ldtteam.blockui.controls); written from the mod's callers.
package com.ldtteam.blockui.controls;

import com.ldtteam.blockui.BOGuiGraphics;
import com.ldtteam.blockui.Pane;

import net.minecraft.world.item.ItemStack;

public class ItemIcon extends Pane {
    protected ItemStack itemStack = ItemStack.f_41583_;

    public ItemIcon() { setSize(16, 16); }

    public void setItem(ItemStack itemStack) { this.itemStack = itemStack == null ? ItemStack.f_41583_ : itemStack; }
    public ItemStack getItem() { return itemStack; }

    @Override
    public void drawSelf(BOGuiGraphics target, double mx, double my) {
        if (!itemStack.m_41619_()) target.m_280480_(itemStack, getAbsoluteX(), getAbsoluteY());
    }
}
