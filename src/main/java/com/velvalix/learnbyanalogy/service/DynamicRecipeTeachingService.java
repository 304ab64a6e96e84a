/*
 * Handles a player's server-side request to teach a crafting recipe to a MineColonies crafting
 * module opened through AnalogyTeachingMenu. teach first validates the menu context and swaps the
 * requested recipe for its family's canonical recipe. It then builds a RecipeStorage shell from
 * the first usable candidate of each ingredient and checks that the module accepts the recipe and
 * has room for it. Next it gets a token from the colony recipe manager, adds that token to the
 * module, and saves a DynamicRecipeRecord describing the ingredient groups. Every rejection goes
 * through fail and returns at once, and the log helpers differ only in prefix and level. The class
 * holds only constants and has no mutable shared state.
 */
package com.velvalix.learnbyanalogy.service;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.menu.AnalogyTeachingMenu;
import com.velvalix.learnbyanalogy.mixin.AbstractCraftingBuildingModuleCapacityInvoker;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientCandidate;
import com.velvalix.learnbyanalogy.saved.DynamicIngredientGroup;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeRecord;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeSavedData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.requestsystem.StandardFactoryController;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.GenericRecipe;
import com.minecolonies.api.crafting.IGenericRecipe;
import com.minecolonies.api.crafting.IRecipeManager;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static-only service; the private constructor keeps it from being instantiated.
 */
public final class DynamicRecipeTeachingService {
    private static final String LOG_PREFIX = "[LearnByAnalogy][Teach]";
    private static final String TEACH_PATH_LOG_PREFIX = "[LearnByAnalogy][TeachPath]";
    private static final String VISIBILITY_LOG_PREFIX = "[LearnByAnalogy][TeachVisibility]";
    private static final String SAVED_DATA_LOG_PREFIX = "[LearnByAnalogy][SavedData]";
    /**
     * Caps how many tokens summarizeTokens prints, so a module holding 20 tokens logs only the
     * first 8 followed by an ellipsis.
     */
    private static final int TOKEN_SUMMARY_LIMIT = 8;

    private DynamicRecipeTeachingService() {
    }

    /**
     * Runs the whole teaching flow for one request; each rejected step calls fail and returns, so
     * later steps never see a partly validated state.
     */
    public static void teach(ServerPlayer player, AnalogyTeachingMenu menu, ResourceLocation recipeId) {
        // Validation resolves level, building, colony and module from the menu's container id, and
        // those resolved objects, not the menu's own position fields, drive the game-side work
        // below.
        AnalogyTeachingEntryService.ValidationResult context =
                AnalogyTeachingEntryService.validateOpenMenuContext(player, menu.f_38840_);
        if (!context.valid()) {
            fail(player, recipeId, context.reason(), "release-boundary menu context validation failed");
            return;
        }
        // When TeachRequestStateService asks for suppression the method returns with no chat
        // message and no log line, unlike every failure path.
        if (TeachRequestStateService.shouldSuppress(player, context, recipeId)) {
            return;
        }

        teachPathLog("source=server_teach recipeId={} containerId={} moduleKey={} moduleRuntimeId={}",
                recipeId,
                menu.f_38840_,
                menu.getModuleKey(),
                menu.getModuleRuntimeId());
        log("start player={} uuid={} colonyId={} dimensionId={} buildingPos={} moduleRuntimeId={} moduleKey={} recipeId={}",
                player.m_36316_().getName(),
                player.m_20148_(),
                menu.getColonyId(),
                menu.getDimensionId(),
                formatPos(menu),
                menu.getModuleRuntimeId(),
                menu.getModuleKey(),
                recipeId);

        ServerLevel level = context.level();
        IBuilding building = context.building();
        IColony colony = context.colony();
        ICraftingBuildingModule module = context.module();

        // A missing id or a recipe that is not a CraftingRecipe fails with the text "recipe
        // missing", which localizedReason passes to the default reason key.
        Optional<? extends Recipe<?>> recipeOptional = player.f_8924_.m_129894_().m_44043_(recipeId);
        if (recipeOptional.isEmpty() || !(recipeOptional.get() instanceof CraftingRecipe recipe)) {
            fail(player, recipeId, "recipe missing", "recipe is missing or not a crafting recipe");
            return;
        }

        // The requested recipe may be replaced by a canonical member of its family: the storage,
        // the saved record and most logs use shellRecipe, while the chat messages still show the
        // id of the recipe the player asked for.
        DynamicRecipeFamilyResolver.FamilyResult familyResult =
                DynamicRecipeFamilyResolver.resolveFamily(recipe, player.f_8924_.m_129894_(), level.m_9598_());
        CraftingRecipe shellRecipe = familyResult.canonicalRecipe();
        if (familyResult.canonicalized()) {
            log("canonicalized requestedRecipeId={} canonicalRecipeId={} acceptedFamily={}",
                    recipe.m_6423_(),
                    shellRecipe.m_6423_(),
                    familyResult.acceptedRecipeIds());
        }

        // The shellBuildFailed flag separates an exception thrown by RecipeStorage's builder from
        // a recipe turned away by the earlier checks, and picks the reason shown to the player.
        BuildResult buildResult = buildRecipeStorage(player, shellRecipe);
        if (!buildResult.success()) {
            fail(player,
                    recipeId,
                    buildResult.shellBuildFailed() ? "RecipeStorage shell build failed" : "unsupported recipe",
                    buildResult.reason());
            return;
        }

        RecipeStorage storage = buildResult.storage();
        ItemStack output = storage.getPrimaryOutput();
        ResourceLocation outputItemId = ForgeRegistries.ITEMS.getKey(output.m_41720_());
        log("recipe player={} uuid={} colonyId={} dimensionId={} buildingPos={} moduleRuntimeId={} moduleKey={} recipeId={} outputItemId={} outputName={} outputCount={} gridSize={} inputs={}",
                player.m_36316_().getName(),
                player.m_20148_(),
                colony.getID(),
                level.m_46472_().m_135782_(),
                building.getID(),
                menu.getModuleRuntimeId(),
                menu.getModuleKey(),
                shellRecipe.m_6423_(),
                outputItemId,
                output.m_41786_().getString(),
                output.m_41613_(),
                storage.getGridSize(),
                summarizeInputs(storage.getInput()));
        visibilityLog("originalFlowDifference recipeId={} originalManualRecipeSource=null currentShellRecipeSource={} fix=withRecipeId skipped to avoid custom-recipe-source cleanup",
                shellRecipe.m_6423_(),
                storage.getRecipeSource());

        // Any RuntimeException from the MineColonies calls in this block is reported as a shell
        // build failure; nothing done before the throw is undone.
        try {
            // Compatibility is tested on a GenericRecipe built from the storage before any
            // registration, so a rejected recipe never reaches the colony recipe manager.
            IGenericRecipe genericRecipe = GenericRecipe.builder(storage).build();
            if (!module.isRecipeCompatible(genericRecipe)) {
                releaseBoundaryLog("recipe_incompatible recipeId={} moduleRuntimeId={} global_registration_skipped=true",
                        recipeId,
                        menu.getModuleRuntimeId());
                fail(player, recipeId, "recipe_incompatible", "MineColonies module rejected the unregistered GenericRecipe");
                return;
            }

            IRecipeManager recipeManager = IColonyManager.getInstance().getRecipeManager();
            // The recipe counts as already held only when the manager knows a token for this
            // storage and that token is also in this module's list; a held recipe skips the
            // capacity check, so reteaching it works even on a full module.
            IToken<?> existingToken = recipeManager.getRecipeId(storage);
            boolean alreadyHeld = existingToken != null && module.getRecipes().contains(existingToken);
            if (!alreadyHeld && !hasSpaceForMoreRecipes(module)) {
                releaseBoundaryLog("recipe_limit_reached recipeId={} moduleRuntimeId={} global_registration_skipped=true",
                        recipeId,
                        menu.getModuleRuntimeId());
                fail(player, recipeId, "recipe_limit_reached", "MineColonies module has no free recipe slot");
                return;
            }

            // A copied snapshot lets the before and after counts be compared even if the module
            // changes its list in place.
            List<IToken<?>> tokensBefore = snapshotTokens(module);
            log("module before recipeId={} count={} tokens={}",
                    recipeId,
                    tokensBefore.size(),
                    summarizeTokens(tokensBefore));

            // An existing token is reused; checkOrAddRecipe is called only when the manager
            // returned no token for this storage.
            IToken<?> token = existingToken == null ? recipeManager.checkOrAddRecipe(storage) : existingToken;
            log("checkOrAddRecipe recipeId={} token={}", recipeId, token);
            if (token == null) {
                fail(player, recipeId, "checkOrAddRecipe returned null token", "MineColonies did not return a recipe token");
                return;
            }

            // For a held recipe both flags short-circuit to true, so neither canRecipeBeAdded nor
            // addRecipe is called and the module is never asked to add the token twice.
            boolean canRecipeBeAdded = alreadyHeld || module.canRecipeBeAdded(token);
            boolean addRecipeResult = alreadyHeld || module.addRecipe(token);
            List<IToken<?>> tokensAfter = snapshotTokens(module);
            // Two independent checks of the same outcome; if either finds the token, the confirmed
            // success message is chosen below.
            boolean containsNewToken = tokensAfter.contains(token);
            boolean holdsRecipe = module.holdsRecipe(token);
            int immediateAfterCount = tokensAfter.size();

            log("module after recipeId={} token={} canRecipeBeAdded={} addRecipeResult={} beforeCount={} afterCount={} containsNewToken={} holdsRecipe={} tokens={}",
                    recipeId,
                    token,
                    canRecipeBeAdded,
                    addRecipeResult,
                    tokensBefore.size(),
                    tokensAfter.size(),
                    containsNewToken,
                    holdsRecipe,
                    summarizeTokens(tokensAfter));

            // Passing the capacity preflight does not guarantee acceptance; a false result here
            // fails before any record is saved or the building is marked dirty.
            if (!addRecipeResult) {
                releaseBoundaryLog("final_add_rejected recipeId={} moduleRuntimeId={}", recipeId, menu.getModuleRuntimeId());
                fail(player, recipeId, "add_race_rejected", "module.addRecipe rejected the post-preflight token");
                return;
            }

            // Only a newly added token marks the building dirty, because for a held recipe
            // addRecipe was never called.
            if (!alreadyHeld) {
                building.markDirty();
                log("building.markDirty called=true recipeId={} token={}", recipeId, token);
            }

            // The boolean result is ignored: a failed save is logged as a warning by
            // saveDynamicRecord, but the teach still goes on to report success because the module
            // already holds the token.
            saveDynamicRecord(level, colony, building, menu, shellRecipe, familyResult, storage, token);

            visibilityLog("syncCalls recipeId={} token={} building.markDirty=true colony.markDirty=false moduleViewCheck=public API unavailable, skipped immediateAfterCount={} immediateContainsToken={}",
                    recipeId,
                    token,
                    immediateAfterCount,
                    containsNewToken || holdsRecipe);
            // Hands the identifiers, the token and the token count measured right after the add to
            // TeachRequestStateService.
            TeachRequestStateService.scheduleVisibility(
                    player.f_8924_,
                    level.m_46472_().m_135782_(),
                    building.getID(),
                    colony.getID(),
                    menu.getModuleRuntimeId(),
                    menu.getModuleKey(),
                    recipeId,
                    token,
                    immediateAfterCount
            );

            // If neither check finds the token, the player gets the unconfirmed variant of the
            // message, and the release-boundary success line is written only in the confirmed
            // branch.
            if (!containsNewToken && !holdsRecipe) {
                success(player, Component.m_237110_(
                        "message.learnbyanalogy.teach_success_unconfirmed",
                        recipe.m_6423_(),
                        output.m_41786_(),
                        shortToken(token)
                ));
                log("final recipeId={} reason=module.addRecipe returned true, but token visibility could not be confirmed originalGuiVisibility=manual_verification_required",
                        recipeId);
            } else {
                success(player, Component.m_237110_(
                        "message.learnbyanalogy.teach_success",
                        recipe.m_6423_(),
                        output.m_41786_(),
                        shortToken(token)
                ));
                log("final recipeId={} reason=module.addRecipe returned true and token appears in module list originalGuiVisibility=manual_verification_required",
                        recipeId);
                releaseBoundaryLog("success recipeId={} moduleRuntimeId={} alreadyHeld={}", recipeId, menu.getModuleRuntimeId(), alreadyHeld);
            }
        } catch (RuntimeException exception) {
            log("exception recipeId={} type={} message={}", recipeId, exception.getClass().getName(), exception.getMessage());
            fail(player, recipeId, "RecipeStorage shell build failed", "MineColonies API call failed");
        }
    }

    /**
     * Builds the record and stores it through putOrUpdate; any RuntimeException, including the
     * IllegalStateExceptions from buildDynamicRecipeRecord, becomes a warning log and a false
     * return instead of reaching teach.
     */
    private static boolean saveDynamicRecord(ServerLevel level,
                                             IColony colony,
                                             IBuilding building,
                                             AnalogyTeachingMenu menu,
                                             CraftingRecipe recipe,
                                             DynamicRecipeFamilyResolver.FamilyResult familyResult,
                                             RecipeStorage storage,
                                             IToken<?> token) {
        try {
            DynamicRecipeRecord record = buildDynamicRecipeRecord(level, colony, building, menu, recipe, familyResult, storage, token);
            DynamicRecipeSavedData.get(level).putOrUpdate(record);
            // The guard keeps the candidate-counting stream from running unless debug logging is
            // on; for two groups with 3 and 1 candidates, candidateCount logs 4.
            if (LearnByAnalogyMod.LOGGER.isDebugEnabled()) {
                LearnByAnalogyMod.LOGGER.debug(
                        "{} saved dynamic record recipeId={} key={} tokenShort={} ingredientGroupCount={} candidateCount={}",
                        SAVED_DATA_LOG_PREFIX,
                        recipe.m_6423_(),
                        record.key(),
                        DynamicRecipeSavedData.shortToken(record.minecoloniesRecipeToken()),
                        record.ingredientGroups().size(),
                        record.ingredientGroups().stream().mapToInt(group -> group.candidates().size()).sum()
                );
            }
            return true;
        } catch (RuntimeException exception) {
            savedDataLog("save failed recipeId={} tokenShort={} type={} message={}",
                    recipe.m_6423_(),
                    shortToken(token),
                    exception.getClass().getName(),
                    exception.getMessage());
            return false;
        }
    }

    /**
     * Gathers the record fields: the schema version, dimension, colony, building and module
     * identifiers, the token in three forms (its text, serialized NBT and its identifier as text),
     * the recipe id and output details, grid size, filtered ingredient groups, and game time.
     */
    private static DynamicRecipeRecord buildDynamicRecipeRecord(ServerLevel level,
                                                                IColony colony,
                                                                IBuilding building,
                                                                AnalogyTeachingMenu menu,
                                                                CraftingRecipe recipe,
                                                                DynamicRecipeFamilyResolver.FamilyResult familyResult,
                                                                RecipeStorage storage,
                                                                IToken<?> token) {
        ItemStack output = storage.getPrimaryOutput();
        ResourceLocation outputItemId = ForgeRegistries.ITEMS.getKey(output.m_41720_());
        // Throws rather than storing a null id, so saveDynamicRecord's catch logs the failure and
        // no record is written.
        if (outputItemId == null) {
            throw new IllegalStateException("primary output item has no registry id");
        }

        String tokenString = String.valueOf(token);
        CompoundTag tokenNbt = serializeToken(token);
        // The same game time fills both trailing time fields, so a freshly built record starts
        // with the two values equal.
        long gameTime = level.m_46467_();
        // Groups come from the family resolver, not from the storage's single concrete inputs, and
        // pass through the ignored-ingredient filter; if no group survives, the record is refused.
        List<DynamicIngredientGroup> ingredientGroups = MineColoniesIgnoredIngredientFilter.filterGroups(
                recipe.m_6423_(),
                familyResult.ingredientGroups()
        );
        if (ingredientGroups.isEmpty()) {
            throw new IllegalStateException("all dynamic ingredient groups were ignored");
        }
        return new DynamicRecipeRecord(
                DynamicRecipeRecord.CURRENT_SCHEMA_VERSION,
                level.m_46472_().m_135782_(),
                colony.getID(),
                building.getID(),
                menu.getModuleRuntimeId(),
                menu.getModuleKey(),
                tokenString,
                tokenNbt,
                String.valueOf(token.getIdentifier()),
                recipe.m_6423_(),
                outputItemId,
                output.m_41613_(),
                output.m_41786_().getString(),
                storage.getGridSize(),
                ingredientGroups,
                gameTime,
                gameTime
        );
    }

    /**
     * A null result from the factory controller becomes an empty tag, so the record always gets a
     * non-null CompoundTag.
     */
    private static CompoundTag serializeToken(IToken<?> token) {
        CompoundTag tag = StandardFactoryController.getInstance().serialize(token);
        return tag == null ? new CompoundTag() : tag.m_6426_();
    }

    /**
     * Turns each ingredient slot into a group holding the slot index, the value 1 and every
     * candidate that has a registry id, with candidate counts raised to at least 1. Slots where
     * m_43947_ holds or whose candidates all drop out add no group, so indexes can skip: slots 0,
     * 4 and 8 used in a 3x3 recipe give groups 0, 4 and 8.
     */
    private static List<DynamicIngredientGroup> buildIngredientGroups(NonNullList<Ingredient> ingredients) {
        List<DynamicIngredientGroup> groups = new ArrayList<>();
        for (int slotIndex = 0; slotIndex < ingredients.size(); slotIndex++) {
            Ingredient ingredient = ingredients.get(slotIndex);
            if (ingredient.m_43947_()) {
                continue;
            }

            List<DynamicIngredientCandidate> candidates = new ArrayList<>();
            for (ItemStack candidateStack : ingredient.m_43908_()) {
                if (candidateStack.m_41619_() || candidateStack.m_150930_(Items.f_41852_)) {
                    continue;
                }
                ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(candidateStack.m_41720_());
                if (itemId != null) {
                    candidates.add(new DynamicIngredientCandidate(itemId, Math.max(1, candidateStack.m_41613_()), "expanded_item", ""));
                }
            }
            if (!candidates.isEmpty()) {
                groups.add(new DynamicIngredientGroup(slotIndex, 1, candidates));
            }
        }
        return groups;
    }

    /**
     * Checks run in order: recipe type and m_5598_, an output that passes the emptiness and
     * f_41852_ checks and has a registry id, at least one input left after filtering, and a 2x2 or
     * 3x3 grid. The first check that fails decides the unsupported reason.
     */
    private static BuildResult buildRecipeStorage(ServerPlayer player, CraftingRecipe recipe) {
        if (recipe.m_6671_() != RecipeType.f_44107_ || recipe.m_5598_()) {
            return BuildResult.unsupported("unsupported recipe: not a normal crafting recipe");
        }

        ItemStack output = recipe.m_8043_(player.m_9236_().m_9598_()).m_41777_();
        if (output.m_41619_()
                || output.m_150930_(Items.f_41852_)
                || ForgeRegistries.ITEMS.getKey(output.m_41720_()) == null) {
            return BuildResult.unsupported("unsupported recipe: output is empty or unregistered");
        }

        // If any ingredient has no usable first candidate, defaultConcreteInputs returns an empty
        // list, so the whole recipe is unsupported rather than built with a slot missing.
        List<ItemStorage> inputs = MineColoniesIgnoredIngredientFilter.filterInputs(
                recipe.m_6423_(),
                defaultConcreteInputs(recipe.m_7527_())
        );
        if (inputs.isEmpty()) {
            return BuildResult.unsupported("unsupported recipe: no concrete non-ignored inputs could be selected");
        }

        int gridSize = gridSize(recipe);
        if (gridSize == 0) {
            return BuildResult.unsupported("unsupported recipe: grid size is neither 2x2 nor 3x3");
        }

        try {
            return BuildResult.success(RecipeStorage.builder()
                    .withPrimaryOutput(output)
                    .withInputs(inputs)
                    .withGridSize(gridSize)
                    .build());
        } catch (RuntimeException exception) {
            log("shell build failed recipeId={} type={} message={}",
                    recipe.m_6423_(),
                    exception.getClass().getName(),
                    exception.getMessage());
            return BuildResult.shellBuildFailed(
                    "RecipeStorage shell build failed: " + exception.getClass().getSimpleName());
        }
    }

    /**
     * Capacity is read through the mixin invoker on AbstractCraftingBuildingModule; a module of
     * any other kind reports no space, so teaching it a recipe it does not already hold always
     * ends in recipe_limit_reached.
     */
    private static boolean hasSpaceForMoreRecipes(ICraftingBuildingModule module) {
        if (module instanceof AbstractCraftingBuildingModule craftingModule
                && craftingModule instanceof AbstractCraftingBuildingModuleCapacityInvoker invoker) {
            return invoker.learnbyanalogy$hasSpaceForMoreRecipes();
        }
        return false;
    }

    /**
     * Takes the first candidate of each ingredient, set to count 1, and drops slots where m_43947_
     * holds, so the list can be shorter than the grid: ingredients [plank, skipped, plank] give
     * two inputs. One ingredient with no usable first candidate empties the whole result.
     */
    private static List<ItemStorage> defaultConcreteInputs(NonNullList<Ingredient> ingredients) {
        List<ItemStorage> inputs = new ArrayList<>();
        for (Ingredient ingredient : ingredients) {
            if (ingredient.m_43947_()) {
                continue;
            }

            ItemStack[] candidates = ingredient.m_43908_();
            if (candidates.length == 0 || candidates[0].m_41619_() || candidates[0].m_150930_(Items.f_41852_)) {
                return List.of();
            }

            ItemStack input = candidates[0].m_41777_();
            input.m_41764_(1);
            inputs.add(new ItemStorage(input));
        }
        return inputs;
    }

    /**
     * Tries 2 before 3, so a recipe that m_8004_ accepts at both sizes gets the smaller grid; 0
     * means it fits neither, and buildRecipeStorage rejects it.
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
     * List.copyOf gives an unmodifiable copy, so later module changes cannot alter an earlier
     * snapshot; it throws on a null element, which teach's catch would report.
     */
    private static List<IToken<?>> snapshotTokens(ICraftingBuildingModule module) {
        return List.copyOf(module.getRecipes());
    }

    /**
     * Each entry reads as id, "x", amount and stack count, for example
     * "minecraft:stickx1/stackCount=1", joined inside square brackets.
     */
    private static String summarizeInputs(List<ItemStorage> inputs) {
        return inputs.stream()
                .map(input -> {
                    ItemStack stack = input.getItemStack();
                    ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
                    return itemId + "x" + input.getAmount() + "/stackCount=" + stack.m_41613_();
                })
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * The closing suffix depends on the full list size, so 9 tokens print 8 shortened tokens
     * followed by ", ...]", while exactly 8 print all of them with a plain "]".
     */
    private static String summarizeTokens(List<IToken<?>> tokens) {
        return tokens.stream()
                .limit(TOKEN_SUMMARY_LIMIT)
                .map(DynamicRecipeTeachingService::shortToken)
                .collect(Collectors.joining(", ", "[", tokens.size() > TOKEN_SUMMARY_LIMIT ? ", ...]" : "]"));
    }

    /**
     * Token text longer than 36 characters is cut to its first 36 plus "..."; shorter or equal
     * text is returned as is, and a null token prints "null".
     */
    private static String shortToken(IToken<?> token) {
        if (token == null) {
            return "null";
        }
        String value = String.valueOf(token);
        if (value.length() <= 36) {
            return value;
        }
        return value.substring(0, 36) + "...";
    }

    private static String formatPos(AnalogyTeachingMenu menu) {
        return menu.getBuildingPos().m_123341_() + "," + menu.getBuildingPos().m_123342_() + "," + menu.getBuildingPos().m_123343_();
    }

    private static void log(String message, Object... args) {
        LearnByAnalogyMod.LOGGER.info(LOG_PREFIX + ' ' + message, args);
    }

    private static void teachPathLog(String message, Object... args) {
        LearnByAnalogyMod.LOGGER.info(TEACH_PATH_LOG_PREFIX + ' ' + message, args);
    }

    private static void visibilityLog(String message, Object... args) {
        LearnByAnalogyMod.LOGGER.info(VISIBILITY_LOG_PREFIX + ' ' + message, args);
    }

    private static void savedDataLog(String message, Object... args) {
        LearnByAnalogyMod.LOGGER.warn(SAVED_DATA_LOG_PREFIX + ' ' + message, args);
    }

    private static void releaseBoundaryLog(String message, Object... args) {
        LearnByAnalogyMod.LOGGER.info("[LearnByAnalogy][ReleaseBoundary] " + message, args);
    }

    /**
     * Success messages are sent in green, and fail sends its message in red.
     */
    private static void success(ServerPlayer player, Component message) {
        player.m_5661_(message.m_6881_().m_130940_(ChatFormatting.GREEN), false);
    }

    /**
     * For context_unloaded the final log line is skipped, but the player still gets a message,
     * which localizedReason renders with the context_invalid text.
     */
    private static void fail(ServerPlayer player, ResourceLocation recipeId, String reason, String detail) {
        if (!"context_unloaded".equals(reason)) {
            log("final recipeId={} reason={} detail={} building.markDirty called=false", recipeId, reason, detail);
        }
        player.m_5661_(Component.m_237110_(
                        "message.learnbyanalogy.teach_failed",
                        recipeId,
                        localizedReason(reason))
                .m_130940_(ChatFormatting.RED), false);
    }

    /**
     * Known reason codes map to their own translation keys, with context_unloaded sharing the
     * context_invalid key; any other string, such as "unsupported recipe", falls to the default
     * key with the raw reason as its argument.
     */
    private static Component localizedReason(String reason) {
        return switch (reason) {
            case "context_invalid" -> Component.m_237115_("message.learnbyanalogy.reason.context_invalid");
            case "context_unloaded" -> Component.m_237115_("message.learnbyanalogy.reason.context_invalid");
            case "missing_research" -> Component.m_237115_("message.learnbyanalogy.reason.missing_research");
            case "missing_permission" -> Component.m_237115_("message.learnbyanalogy.reason.missing_permission");
            case "module_invalid" -> Component.m_237115_("message.learnbyanalogy.reason.module_invalid");
            case "recipe_incompatible" -> Component.m_237115_("message.learnbyanalogy.reason.recipe_incompatible");
            case "recipe_limit_reached" -> Component.m_237115_("message.learnbyanalogy.reason.recipe_limit_reached");
            case "add_race_rejected" -> Component.m_237115_("message.learnbyanalogy.reason.add_race_rejected");
            default -> Component.m_237110_("message.learnbyanalogy.reason.default", reason);
        };
    }

    /**
     * Success is defined only by a non-null storage; unsupported and shellBuildFailed both leave
     * storage null and differ only in the flag teach uses to choose the failure text.
     */
    private record BuildResult(RecipeStorage storage, String reason, boolean shellBuildFailed) {
        static BuildResult success(RecipeStorage storage) {
            return new BuildResult(storage, "", false);
        }

        static BuildResult unsupported(String reason) {
            return new BuildResult(null, reason, false);
        }

        static BuildResult shellBuildFailed(String reason) {
            return new BuildResult(null, reason, true);
        }

        boolean success() {
            return storage != null;
        }
    }
}
