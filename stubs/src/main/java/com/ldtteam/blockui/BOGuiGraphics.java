// Stand-in for BlockUI's BOGuiGraphics (com.ldtteam.blockui); written from the mod's callers.
package com.ldtteam.blockui;

import java.awt.image.BufferedImage;

import net.minecraft.client.gui.GuiGraphics;

/** BlockUI's drawing target; draws like GuiGraphics (pose() is inherited as m_280168_). */
public class BOGuiGraphics extends GuiGraphics {
    public BOGuiGraphics() { super(); }

    public BOGuiGraphics(BufferedImage image, int scale) { super(image, scale); }
}
