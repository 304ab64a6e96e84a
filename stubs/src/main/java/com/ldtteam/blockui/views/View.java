// Stand-in for BlockUI's View (com.ldtteam.blockui.views); written from the mod's callers.
package com.ldtteam.blockui.views;

import com.ldtteam.blockui.BOGuiGraphics;
import com.ldtteam.blockui.Pane;

import java.util.ArrayList;
import java.util.List;

public class View extends Pane {
    protected final List<Pane> children = new ArrayList<>();

    public List<Pane> getChildren() { return children; }

    public void addChild(Pane child) {
        if (child.getParent() != null) child.getParent().removeChild(child);
        child.setParent(this);
        children.add(child);
    }

    public void removeChild(Pane child) {
        if (children.remove(child)) child.setParent(null);
    }

    @Override
    public Pane findPaneByID(String id) {
        if (this.id.equals(id)) return this;
        for (Pane child : children) {
            Pane found = child.findPaneByID(id);
            if (found != null) return found;
        }
        return null;
    }

    @Override
    public void drawSelf(BOGuiGraphics target, double mx, double my) {
        for (Pane child : List.copyOf(children)) child.draw(target, mx, my);
    }

    /** Host: the topmost visible child under the point gets the click. */
    @Override
    public boolean click(double mx, double my) {
        for (int i = children.size() - 1; i >= 0; i--) {
            Pane child = children.get(i);
            if (child.isVisible() && child.isPointInPane(mx, my) && child.click(mx, my)) return true;
        }
        return false;
    }
}
