/*
 * Round-trips DynamicRecipeSavedData through its NBT form: two records are saved, one of them is
 * corrupted on the saved tag, and loading keeps only the intact one, still findable by its key
 * fields.
 */
package com.velvalix.learnbyanalogy.saved;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class DynamicRecipeSavedDataTest {
    /**
     * Static builder for a record with a two-candidate planks group; only the recipe id and token
     * vary, and the uuid string is derived from the token.
     */
    static DynamicRecipeRecord record(String recipe, String token) {
        DynamicIngredientGroup planks = new DynamicIngredientGroup(0, 1, List.of(
                new DynamicIngredientCandidate(new ResourceLocation("minecraft:oak_planks"), 1, "tag", "minecraft:planks"),
                new DynamicIngredientCandidate(new ResourceLocation("minecraft:birch_planks"), 1, "tag", "minecraft:planks")));
        return new DynamicRecipeRecord(1, new ResourceLocation("minecraft:overworld"), 1, new BlockPos(10, 64, 10), 1,
                "crafting", token, new CompoundTag(), "uuid-" + token, new ResourceLocation(recipe),
                new ResourceLocation(recipe), 1, "Chest", 3, List.of(planks), 5L, 7L);
    }

    @Test
    void savedRecordsLoadBackEqualAndCorruptOnesAreDropped() {
        DynamicRecipeSavedData data = new DynamicRecipeSavedData();
        DynamicRecipeRecord chest = record("minecraft:chest", "token-1");
        data.putOrUpdate(chest);
        data.putOrUpdate(record("minecraft:stick", "token-2"));
        // m_7176_ writes the records into the tag as a list under "records".
        CompoundTag tag = data.m_7176_(new CompoundTag());
        // Blank the second record's recipe id on the saved tag: that record alone must be dropped.
        tag.m_128437_("records", 10).m_128728_(1).m_128359_("originalRecipeId", " ");

        DynamicRecipeSavedData loaded = DynamicRecipeSavedData.load(tag);

        // The loaded data must hold exactly the original chest record, equal field by field.
        assertEquals(List.of(chest), loaded.listAll());
        // find locates the loaded record by dimension, building position, module and token.
        assertEquals(chest, loaded.find(chest.dimensionId(), 1, chest.buildingPos(), 1, "crafting", "token-1").orElseThrow());
    }
}
