// Stand-in for BlockUI's ScrollingList (com.ldtteam.blockui.views); written from the mod's callers.
package com.ldtteam.blockui.views;

import com.ldtteam.blockui.Pane;

import java.util.function.Supplier;

public class ScrollingList extends View {
    public interface DataProvider {
        int getElementCount();
        void updateElement(int index, Pane rowPane);
    }

    private final View container = new View();
    private DataProvider dataProvider;
    private Supplier<? extends Pane> rowFactory;
    private int rowHeight;

    public ScrollingList() { addChild(container); }

    public View getContainer() { return container; }

    public void setDataProvider(DataProvider dataProvider) {
        this.dataProvider = dataProvider;
        refreshElementPanes();
    }

    /** The row layout: a fresh row pane per element, stacked rowHeight apart. */
    public void setRowTemplate(Supplier<? extends Pane> rowFactory, int rowHeight) {
        this.rowFactory = rowFactory;
        this.rowHeight = rowHeight;
    }

    /** Keeps one row pane per element (reusing existing rows) and updates each from the provider. */
    public void refreshElementPanes() {
        container.setSize(width, height);
        int count = dataProvider == null || rowFactory == null ? 0 : dataProvider.getElementCount();
        while (container.getChildren().size() > count) container.removeChild(container.getChildren().get(count));
        while (container.getChildren().size() < count) {
            Pane row = rowFactory.get();
            row.setPosition(0, container.getChildren().size() * rowHeight);
            container.addChild(row);
        }
        for (int i = 0; i < count; i++) dataProvider.updateElement(i, container.getChildren().get(i));
    }

    /** Index of the list element whose row holds the pane, or -1. */
    public int getListElementIndexByPane(Pane pane) {
        Pane row = pane;
        while (row != null && row.getParent() != container) row = row.getParent();
        return row == null ? -1 : container.getChildren().indexOf(row);
    }
}
