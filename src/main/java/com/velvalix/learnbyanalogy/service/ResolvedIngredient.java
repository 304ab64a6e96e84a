/*
 * Describes one resolved slot: chosen item and count, source kind and candidate total. summary
 * joins these as key=value text, with the count appended to the id after "x".
 */
package com.velvalix.learnbyanalogy.service;

import net.minecraft.resources.ResourceLocation;

public record ResolvedIngredient(
        int slotIndex,
        ResourceLocation selectedItemId,
        int selectedCount,
        String sourceKind,
        int originalCandidateCount) {
    public String summary() {
        return "slot=" + slotIndex
                + " item=" + selectedItemId + "x" + selectedCount
                + " candidates=" + originalCandidateCount
                + " source=" + sourceKind;
    }
}
