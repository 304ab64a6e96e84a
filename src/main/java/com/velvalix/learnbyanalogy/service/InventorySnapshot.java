/*
 * Holds an item counter and the number of stacks read from each of two sources; the stack numbers
 * are used only for the log summary. copyAvailableItems hands out a copy so that a resolution
 * cannot drain the stored counter.
 */
package com.velvalix.learnbyanalogy.service;

import java.util.List;

public record InventorySnapshot(AvailableItemCounter availableItems, int buildingStackCount, int handlerStackCount) {
    public AvailableItemCounter copyAvailableItems() {
        return availableItems.copy();
    }

    public String sourceSummary() {
        return "buildingStacks=" + buildingStackCount + ", handlerStacks=" + handlerStackCount;
    }

    /**
     * Keeps only the sizes of the two lists, never the stacks themselves.
     */
    public static InventorySnapshot of(AvailableItemCounter availableItems, List<?> buildingStacks, List<?> handlerStacks) {
        return new InventorySnapshot(availableItems, buildingStacks.size(), handlerStacks.size());
    }
}
