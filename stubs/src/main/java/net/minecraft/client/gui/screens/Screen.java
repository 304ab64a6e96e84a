// Stand-in for Minecraft's Screen (net.minecraft.client.gui.screens); widgets in render order, clicks, keys and focus.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component f_96539_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    // Host: called by Minecraft.m_91152_ (and on resize); widgets and focus are cleared and m_7856_ runs again.
    public final void init(Minecraft minecraft, int width, int height) {
        // Unlike the game, no Forge ScreenEvent.Init events are posted.
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        setFocused(null);
        m_7856_();
    }

    protected void m_7856_() {
    }

    protected <T extends AbstractWidget> T m_142416_(T widget) {
        widgets.add(widget);
        return widget;
    }

    // As in the game, removing a widget (null is allowed) does not clear the focus.
    protected void m_169411_(AbstractWidget widget) {
        widgets.remove(widget);
    }

    protected void m_169413_() {
        widgets.clear();
    }

    public void m_280273_(GuiGraphics graphics) {
        // In a world: translucent dark overlay; otherwise the opaque dark dirt backdrop.
        int color = f_96541_ != null && f_96541_.f_91073_ != null ? 0xC8101010 : 0xFF2B2118;
        // Flat fills replace the game's gradient overlay and dirt texture.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, color);
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : widgets) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape closes the screen without the game's shouldCloseOnEsc check, and there is no Tab
        // or arrow-key focus navigation.
        if (keyCode == 256) {
            onClose();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    // Host-level entry points.
    public void onClose() {
        f_96541_.m_91152_(null);
    }

    public void tick() {
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget widget : widgets) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                // On a left click the game also starts a drag, but this stub has no dragging.
                setFocused(widget);
                return true;
            }
        }
        return false;
    }

    public boolean charTyped(char c, int modifiers) {
        return focused != null && focused.charTyped(c, modifiers);
    }

    public void setFocused(AbstractWidget widget) {
        if (focused != null) {
            focused.m_93692_(false);
        }
        if (widget != null) {
            widget.m_93692_(true);
        }
        focused = widget;
    }

    public List<AbstractWidget> children() {
        return Collections.unmodifiableList(widgets);
    }

}
