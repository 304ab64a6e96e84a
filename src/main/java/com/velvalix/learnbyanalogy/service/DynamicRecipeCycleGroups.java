/*
 * Gives a shared cycle id to ingredient groups that come from the same source in the original
 * crafting recipe and list the same candidates in the same order, and -1 to every other group.
 * resolve looks up the recipe and maps each group's slotIndex to a source id from
 * DynamicRecipeFamilyResolver. It buckets group positions by source in first-seen order and
 * numbers each qualifying bucket from 0 upward, with hasMatchingCandidateSequence deciding whether
 * a bucket qualifies.
 */
package com.velvalix.learnbyanalogy.service;

import com.velvalix.learnbyanalogy.saved.DynamicIngredientCandidate;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientGroup;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;

public final class DynamicRecipeCycleGroups {
    private DynamicRecipeCycleGroups() {
    }

    /**
     * The returned array is indexed by position in groups, not by slotIndex. For example,
     * slotIndex values 0, 1 and 4 mapping to sources a, a and b give buckets a=[0,1] and b=[2]; if
     * positions 0 and 1 list identical candidates, the result is [0, 0, -1].
     */
    public static int[] resolve(DynamicRecipeRecord record, List<DynamicIngredientGroup> groups, RecipeManager recipeManager) {
        int[] result = new int[groups.size()];
        Arrays.fill(result, -1);
        Optional<? extends Recipe<?>> recipe = recipeManager.m_44043_(record.originalRecipeId());
        // A missing recipe, or one that is not a CraftingRecipe, leaves every group at -1.
        if (recipe.isEmpty() || !(recipe.get() instanceof CraftingRecipe craftingRecipe)) {
            return result;
        }

        List<String> sourceIds = DynamicRecipeFamilyResolver.displayCycleSourceIds(craftingRecipe);
        Map<String, List<Integer>> bySource = new LinkedHashMap<>();
        for (int index = 0; index < groups.size(); index++) {
            int logicalIndex = groups.get(index).slotIndex();
            // A slotIndex outside the source list leaves that group ungrouped at -1.
            if (logicalIndex < 0 || logicalIndex >= sourceIds.size()) {
                continue;
            }
            bySource.computeIfAbsent(sourceIds.get(logicalIndex), ignored -> new ArrayList<>()).add(index);
        }

        // Groups sharing a source with identical candidate lists cycle together under one id.
        int nextCycleGroupId = 0;
        for (List<Integer> linkedIndexes : bySource.values()) {
            // A lone group never gets an id, so ids mark only groups that actually cycle together.
            if (linkedIndexes.size() < 2 || !hasMatchingCandidateSequence(groups, linkedIndexes)) {
                continue;
            }
            for (int index : linkedIndexes) {
                result[index] = nextCycleGroupId;
            }
            nextCycleGroupId++;
        }
        return result;
    }

    /**
     * Compares each linked group with the first one, position by position, on item id and count.
     * The same candidates in another order, or with a different count, do not match; for example,
     * [oak x1, birch x1] against [birch x1, oak x1] returns false.
     */
    private static boolean hasMatchingCandidateSequence(List<DynamicIngredientGroup> groups, List<Integer> linkedIndexes) {
        List<DynamicIngredientCandidate> first = groups.get(linkedIndexes.get(0)).candidates();
        for (int listIndex = 1; listIndex < linkedIndexes.size(); listIndex++) {
            List<DynamicIngredientCandidate> candidateList = groups.get(linkedIndexes.get(listIndex)).candidates();
            if (first.size() != candidateList.size()) {
                return false;
            }
            for (int candidateIndex = 0; candidateIndex < first.size(); candidateIndex++) {
                DynamicIngredientCandidate left = first.get(candidateIndex);
                DynamicIngredientCandidate right = candidateList.get(candidateIndex);
                if (!left.itemId().equals(right.itemId()) || left.count() != right.count()) {
                    return false;
                }
            }
        }
        return true;
    }
}
