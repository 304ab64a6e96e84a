/*
 * Describes one item that may fill an ingredient slot, with its count and a source kind and source
 * id, and converts it to and from an NBT compound under four fixed keys. save stores null source
 * fields as empty strings, so a saved and reloaded candidate carries empty strings where it had
 * nulls.
 */
package com.velvalix.learnbyanalogy.saved;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record DynamicIngredientCandidate(ResourceLocation itemId, int count, String sourceKind, String sourceId) {
    private static final String ITEM_ID = "itemId";
    private static final String COUNT = "count";
    private static final String SOURCE_KIND = "sourceKind";
    private static final String SOURCE_ID = "sourceId";

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(ITEM_ID, itemId.toString());
        tag.m_128405_(COUNT, count);
        tag.m_128359_(SOURCE_KIND, sourceKind == null ? "" : sourceKind);
        tag.m_128359_(SOURCE_ID, sourceId == null ? "" : sourceId);
        return tag;
    }

    public static DynamicIngredientCandidate load(CompoundTag tag) {
        // No checks beyond the count: a stored count of 0 or -3 loads as 1, and the item id text
        // goes straight to the ResourceLocation constructor.
        return new DynamicIngredientCandidate(new ResourceLocation(tag.m_128461_(ITEM_ID)),
                Math.max(1, tag.m_128451_(COUNT)), tag.m_128461_(SOURCE_KIND), tag.m_128461_(SOURCE_ID));
    }

    /**
     * Counts the candidate as seen before any check and as dropped on each of the three rejection
     * paths. Here the count goes through normalizePositiveCount instead of the plain floor of 1
     * that load applies.
     */
    static DynamicIngredientCandidate loadValidated(CompoundTag tag, DynamicRecipeSavedDataValidation validation) {
        validation.candidateSeen();
        if (!tag.m_128425_(ITEM_ID, 8)) {
            validation.candidateDropped();
            return null;
        }
        String itemIdText = tag.m_128461_(ITEM_ID);
        if (itemIdText.isBlank()) {
            validation.candidateDropped();
            return null;
        }
        ResourceLocation itemId;
        try {
            itemId = new ResourceLocation(itemIdText);
        } catch (RuntimeException exception) {
            validation.candidateDropped();
            return null;
        }
        return new DynamicIngredientCandidate(itemId,
                validation.normalizePositiveCount(tag.m_128451_(COUNT)),
                tag.m_128461_(SOURCE_KIND),
                tag.m_128461_(SOURCE_ID));
    }
}
