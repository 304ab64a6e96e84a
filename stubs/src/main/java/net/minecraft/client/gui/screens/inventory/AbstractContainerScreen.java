// Stand-in for Minecraft's AbstractContainerScreen (net.minecraft.client.gui.screens.inventory); a slotless panel centred in the screen.
package net.minecraft.client.gui.screens.inventory;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T f_97732_;
    protected int f_97726_ = 176;
    protected int f_97727_ = 166;
    protected int f_97731_;
    protected int f_97735_;
    protected int f_97736_;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_97731_ = this.f_97727_ - 94;
    }

    public T getMenu() {
        return f_97732_;
    }

    @Override
    protected void m_7856_() {
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // Only the title is drawn, while the game also draws the player inventory title at
        // f_97731_.
        graphics.m_280614_(this.f_96547_, this.f_96539_, 8, 6, 0x404040, false);
    }

    // Background, then widgets, then labels translated to the panel's top-left corner.
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        PoseStack pose = graphics.m_280168_();
        pose.m_85836_();
        pose.m_252880_(this.f_97735_, this.f_97736_, 0);
        m_280003_(graphics, mouseX, mouseY);
        pose.m_85849_();
    }

    // Hovered-slot tooltip; this stand-in has no slots.
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
    }

    protected void m_181908_() {
    }

    @Override
    public void tick() {
        super.tick();
        // The game runs this only while its player is alive and closes the container otherwise.
        m_181908_();
    }

    // A key no widget took closes the menu when it is the inventory key (E, GLFW 69), as in the game.
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (super.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        // The game checks the rebindable inventory key binding rather than a fixed key code.
        if (keyCode == 69) {
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        if (this.f_96541_.containerCloseHook != null) {
            this.f_96541_.containerCloseHook.run();
        }
        super.onClose();
    }
}
