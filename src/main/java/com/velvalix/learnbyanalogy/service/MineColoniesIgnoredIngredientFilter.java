/*
 * Removes the single item id structurize:sceptergold, the only one ignoredReason matches, from
 * recipe inputs. It acts both on lists of concrete ItemStorage inputs and on dynamic ingredient
 * groups. ignoredReason returns a reason code for a matching item and is empty otherwise; the
 * shouldIgnore overloads just test for its presence. The two filter methods build new lists and
 * log each dropped item at debug level.
 */
package com.velvalix.learnbyanalogy.service;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientCandidate;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientGroup;
import com.minecolonies.api.crafting.ItemStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class MineColoniesIgnoredIngredientFilter {
    private static final String IGNORED_LOG_PREFIX = "[LearnByAnalogy][IgnoredIngredient]";
    private static final String RULE_LOG_PREFIX = "[LearnByAnalogy][IgnoredIngredientRule]";
    private static final ResourceLocation STRUCTURIZE_BUILD_TOOL = new ResourceLocation("structurize", "sceptergold");

    private MineColoniesIgnoredIngredientFilter() {
    }

    public static boolean shouldIgnore(ItemStack stack) {
        return ignoredReason(stack).isPresent();
    }

    public static boolean shouldIgnore(ResourceLocation itemId) {
        return ignoredReason(itemId).isPresent();
    }

    public static Optional<String> ignoredReason(ItemStack stack) {
        // Empty stacks and Items.f_41852_ return empty before the registry lookup, so they are
        // never ignored.
        if (stack.m_41619_() || stack.m_150930_(Items.f_41852_)) {
            return Optional.empty();
        }
        return ignoredReason(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
    }

    public static Optional<String> ignoredReason(ResourceLocation itemId) {
        // The constant is on the left of equals, so a null id yields empty instead of throwing.
        if (STRUCTURIZE_BUILD_TOOL.equals(itemId)) {
            return Optional.of("minecolonies_recipe_storage_ignores_structurize_build_tool");
        }
        return Optional.empty();
    }

    /**
     * Returns a new list that keeps the original order of the inputs that were not ignored; the
     * argument list is left as it was.
     */
    public static List<ItemStorage> filterInputs(ResourceLocation recipeId, List<ItemStorage> inputs) {
        List<ItemStorage> filtered = new ArrayList<>();
        for (ItemStorage input : inputs) {
            ItemStack stack = input.getItemStack();
            Optional<String> reason = ignoredReason(stack);
            if (reason.isPresent()) {
                if (LearnByAnalogyMod.LOGGER.isDebugEnabled()) {
                    logIgnored(recipeId, ForgeRegistries.ITEMS.getKey(stack.m_41720_()), reason.get());
                }
                continue;
            }
            filtered.add(input);
        }
        return filtered;
    }

    /**
     * Each group is rebuilt with its slot index, required count and surviving candidates. A group
     * left with no candidates is dropped entirely, so the result can be shorter and its slot
     * indexes can have gaps; for example, a slot 4 whose only candidate is the build tool
     * disappears.
     */
    public static List<DynamicIngredientGroup> filterGroups(ResourceLocation recipeId, List<DynamicIngredientGroup> groups) {
        List<DynamicIngredientGroup> filteredGroups = new ArrayList<>();
        for (DynamicIngredientGroup group : groups) {
            List<DynamicIngredientCandidate> candidates = new ArrayList<>();
            for (DynamicIngredientCandidate candidate : group.candidates()) {
                Optional<String> reason = ignoredReason(candidate.itemId());
                if (reason.isPresent()) {
                    if (LearnByAnalogyMod.LOGGER.isDebugEnabled()) {
                        logIgnored(recipeId, candidate.itemId(), reason.get());
                    }
                    continue;
                }
                candidates.add(candidate);
            }
            // An emptied group is left out, not passed on with zero candidates, so later selection
            // treats it as absent rather than missing.
            if (!candidates.isEmpty()) {
                filteredGroups.add(new DynamicIngredientGroup(group.slotIndex(), group.requiredCount(), candidates));
            }
        }
        return filteredGroups;
    }

    /**
     * Writes two debug lines: one with the recipe, item and reason, and a second naming the
     * matched rule. The rule name is fixed because only one rule exists.
     */
    private static void logIgnored(ResourceLocation recipeId, ResourceLocation itemId, String reason) {
        LearnByAnalogyMod.LOGGER.debug("{} recipeId={} item={} reason={}", IGNORED_LOG_PREFIX, recipeId, itemId, reason);
        LearnByAnalogyMod.LOGGER.debug("{} rule=structurize_build_tool_item_id matched=true item={}", RULE_LOG_PREFIX, itemId);
    }
}
