// Stand-in for BlockUI's Pane (com.ldtteam.blockui); written from the mod's callers.
package com.ldtteam.blockui;

import com.ldtteam.blockui.views.View;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class Pane {
    /** A clip rectangle in window coordinates, pushed by scissorsStart. */
    public record ScissorsInfo(Pane pane, int x, int y, int width, int height) {}

    /** Host: clips currently pushed, innermost last. */
    public static final Deque<ScissorsInfo> SCISSORS_STACK = new ArrayDeque<>();
    /** Host: every clip pushed so far (tests clear it). */
    public static final List<ScissorsInfo> SCISSORS_LOG = new ArrayList<>();

    protected String id = "";
    protected int x, y, width, height;
    protected boolean visible = true, enabled = true;
    protected View parent;

    public String getID() { return id; }
    public void setID(String id) { this.id = id == null ? "" : id; }
    public void setPosition(int x, int y) { this.x = x; this.y = y; }
    public int getX() { return x; }
    public int getY() { return y; }
    public void setSize(int width, int height) { this.width = width; this.height = height; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
    public boolean isEnabled() { return enabled; }
    public View getParent() { return parent; }
    public void setParent(View parent) { this.parent = parent; }

    /** Visible itself and every parent visible. */
    public boolean shouldDraw() { return visible && (parent == null || parent.shouldDraw()); }

    public int getAbsoluteX() { return parent == null ? x : parent.getAbsoluteX() + x; }
    public int getAbsoluteY() { return parent == null ? y : parent.getAbsoluteY() + y; }

    public boolean isPointInPane(double mx, double my) {
        int ax = getAbsoluteX(), ay = getAbsoluteY();
        return mx >= ax && mx < ax + width && my >= ay && my < ay + height;
    }

    public Pane findPaneByID(String id) { return this.id.equals(id) ? this : null; }

    /** Null when no pane has the id; a pane of another type is an error. */
    public final <T extends Pane> T findPaneOfTypeByID(String id, Class<T> type) {
        Pane pane = findPaneByID(id);
        if (pane != null && !type.isInstance(pane)) {
            throw new IllegalArgumentException("No pane with id " + id + " and type " + type.getName() + " was found.");
        }
        return type.cast(pane);
    }

    public void draw(BOGuiGraphics target, double mx, double my) {
        if (visible) drawSelf(target, mx, my);
    }

    public void drawSelf(BOGuiGraphics target, double mx, double my) {}

    /** Host: a mouse click at window coordinates; true when handled. */
    public boolean click(double mx, double my) { return false; }

    /** Pushes a clip of the given size at this pane's position, cut to the enclosing clip. */
    protected void scissorsStart(PoseStack poseStack, int contentWidth, int contentHeight) {
        int x1 = getAbsoluteX(), y1 = getAbsoluteY(), x2 = x1 + contentWidth, y2 = y1 + contentHeight;
        ScissorsInfo outer = SCISSORS_STACK.peekLast();
        if (outer != null) {
            x1 = Math.max(x1, outer.x()); y1 = Math.max(y1, outer.y());
            x2 = Math.min(x2, outer.x() + outer.width()); y2 = Math.min(y2, outer.y() + outer.height());
        }
        ScissorsInfo info = new ScissorsInfo(this, x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        SCISSORS_STACK.addLast(info);
        SCISSORS_LOG.add(info);
    }

    protected void scissorsEnd(BOGuiGraphics target) {
        if (SCISSORS_STACK.isEmpty()) throw new IllegalStateException("scissorsEnd without scissorsStart");
        SCISSORS_STACK.removeLast();
    }
}
