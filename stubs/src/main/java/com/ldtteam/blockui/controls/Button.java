// Stand-in for BlockUI's Button (com.ldtteam.blockui.controls); written from the mod's callers.
package com.ldtteam.blockui.controls;

import com.ldtteam.blockui.Pane;

import net.minecraft.network.chat.Component;

public class Button extends Pane {
    protected ButtonHandler handler;
    protected Component text;
    protected int textColor;

    public void setHandler(ButtonHandler handler) { this.handler = handler; }
    public void setText(Component text) { this.text = text; }
    public String getTextAsString() { return text == null ? "" : text.getString(); }
    public void setColors(int color) { this.textColor = color; }
    public int getTextColor() { return textColor; }

    /** A click on a drawn, enabled button runs its handler. */
    @Override
    public boolean click(double mx, double my) {
        if (!shouldDraw() || !enabled) return false;
        if (handler != null) handler.onButtonClicked(this);
        return true;
    }
}
