/*
 * Runs the learnbyanalogy records and resolve console commands against two records put straight
 * into DynamicRecipeSavedData, then checks their output lines and that they are refused at level
 * 0. The second argument of host.console is the level used; level 0 must get a reply containing
 * Unknown.
 */
package com.velvalix.learnbyanalogy.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvalix.learnbyanalogy.TestWorlds;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeRecord;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeSavedData;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import stubhost.Host;

class LearnByAnalogyCommandsTest {
    private final Host host = TestWorlds.start();

    @AfterEach
    void stop() {
        host.stop();
    }

    /**
     * Builds a record whose single group holds one oak planks candidate; only the recipe id, token
     * and position vary, and the token is "token-" plus the recipe name.
     */
    private static DynamicRecipeRecord record(String recipe, BlockPos pos) {
        return new DynamicRecipeRecord(1, new ResourceLocation("minecraft:overworld"), 1, pos, 1, "crafting",
                "token-" + recipe, new CompoundTag(), "", new ResourceLocation("minecraft", recipe),
                new ResourceLocation("minecraft", recipe), 1, recipe, 3,
                List.of(new com.velvalix.learnbyanalogy.saved.DynamicIngredientGroup(0, 1, List.of(
                        new com.velvalix.learnbyanalogy.saved.DynamicIngredientCandidate(
                                new ResourceLocation("minecraft:oak_planks"), 1, "tag", "minecraft:planks")))), 0L, 0L);
    }

    @Test
    void recordsAndResolveReportTheSavedRecordsToOperatorsOnly() {
        DynamicRecipeSavedData data = DynamicRecipeSavedData.get(host.level);
        // The stick record sits at another position, so the two records stay separate entries.
        data.putOrUpdate(record("chest", Host.BUILDING_POS));
        data.putOrUpdate(record("stick", new BlockPos(99, 64, 99)));

        // The header counts the records, then one line each, chest first, with the token shortened
        // by shortToken.
        assertEquals(List.of(
                "learnbyanalogy dynamic records: 2",
                "minecraft:chest pos=10, 64, 10 module=crafting token=" + DynamicRecipeSavedData.shortToken("token-chest"),
                "minecraft:stick pos=99, 64, 99 module=crafting token=" + DynamicRecipeSavedData.shortToken("token-stick")),
                host.console("learnbyanalogy records", 2));

        List<String> resolve = host.console("learnbyanalogy resolve", 2);
        // The header of the resolve check counts both records.
        assertEquals("learnbyanalogy resolver check: 2 records", resolve.get(0));
        // The line at index 2 reports that its one group could not be resolved, so success is
        // false and nothing is selected.
        assertTrue(resolve.get(2).endsWith("success=false missing=1 selected=none"), resolve.get(2));
        // The summary counts zero successes out of the two records.
        assertEquals("resolver successes: 0/2", resolve.get(3));

        assertTrue(host.console("learnbyanalogy records", 0).get(0).contains("Unknown"), "level 0 must not run it");
    }
}
