/*
 * Immutable result of resolving a saved record: success flag, record key, recipe id, chosen
 * ingredients, missing group indices, text summaries and concrete inputs.
 */
package com.velvalix.learnbyanalogy.service;

import com.minecolonies.api.crafting.ItemStorage;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record ResolveResult(
        boolean success,
        String recordKey,
        ResourceLocation recipeId,
        List<ResolvedIngredient> resolvedIngredients,
        List<Integer> missingGroups,
        String availableItemCountSummary,
        String debugMessage,
        List<ItemStorage> concreteInputs) {
    /**
     * List.copyOf makes the lists unmodifiable snapshots and throws on null lists or null
     * elements.
     */
    public ResolveResult {
        resolvedIngredients = List.copyOf(resolvedIngredients);
        missingGroups = List.copyOf(missingGroups);
        concreteInputs = List.copyOf(concreteInputs);
    }
}
