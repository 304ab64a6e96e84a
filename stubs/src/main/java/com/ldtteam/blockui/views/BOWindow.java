// Stand-in for BlockUI's BOWindow (com.ldtteam.blockui.views); written from the mod's callers.
package com.ldtteam.blockui.views;

import com.ldtteam.blockui.BOGuiGraphics;

public class BOWindow extends View {
    /** Host: the window currently open on the client (its onUpdate runs on each client tick). */
    public static BOWindow current;

    public BOWindow(int width, int height) { setSize(width, height); }

    public void open() { current = this; }

    /** A plain grey panel behind the children. */
    @Override
    public void drawSelf(BOGuiGraphics target, double mx, double my) {
        target.m_280509_(x, y, x + width, y + height, 0xFFC6C6C6);
        super.drawSelf(target, mx, my);
    }

    /** Called once per client tick while open. */
    public void onUpdate() {}
}
