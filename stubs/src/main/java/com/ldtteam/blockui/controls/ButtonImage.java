// Stand-in for BlockUI's ButtonImage (com.ldtteam.blockui.controls); written from the mod's callers.
package com.ldtteam.blockui.controls;

import com.ldtteam.blockui.BOGuiGraphics;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.resources.ResourceLocation;

public class ButtonImage extends Button {
    protected ResourceLocation image, imageDisabled;
    protected int textRenderWidth, textRenderHeight;

    public void setImage(ResourceLocation image, boolean keepProportions) { this.image = image; }
    public void setImageDisabled(ResourceLocation image, boolean keepProportions) { this.imageDisabled = image; }
    public void setTextRenderBox(int width, int height) { textRenderWidth = width; textRenderHeight = height; }

    @Override
    public void drawSelf(BOGuiGraphics target, double mx, double my) {
        int ax = getAbsoluteX(), ay = getAbsoluteY();
        // Fills a flat coloured rectangle and never draws the image set above, unlike BlockUI's
        // ButtonImage, which draws its image.
        target.m_280509_(ax, ay, ax + width, ay + height, enabled ? 0xFF8B7355 : 0xFF6B6B6B);
        Font font = Minecraft.m_91087_().f_91062_;
        if (text != null && font != null) target.m_280653_(font, text, ax + width / 2, ay + (height - 8) / 2, 0xFF000000 | textColor);
    }
}
