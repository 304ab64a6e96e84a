// Stand-in for Minecraft's EditBox (net.minecraft.client.gui.components); value, max length, focus and typing at the end of the text.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public String m_94155_() {
        return value;
    }

    /**
     * The game also requires the box to be editable, but this stub has no editable flag.
     */
    private boolean canConsumeInput() {
        return f_93624_ && m_93696_();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!f_93624_) {
            return false;
        }
        boolean inside = isMouseOver(mouseX, mouseY);
        m_93692_(inside);
        return inside && button == 0;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput()) {
            return false;
        }
        // Allowed chat characters: printable, not the section sign.
        if (c >= ' ' && c != 127 && c != '\u00a7') {
            if (value.length() < maxLength) {
                value = value + c;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The game also handles Delete, the arrow keys, Home, End and clipboard shortcuts, while
        // this stub handles only Backspace.
        if (!canConsumeInput()) {
            return false;
        }
        // Backspace deletes the last character; other keys are not consumed (as in the game).
        if (keyCode == 259) {
            if (!value.isEmpty()) {
                value = value.substring(0, value.length() - 1);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = m_252754_(), y = m_252907_();
        graphics.m_280509_(x - 1, y - 1, x + f_93618_ + 1, y + f_93619_ + 1, m_93696_() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, 0xFF000000);
        String shown = value;
        int room = f_93618_ - 8 - (m_93696_() ? Font.CHAR_WIDTH : 0);
        if (font.m_92895_(shown) > room) {
            shown = shown.substring(shown.length() - Math.max(0, room / Font.CHAR_WIDTH));
        }
        int end = graphics.m_280056_(font, shown, x + 4, y + (f_93619_ - 8) / 2, 0xE0E0E0, true);
        // The game's cursor blinks, but here it is drawn on every frame while the box is focused.
        if (m_93696_()) {
            graphics.m_280056_(font, "_", end, y + (f_93619_ - 8) / 2, 0xE0E0E0, true);
        }
    }
}
