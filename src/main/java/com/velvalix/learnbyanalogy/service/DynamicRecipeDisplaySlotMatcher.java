/*
 * Assigns each dynamic ingredient group to its own shell input slot by exhaustive backtracking,
 * and returns that group-to-slot array or null. match first checks that groups, slots and cycle
 * ids line up one-to-one. It then precomputes a semantic key per group, and Search tries every
 * injective assignment in which each group matches its slot by count and registry id. Each
 * complete assignment scores one point per fixed passthrough pairing, and the highest score wins.
 * A tie at that score between assignments that put groups with different semantic keys into the
 * same slot marks the result unsafe and yields null.
 */
package com.velvalix.learnbyanalogy.service;

import com.velvalix.learnbyanalogy.saved.DynamicIngredientCandidate;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientGroup;
import com.minecolonies.api.crafting.ItemStorage;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Maps each ingredient group to a distinct shell input slot, preferring fixed
 * passthrough matches. Returns null (fail closed) when no mapping exists or when
 * equally scored mappings would place semantically different groups in a slot.
 */
public final class DynamicRecipeDisplaySlotMatcher {
    private DynamicRecipeDisplaySlotMatcher() {
    }

    /**
     * The result is indexed by group and holds slot indices, e.g. [2,0,1] puts group 0 in slot 2.
     * Size mismatches or empty lists return null before any search. Cost grows factorially with
     * the slot count, since every free matching slot is tried for each group.
     */
    public static int[] match(List<DynamicIngredientGroup> groups, List<ItemStorage> shellInputs,
                              int[] cycleGroupIds) {
        if (groups == null || shellInputs == null || cycleGroupIds == null
                || groups.size() != shellInputs.size() || groups.size() != cycleGroupIds.length
                || groups.isEmpty()) {
            return null;
        }
        Search search = new Search(groups, shellInputs, cycleGroupIds);
        search.visit(0, new boolean[shellInputs.size()], new int[groups.size()], 0);
        // A later strictly higher score clears unsafe, so only a tie at the final best score
        // produces null.
        return !search.unsafe && search.bestMapping != null ? search.bestMapping : null;
    }

    /**
     * Requires a single-candidate group whose candidate count equals the slot amount; also serves
     * as the one-point score bonus in priority.
     */
    public static boolean isFixedPassthrough(DynamicIngredientGroup group, ItemStorage shellInput) {
        return group.candidates().size() == 1 && matches(group, shellInput)
                && group.candidates().get(0).count() == shellInput.getAmount();
    }

    private static boolean matches(DynamicIngredientGroup group, ItemStorage shellInput) {
        // Required count must equal the slot amount before any item comparison.
        if (group == null || shellInput == null || group.requiredCount() != shellInput.getAmount()) {
            return false;
        }
        ItemStack representative = shellInput.getItemStack();
        // Stacks that pass m_41619_ are rejected, and so are stacks that pass m_41782_ unless the
        // slot ignores NBT.
        if (representative == null || representative.m_41619_()
                || (!shellInput.ignoreNBT() && representative.m_41782_())) {
            return false;
        }
        var itemId = ForgeRegistries.ITEMS.getKey(representative.m_41720_());
        if (itemId == null) {
            return false;
        }
        // Any candidate with the slot's registry id and the slot's amount is enough; the remaining
        // candidates are not examined.
        for (DynamicIngredientCandidate candidate : group.candidates()) {
            if (candidate != null && candidate.count() == shellInput.getAmount()
                    && itemId.equals(candidate.itemId())) {
                return true;
            }
        }
        return false;
    }

    private static int priority(DynamicIngredientGroup group, ItemStorage shellInput) {
        return isFixedPassthrough(group, shellInput) ? 1 : 0;
    }

    /**
     * Groups count as interchangeable only when required count, fixed/dynamic kind, cycle id and
     * the ordered candidate list all agree, e.g. "1:fixed:0|minecraft:stick@1".
     */
    private static String semanticKey(DynamicIngredientGroup group, int cycleGroupId) {
        StringBuilder result = new StringBuilder(group.requiredCount()
                + ":" + (group.candidates().size() == 1 ? "fixed" : "dynamic")
                + ":" + cycleGroupId);
        for (DynamicIngredientCandidate candidate : group.candidates()) {
            result.append('|').append(candidate.itemId()).append('@').append(candidate.count());
        }
        return result.toString();
    }

    private static final class Search {
        private final List<DynamicIngredientGroup> groups;
        private final List<ItemStorage> shellInputs;
        /**
         * Parallel to groups and built once, so tie checks compare ready strings.
         */
        private final String[] semanticKeys;
        /**
         * Starts at MIN_VALUE so the first complete mapping always becomes the best.
         */
        private int bestScore = Integer.MIN_VALUE;
        private int[] bestMapping;
        private boolean unsafe;

        private Search(List<DynamicIngredientGroup> groups, List<ItemStorage> shellInputs, int[] cycleGroupIds) {
            this.groups = groups;
            this.shellInputs = shellInputs;
            this.semanticKeys = new String[groups.size()];
            for (int index = 0; index < groups.size(); index++) {
                semanticKeys[index] = DynamicRecipeDisplaySlotMatcher.semanticKey(
                        groups.get(index), cycleGroupIds[index]);
            }
        }

        /**
         * Depth-first over groups in list order. usedSlots and mapping are shared arrays, so each
         * slot flag is cleared after its recursive call to let sibling branches use that slot. A
         * group with no free matching slot ends its branch without reaching accept.
         */
        private void visit(int groupIndex, boolean[] usedSlots, int[] mapping, int score) {
            if (groupIndex == groups.size()) {
                accept(mapping, score);
                return;
            }
            DynamicIngredientGroup group = groups.get(groupIndex);
            for (int slotIndex = 0; slotIndex < shellInputs.size(); slotIndex++) {
                if (usedSlots[slotIndex] || !matches(group, shellInputs.get(slotIndex))) {
                    continue;
                }
                usedSlots[slotIndex] = true;
                mapping[groupIndex] = slotIndex;
                visit(groupIndex + 1, usedSlots, mapping,
                        score + priority(group, shellInputs.get(slotIndex)));
                usedSlots[slotIndex] = false;
            }
        }

        private void accept(int[] mapping, int score) {
            if (score > bestScore) {
                bestScore = score;
                // Copied because mapping keeps being overwritten as the backtracking continues.
                bestMapping = Arrays.copyOf(mapping, mapping.length);
                unsafe = false;
            } else if (score == bestScore && bestMapping != null && differsSemantically(mapping)) {
                unsafe = true;
            }
        }

        /**
         * Compares, slot by slot, which group each mapping places there; any slot whose two groups
         * have different keys makes the tie unsafe.
         */
        private boolean differsSemantically(int[] candidateMapping) {
            for (int slotIndex = 0; slotIndex < shellInputs.size(); slotIndex++) {
                int existingGroup = groupForSlot(bestMapping, slotIndex);
                int candidateGroup = groupForSlot(candidateMapping, slotIndex);
                if (existingGroup >= 0 && candidateGroup >= 0
                        && !semanticKeys[existingGroup].equals(semanticKeys[candidateGroup])) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Linear reverse lookup from slot to group; returns -1 when no group maps to the slot.
         */
        private static int groupForSlot(int[] mapping, int slotIndex) {
            for (int groupIndex = 0; groupIndex < mapping.length; groupIndex++) {
                if (mapping[groupIndex] == slotIndex) {
                    return groupIndex;
                }
            }
            return -1;
        }
    }
}
