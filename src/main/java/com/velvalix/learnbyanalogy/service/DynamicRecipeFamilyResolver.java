/*
 * Collects the crafting recipes that make the same output as a base recipe in the same way, and
 * folds their ingredient alternatives into per-slot item-id groups. resolveFamily normalizes the
 * base recipe into FamilyGroup objects, then walks every crafting recipe. The base itself is
 * accepted directly; each other recipe must pass rejectionReason's structural checks and then
 * mergeCandidate, which may widen at most one group. The groups are shared mutable state across
 * that loop, so later candidates are compared against groups already widened by earlier ones.
 * finish picks the smallest accepted id as canonical, converts the groups, logs a summary and
 * builds a FamilyResult.
 */
package com.velvalix.learnbyanalogy.service;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientCandidate;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Finds crafting recipes equivalent to a base recipe and widens an ingredient
 * group only when a candidate differs from the family in at most one group.
 */
public final class DynamicRecipeFamilyResolver {
    private static final String FAMILY_LOG_PREFIX = "[LearnByAnalogy][RecipeFamily]";
    private static final String REJECT_LOG_PREFIX = "[LearnByAnalogy][RecipeFamilyReject]";

    private DynamicRecipeFamilyResolver() {
    }

    /**
     * Keeps only the merged groups from resolveFamily; the summary logging in finish still runs.
     */
    public static List<DynamicIngredientGroup> resolve(
            CraftingRecipe baseRecipe,
            RecipeManager recipeManager,
            RegistryAccess registryAccess) {
        return resolveFamily(baseRecipe, recipeManager, registryAccess).ingredientGroups();
    }

    /**
     * Returns one display-cycle source id per non-empty ingredient. Repeated
     * Ingredient instances share the logical index of their first occurrence.
     */
    public static List<String> displayCycleSourceIds(CraftingRecipe recipe) {
        // Keyed by identity, so only the very same Ingredient object repeated in the recipe shares
        // an id; e.g. empty, A, B, A yields ingredient:0, ingredient:1, ingredient:0.
        IdentityHashMap<Ingredient, Integer> firstPositions = new IdentityHashMap<>();
        List<String> sourceIds = new ArrayList<>();
        int logicalIndex = 0;
        for (Ingredient ingredient : recipe.m_7527_()) {
            if (ingredient.m_43947_()) {
                continue;
            }
            // Copied into an effectively final local so the lambda can capture it.
            int sourcePosition = logicalIndex;
            int firstPosition = firstPositions.computeIfAbsent(ingredient, ignored -> sourcePosition);
            sourceIds.add("ingredient:" + firstPosition);
            logicalIndex++;
        }
        return List.copyOf(sourceIds);
    }

    public static FamilyResult resolveFamily(
            CraftingRecipe baseRecipe,
            RecipeManager recipeManager,
            RegistryAccess registryAccess) {
        List<NormalizedIngredient> baseIngredients = normalizeIngredients(baseRecipe);
        List<FamilyGroup> groups = baseIngredients.stream()
                .map(FamilyGroup::new)
                .collect(Collectors.toCollection(ArrayList::new));
        List<CraftingRecipe> acceptedRecipes = new ArrayList<>();
        Map<ResourceLocation, String> rejected = new LinkedHashMap<>();

        // An unsupported base still yields a result: its own groups, itself as the only accepted
        // recipe, and a rejection under its own id, so the summary counts it once as accepted and
        // once as rejected.
        if (!isSupportedRecipeClass(baseRecipe)) {
            rejected.put(baseRecipe.m_6423_(),
                    "unsupported serializer class " + baseRecipe.getClass().getName());
            acceptedRecipes.add(baseRecipe);
            return finish(baseRecipe, acceptedRecipes, rejected, groups, registryAccess);
        }

        for (CraftingRecipe candidate : recipeManager.m_44013_(RecipeType.f_44107_)) {
            // The base's own entry in the recipe list is accepted without running any checks.
            if (candidate.m_6423_().equals(baseRecipe.m_6423_())) {
                acceptedRecipes.add(candidate);
                continue;
            }
            String rejection = rejectionReason(baseRecipe, candidate, registryAccess, baseIngredients);
            if (rejection != null) {
                rejected.put(candidate.m_6423_(), rejection);
                rejectLog(baseRecipe.m_6423_(), candidate.m_6423_(), rejection);
                continue;
            }
            List<NormalizedIngredient> candidateIngredients = normalizeIngredients(candidate);
            // Runs only after rejectionReason has passed, so the ingredient counts already agree.
            // A merge rejection leaves groups untouched.
            String mergeRejection = mergeCandidate(groups, candidateIngredients);
            if (mergeRejection != null) {
                rejected.put(candidate.m_6423_(), mergeRejection);
                rejectLog(baseRecipe.m_6423_(), candidate.m_6423_(), mergeRejection);
                continue;
            }
            acceptedRecipes.add(candidate);
        }

        // Reached when the base recipe is absent from the recipe manager, so the result always
        // holds at least one accepted recipe.
        if (acceptedRecipes.isEmpty()) {
            acceptedRecipes.add(baseRecipe);
        }
        return finish(baseRecipe, acceptedRecipes, rejected, groups, registryAccess);
    }

    private static FamilyResult finish(
            CraftingRecipe baseRecipe,
            List<CraftingRecipe> acceptedRecipes,
            Map<ResourceLocation, String> rejected,
            List<FamilyGroup> groups,
            RegistryAccess registryAccess) {
        // Choosing the smallest id string makes the canonical pick independent of iteration order;
        // between a:b and a:c, a:b wins.
        CraftingRecipe canonicalRecipe = acceptedRecipes.stream()
                .min(Comparator.comparing(recipe -> recipe.m_6423_().toString()))
                .orElse(baseRecipe);
        List<ResourceLocation> acceptedIds = acceptedRecipes.stream()
                .map(Recipe::m_6423_)
                .sorted(Comparator.comparing(ResourceLocation::toString))
                .toList();
        List<DynamicIngredientGroup> ingredientGroups = toDynamicGroups(groups);
        logSummary(baseRecipe, canonicalRecipe, registryAccess, acceptedIds, rejected, ingredientGroups);
        for (ResourceLocation acceptedId : acceptedIds) {
            if (!acceptedId.equals(canonicalRecipe.m_6423_())) {
                LearnByAnalogyMod.LOGGER.trace("[LearnByAnalogy][RecipeFamilyAlias] baseRecipeId={} aliasRecipeId={} canonicalRecipeId={}",
                        baseRecipe.m_6423_(), acceptedId, canonicalRecipe.m_6423_());
            }
        }
        // Rejections keep encounter order while being collected, but Map.copyOf returns an
        // immutable map with no defined order.
        return new FamilyResult(baseRecipe, canonicalRecipe, ingredientGroups, acceptedIds, Map.copyOf(rejected));
    }

    /**
     * Checks run in a fixed order and the first failing one names the reason; null lets the
     * candidate go on to mergeCandidate.
     */
    private static String rejectionReason(
            CraftingRecipe baseRecipe,
            CraftingRecipe candidate,
            RegistryAccess registryAccess,
            List<NormalizedIngredient> baseIngredients) {
        if (candidate.m_5598_()) {
            return "special recipe";
        }
        if (candidate.m_6671_() != RecipeType.f_44107_) {
            return "not crafting";
        }
        if (!isSupportedRecipeClass(candidate)) {
            return "unsupported serializer class " + candidate.getClass().getName();
        }
        if (isShaped(baseRecipe) != isShaped(candidate)) {
            return "shaped/shapeless mismatch";
        }
        if (!sameOutput(baseRecipe, candidate, registryAccess)) {
            return "output item/count/tag mismatch";
        }
        if (gridSize(baseRecipe) != gridSize(candidate)) {
            return "grid size mismatch";
        }

        List<NormalizedIngredient> candidateIngredients = normalizeIngredients(candidate);
        if (candidateIngredients.size() != baseIngredients.size()) {
            return "normalized ingredient count mismatch";
        }
        // An ingredient whose stacks were all empty, air, or unregistered leaves no ids to match
        // against.
        if (candidateIngredients.stream().anyMatch(ingredient -> ingredient.itemIds().isEmpty())) {
            return "ingredient has no safe concrete candidates";
        }
        if (hasUnsafeIngredientSemantics(candidateIngredients)) {
            return "ingredient has container, tool, or remainder semantics";
        }
        // Shapeless lists are sorted by signature, so a positional comparison is only meaningful
        // for shaped recipes, whose slots may differ from the base in at most one position. For
        // shapeless recipes the group matching in mergeCandidate does the work.
        if (isShaped(baseRecipe) && !sameShapedIngredients(baseIngredients, candidateIngredients)) {
            return "shaped slot structure mismatch";
        }
        return null;
    }

    /**
     * Each candidate ingredient first claims an unmatched group with an identical id set,
     * otherwise the first unmatched group sharing at least one id. An ingredient sharing no id
     * with any free group rejects the candidate. Example: with base groups {plank_a} and {stick},
     * the candidate {plank_a, plank_b}, {stick} matches stick exactly and overlaps the plank
     * group, so that group becomes {plank_a, plank_b}. More than one overlap claim in one
     * candidate is rejected.
     */
    private static String mergeCandidate(
            List<FamilyGroup> groups,
            List<NormalizedIngredient> candidateIngredients) {
        boolean[] matched = new boolean[groups.size()];
        List<PendingMerge> variableMerges = new ArrayList<>();
        for (NormalizedIngredient candidateIngredient : candidateIngredients) {
            int exactIndex = findUnmatchedExact(groups, matched, candidateIngredient);
            if (exactIndex >= 0) {
                matched[exactIndex] = true;
                continue;
            }
            int compatibleIndex = findUnmatchedCompatible(groups, matched, candidateIngredient);
            if (compatibleIndex < 0) {
                return "fixed input structure mismatch";
            }
            matched[compatibleIndex] = true;
            variableMerges.add(new PendingMerge(compatibleIndex, candidateIngredient));
        }
        if (variableMerges.size() > 1) {
            return "multiple variable groups would require cross-slot correlation";
        }
        // Merges are applied only after every ingredient has been matched, so a rejected candidate
        // never changes groups.
        for (PendingMerge merge : variableMerges) {
            groups.get(merge.groupIndex()).merge(merge.ingredient());
        }
        return null;
    }

    private static int findUnmatchedExact(
            List<FamilyGroup> groups,
            boolean[] matched,
            NormalizedIngredient ingredient) {
        for (int index = 0; index < groups.size(); index++) {
            if (!matched[index] && groups.get(index).matchesExactly(ingredient)) {
                return index;
            }
        }
        return -1;
    }

    private static int findUnmatchedCompatible(
            List<FamilyGroup> groups,
            boolean[] matched,
            NormalizedIngredient ingredient) {
        for (int index = 0; index < groups.size(); index++) {
            if (!matched[index] && groups.get(index).overlaps(ingredient)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Empty ingredients are dropped and the rest numbered consecutively, so slotIndex counts
     * non-empty positions, not grid cells. Shapeless lists are sorted by signature, so the same
     * ingredients listed in a different order line up.
     */
    private static List<NormalizedIngredient> normalizeIngredients(CraftingRecipe recipe) {
        NonNullList<Ingredient> ingredients = recipe.m_7527_();
        List<NormalizedIngredient> normalized = new ArrayList<>();
        int normalizedSlot = 0;
        for (Ingredient ingredient : ingredients) {
            if (ingredient.m_43947_()) {
                continue;
            }
            normalized.add(NormalizedIngredient.of(normalizedSlot++, ingredient));
        }
        if (!isShaped(recipe)) {
            normalized.sort(Comparator.comparing(NormalizedIngredient::signature));
        }
        return normalized;
    }

    private static boolean sameShapedIngredients(
            List<NormalizedIngredient> baseIngredients,
            List<NormalizedIngredient> candidateIngredients) {
        if (baseIngredients.size() != candidateIngredients.size()) {
            return false;
        }
        // Counts positions whose id sets differ; the pre-increment fails as soon as a second
        // difference appears, e.g. differences at positions 1 and 4 fail at position 4.
        int differingSlots = 0;
        for (int index = 0; index < baseIngredients.size(); index++) {
            if (!baseIngredients.get(index).itemIds().equals(candidateIngredients.get(index).itemIds())
                    && ++differingSlots > 1) {
                return false;
            }
        }
        return true;
    }

    private static boolean sameOutput(
            CraftingRecipe baseRecipe,
            CraftingRecipe candidate,
            RegistryAccess registryAccess) {
        // Both outputs must not pass m_41619_, must satisfy m_150942_ together, and must have
        // equal m_41613_ values.
        ItemStack baseOutput = baseRecipe.m_8043_(registryAccess);
        ItemStack candidateOutput = candidate.m_8043_(registryAccess);
        return !baseOutput.m_41619_()
                && !candidateOutput.m_41619_()
                && ItemStack.m_150942_(baseOutput, candidateOutput)
                && baseOutput.m_41613_() == candidateOutput.m_41613_();
    }

    /**
     * Stacks ignored by MineColoniesIgnoredIngredientFilter are exempt; any other stack that
     * passes m_41763_ or has a non-empty crafting remainder marks the candidate unsafe.
     */
    private static boolean hasUnsafeIngredientSemantics(List<NormalizedIngredient> ingredients) {
        return ingredients.stream()
                .flatMap(ingredient -> ingredient.stacks().stream())
                .anyMatch(stack -> !MineColoniesIgnoredIngredientFilter.shouldIgnore(stack)
                        && (stack.m_41763_() || !stack.getCraftingRemainingItem().m_41619_()));
    }

    private static boolean isSupportedRecipeClass(CraftingRecipe recipe) {
        return recipe instanceof ShapelessRecipe || recipe instanceof ShapedRecipe;
    }

    private static boolean isShaped(CraftingRecipe recipe) {
        return recipe instanceof ShapedRecipe;
    }

    /**
     * Buckets recipes by the first of m_8004_(2, 2) and m_8004_(3, 3) that holds, with 0 when
     * neither does; base and candidate must land in the same bucket.
     */
    private static int gridSize(CraftingRecipe recipe) {
        if (recipe.m_8004_(2, 2)) {
            return 2;
        }
        if (recipe.m_8004_(3, 3)) {
            return 3;
        }
        return 0;
    }

    /**
     * Each group's id is its FamilyGroup index, so a group whose ids are all ignored is skipped
     * and leaves a gap in the ids. Every candidate and every group uses a count of 1.
     */
    private static List<DynamicIngredientGroup> toDynamicGroups(List<FamilyGroup> groups) {
        List<DynamicIngredientGroup> dynamicGroups = new ArrayList<>();
        for (int index = 0; index < groups.size(); index++) {
            List<DynamicIngredientCandidate> candidates = groups.get(index).itemIds().stream()
                    .map(itemId -> new DynamicIngredientCandidate(itemId, 1, "family_item", ""))
                    .filter(candidate -> !MineColoniesIgnoredIngredientFilter.shouldIgnore(candidate.itemId()))
                    .toList();
            if (!candidates.isEmpty()) {
                dynamicGroups.add(new DynamicIngredientGroup(index, 1, candidates));
            }
        }
        return dynamicGroups;
    }

    private static void logSummary(
            CraftingRecipe baseRecipe,
            CraftingRecipe canonicalRecipe,
            RegistryAccess registryAccess,
            List<ResourceLocation> accepted,
            Map<ResourceLocation, String> rejected,
            List<DynamicIngredientGroup> groups) {
        ItemStack output = baseRecipe.m_8043_(registryAccess);
        var outputId = ForgeRegistries.ITEMS.getKey(output.m_41720_());
        // Total item candidates across all groups after ignored items were filtered out.
        int candidateCount = groups.stream().mapToInt(group -> group.candidates().size()).sum();
        LearnByAnalogyMod.LOGGER.info(
                "{} baseRecipeId={} canonicalRecipeId={} output={}x{} candidatesChecked={} acceptedCount={} rejectedCount={} mergedGroupCount={} candidateCount={}",
                FAMILY_LOG_PREFIX,
                baseRecipe.m_6423_(),
                canonicalRecipe.m_6423_(),
                outputId,
                output.m_41613_(),
                accepted.size() + rejected.size(),
                accepted.size(),
                rejected.size(),
                groups.size(),
                candidateCount);
    }

    private static void rejectLog(Object baseRecipeId, Object candidateId, String rejection) {
        // Rejections are logged only at trace level, one line per rejected candidate.
        if (LearnByAnalogyMod.LOGGER.isTraceEnabled()) {
            LearnByAnalogyMod.LOGGER.trace("{} baseRecipeId={} candidate={} reason={}",
                    REJECT_LOG_PREFIX, baseRecipeId, candidateId, rejection);
        }
    }

    /**
     * canonicalized reports whether the smallest accepted id differs from the base recipe's id.
     */
    public record FamilyResult(
            CraftingRecipe baseRecipe,
            CraftingRecipe canonicalRecipe,
            List<DynamicIngredientGroup> ingredientGroups,
            List<ResourceLocation> acceptedRecipeIds,
            Map<ResourceLocation, String> rejectedRecipeIds) {
        public boolean canonicalized() {
            return !baseRecipe.m_6423_().equals(canonicalRecipe.m_6423_());
        }
    }

    private record PendingMerge(int groupIndex, NormalizedIngredient ingredient) {
    }

    /**
     * stacks and itemIds skip empty stacks, air, and items without a registry id. signature joins
     * the sorted ids with "|", giving an order-independent key for sorting shapeless recipes.
     */
    private record NormalizedIngredient(
            int slotIndex,
            List<ItemStack> stacks,
            Set<ResourceLocation> itemIds,
            String signature) {
        private static NormalizedIngredient of(int slotIndex, Ingredient ingredient) {
            List<ItemStack> stacks = new ArrayList<>();
            Set<ResourceLocation> itemIds = new LinkedHashSet<>();
            for (ItemStack stack : ingredient.m_43908_()) {
                if (stack.m_41619_() || stack.m_150930_(Items.f_41852_)) {
                    continue;
                }
                var itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                if (itemId != null) {
                    stacks.add(stack.m_41777_());
                    itemIds.add(itemId);
                }
            }
            String signature = itemIds.stream()
                    .map(ResourceLocation::toString)
                    .sorted()
                    .collect(Collectors.joining("|"));
            // Set.copyOf does not keep insertion order, so nothing downstream may rely on itemIds
            // ordering; FamilyGroup.itemIds sorts before exposing ids.
            return new NormalizedIngredient(slotIndex, List.copyOf(stacks), Set.copyOf(itemIds), signature);
        }
    }

    /**
     * Mutable id set for one base position; it starts as the base ingredient's ids and only grows
     * through merge.
     */
    private static final class FamilyGroup {
        private final Set<ResourceLocation> itemIds = new LinkedHashSet<>();

        private FamilyGroup(NormalizedIngredient baseIngredient) {
            itemIds.addAll(baseIngredient.itemIds());
        }

        /**
         * Set equality, so the same ids in any order count as an exact match.
         */
        private boolean matchesExactly(NormalizedIngredient ingredient) {
            return itemIds.equals(ingredient.itemIds());
        }

        private boolean overlaps(NormalizedIngredient ingredient) {
            return ingredient.itemIds().stream().anyMatch(itemIds::contains);
        }

        private void merge(NormalizedIngredient ingredient) {
            itemIds.addAll(ingredient.itemIds());
        }

        private List<ResourceLocation> itemIds() {
            // Sorted by id string so the groups built from it come out in the same order on every
            // run.
            return itemIds.stream().sorted(Comparator.comparing(ResourceLocation::toString)).toList();
        }
    }
}
