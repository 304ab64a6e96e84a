/*
 * Groups the candidate items that may fill one recipe slot, together with the slot index and the
 * count that slot requires, and serializes them as a compound holding a list of candidate
 * compounds. load rebuilds a group with no checks. loadValidated hands each candidate to
 * DynamicIngredientCandidate.loadValidated with the same validation object, so one object tallies
 * both groups and candidates.
 */
package com.velvalix.learnbyanalogy.saved;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

public record DynamicIngredientGroup(int slotIndex, int requiredCount, List<DynamicIngredientCandidate> candidates) {
    private static final String SLOT_INDEX = "slotIndex";
    private static final String REQUIRED_COUNT = "requiredCount";
    private static final String CANDIDATES = "candidates";

    /**
     * List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not reach
     * the record. It throws on a null list or a null element.
     */
    public DynamicIngredientGroup {
        candidates = List.copyOf(candidates);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_(SLOT_INDEX, slotIndex);
        tag.m_128405_(REQUIRED_COUNT, requiredCount);
        ListTag candidateTags = new ListTag();
        for (DynamicIngredientCandidate candidate : candidates) {
            candidateTags.add(candidate.save());
        }
        tag.m_128365_(CANDIDATES, candidateTags);
        return tag;
    }

    public static DynamicIngredientGroup load(CompoundTag tag) {
        List<DynamicIngredientCandidate> candidates = new ArrayList<>();
        ListTag candidateTags = tag.m_128437_(CANDIDATES, 10);
        for (int i = 0; i < candidateTags.size(); i++) {
            candidates.add(DynamicIngredientCandidate.load(candidateTags.m_128728_(i)));
        }
        // Unlike loadValidated, this passes a negative slot index or an empty candidate list
        // through unchanged; only requiredCount is floored at 1, so a stored 0 loads as 1.
        return new DynamicIngredientGroup(tag.m_128451_(SLOT_INDEX), Math.max(1, tag.m_128451_(REQUIRED_COUNT)), candidates);
    }

    /**
     * Returns null when the slot index is negative or when no candidate survives validation, and
     * counts either case as a dropped group. Candidates that share an item id are all kept, and
     * each repeat only raises a duplicate warning: two entries for one id yield two candidates and
     * one warning.
     */
    static DynamicIngredientGroup loadValidated(CompoundTag tag, DynamicRecipeSavedDataValidation validation) {
        validation.groupSeen();
        int slotIndex = tag.m_128451_(SLOT_INDEX);
        if (slotIndex < 0) {
            validation.groupDropped();
            return null;
        }
        List<DynamicIngredientCandidate> candidates = new ArrayList<>();
        ListTag candidateTags = tag.m_128437_(CANDIDATES, 10);
        for (int i = 0; i < candidateTags.size(); i++) {
            DynamicIngredientCandidate candidate = DynamicIngredientCandidate.loadValidated(candidateTags.m_128728_(i), validation);
            if (candidate != null) {
                if (hasItemId(candidates, candidate.itemId())) {
                    validation.duplicateWarning();
                }
                candidates.add(candidate);
            }
        }
        if (candidates.isEmpty()) {
            validation.groupDropped();
            return null;
        }
        return new DynamicIngredientGroup(slotIndex,
                validation.normalizePositiveCount(tag.m_128451_(REQUIRED_COUNT)),
                candidates);
    }

    /**
     * Linear scan comparing ids with equals, so the duplicate check in loadValidated costs time
     * proportional to the square of the candidate count.
     */
    private static boolean hasItemId(List<DynamicIngredientCandidate> candidates, ResourceLocation itemId) {
        for (DynamicIngredientCandidate candidate : candidates) {
            if (candidate.itemId().equals(itemId)) {
                return true;
            }
        }
        return false;
    }
}
