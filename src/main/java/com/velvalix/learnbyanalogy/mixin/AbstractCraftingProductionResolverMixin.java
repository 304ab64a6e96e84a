/*
 * Intercepts MineColonies' crafting resolver at the start of createRequestsForRecipe and, when a
 * saved dynamic recipe record exists for the recipe's token, replaces its material requests with
 * requests built from planned replacement inputs. The injected handler finds the building's
 * crafting module and looks up a DynamicRecipeRecord, first by a key that includes the producer's
 * runtime id and then by a stable key without it. It then checks the record's output against the
 * recipe and asks DynamicMaterialRequestPlanner for inputs. Only when every step succeeds does it
 * set a return value, which cancels the original method; any earlier exit lets the original
 * request creation run unchanged.
 */
package com.velvalix.learnbyanalogy.mixin;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeRecord;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeSavedData;
import com.velvalix.learnbyanalogy.service.DynamicMaterialRequestPlanner;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.colony.requestsystem.requester.IRequester;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.util.ItemStackUtils;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.minecolonies.core.colony.requestsystem.resolvers.core.AbstractCraftingProductionResolver")
public abstract class AbstractCraftingProductionResolverMixin {
    private static final String LOG_PREFIX = "[LearnByAnalogy][MaterialRequest]";
    private static final String RECORD_LOOKUP_LOG_PREFIX = "[LearnByAnalogy][RecordLookup]";
    private static final String TARGET_METHOD = "AbstractCraftingProductionResolver#createRequestsForRecipe";

    /**
     * Runs at the head of the target method; cancellable so that setReturnValue can skip the
     * original, and remap is off because the target is a MineColonies class.
     */
    @Inject(
            method = "createRequestsForRecipe(Lcom/minecolonies/api/colony/requestsystem/manager/IRequestManager;Lcom/minecolonies/core/colony/buildings/AbstractBuilding;IILcom/minecolonies/api/crafting/IRecipeStorage;)Ljava/util/List;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void learnbyanalogy$replaceDynamicMaterialRequests(
            IRequestManager requestManager,
            AbstractBuilding building,
            int count,
            int minCount,
            IRecipeStorage recipe,
            CallbackInfoReturnable<List<IToken<?>>> cir
    ) {
        // Read once so that every diagnostic branch below can skip building input summaries when
        // debug logging is off.
        boolean diagnosticsEnabled = LearnByAnalogyMod.LOGGER.isDebugEnabled();
        String tokenString = String.valueOf(recipe.getToken());
        // Saved data is looked up per ServerLevel, so any other world keeps the original request
        // logic; fallback only logs and never sets a return value.
        if (!(building.getColony().getWorld() instanceof ServerLevel level)) {
            fallback(diagnosticsEnabled, tokenString, recipe, "building world is not ServerLevel");
            return;
        }

        // The module that owns the recipe token supplies the producer key and runtime id that form
        // part of the record key.
        ICraftingBuildingModule module = building.getCraftingModuleForRecipe(recipe.getToken());
        if (module == null) {
            fallback(diagnosticsEnabled, tokenString, recipe, "crafting module lookup by token failed");
            return;
        }

        // With no producer, the key becomes an empty string and the runtime id becomes -1, and
        // both are still used as ordinary lookup values.
        String moduleKey = module.getProducer() == null ? "" : String.valueOf(module.getProducer().key);
        int moduleRuntimeId = module.getProducer() == null ? -1 : module.getProducer().getRuntimeID();
        IColony colony = building.getColony();

        DynamicRecipeSavedData savedData = DynamicRecipeSavedData.get(level);
        // The exact lookup matches on dimension, colony id, building id, producer runtime id,
        // producer key and recipe token.
        Optional<DynamicRecipeRecord> recordOptional = savedData.find(
                level.m_46472_().m_135782_(),
                colony.getID(),
                building.getID(),
                moduleRuntimeId,
                moduleKey,
                tokenString
        );
        String lookupMode = "exact";
        String missReason = "exact key miss";
        // The current runtime id can differ from the one stored with the record, so a second
        // lookup drops it and matches on the remaining context.
        if (recordOptional.isEmpty()) {
            recordOptional = savedData.findStable(
                    level.m_46472_().m_135782_(),
                    colony.getID(),
                    building.getID(),
                    moduleKey,
                    tokenString
            );
            // On a double miss lookupMode stays "exact"; only a stable hit changes it, and the hit
            // log below reports that case as "stable context fallback".
            lookupMode = recordOptional.isPresent() ? "stable-context-runtime-id-fallback" : "exact";
            missReason = recordOptional.isPresent() ? "runtime id changed" : "exact and stable-context miss";
        }
        if (recordOptional.isEmpty()) {
            if (diagnosticsEnabled) {
                recordLookupLog(
                        "recipeId=unknown token={} result=miss reason={} lookupMode={} moduleKey={} moduleRuntimeId={}",
                        DynamicRecipeSavedData.shortToken(tokenString),
                        missReason,
                        lookupMode,
                        moduleKey,
                        moduleRuntimeId
                );
            }
            // With no record the recipe is not treated as dynamic, and returning without a value
            // keeps MineColonies' own requests.
            return;
        }

        DynamicRecipeRecord record = recordOptional.get();
        if (diagnosticsEnabled) {
            recordLookupLog(
                    "recipeId={} token={} result=hit reason={} lookupMode={} moduleKey={} moduleRuntimeId={}",
                    record.originalRecipeId(),
                    DynamicRecipeSavedData.shortToken(tokenString),
                    lookupMode.equals("exact") ? "exact key" : "stable context fallback",
                    lookupMode,
                    moduleKey,
                    moduleRuntimeId
            );
            log(
                    "target={} token={} output={} record=hit lookupMode={} storedModuleRuntimeId={} recordKey={} recipeId={}",
                    TARGET_METHOD,
                    DynamicRecipeSavedData.shortToken(tokenString),
                    itemId(recipe.getPrimaryOutput()),
                    lookupMode,
                    record.moduleRuntimeId(),
                    record.key(),
                    record.originalRecipeId()
            );
        }
        // Rejects a record whose token now points at a different recipe: both the output item id
        // and the output count must match.
        if (!recordMatchesOutput(record, recipe)) {
            fallback(diagnosticsEnabled, tokenString, recipe, "record output mismatch");
            return;
        }

        // The planner picks concrete inputs for the record's ingredient groups; if it fails, its
        // message is logged and the original inputs are requested instead.
        DynamicMaterialRequestPlanner.PlanResult plan = DynamicMaterialRequestPlanner.plan(building, record);
        if (!plan.success()) {
            if (diagnosticsEnabled) {
                log(
                        "target={} token={} output={} record=hit lookupMode={} originalInputs={} replacementInputs=[] candidateSelection=fallback_original createdRequestCount=0 fallbackReason={}",
                        TARGET_METHOD,
                        DynamicRecipeSavedData.shortToken(tokenString),
                        itemId(recipe.getPrimaryOutput()),
                        lookupMode,
                        summarizeInputs(recipe.getCleanedInput()),
                        plan.message()
                );
            }
            return;
        }

        // Requests are created only after every check has passed, so none of the fallback paths
        // creates a request.
        List<IToken<?>> requests = createRequestsFromInputs(requestManager, count, minCount, recipe, plan.inputs());
        if (diagnosticsEnabled) {
            log(
                    "target={} token={} output={} record=hit lookupMode={} originalInputs={} dynamicGroupCount={} replacementInputs={} candidateSelection={} warehouseLookup={} selected={} createdRequestCount={} fallbackReason=none plannerMessage={}",
                    TARGET_METHOD,
                    DynamicRecipeSavedData.shortToken(tokenString),
                    itemId(recipe.getPrimaryOutput()),
                    lookupMode,
                    summarizeInputs(recipe.getCleanedInput()),
                    record.ingredientGroups().size(),
                    summarizeInputs(plan.inputs()),
                    plan.selectionMode(),
                    plan.warehouseLookup(),
                    plan.selectionSummary(),
                    requests.size(),
                    plan.message()
            );
        }
        // Setting the return value cancels the original method, so its requests for the recipe's
        // own inputs are never made.
        cir.setReturnValue(requests);
    }

    /**
     * Builds one request per non-empty planned input and picks the amount and damage matching from
     * how the recipe uses the item.
     */
    private List<IToken<?>> createRequestsFromInputs(
            IRequestManager requestManager,
            int count,
            int minCount,
            IRecipeStorage recipe,
            List<ItemStorage> inputs
    ) {
        List<IToken<?>> requests = new ArrayList<>();
        for (ItemStorage input : inputs) {
            if (ItemStackUtils.isEmpty(input.getItemStack())) {
                continue;
            }

            ItemStack stack = input.getItemStack().m_41777_();
            ItemStack remaining = input.getItemStack().getCraftingRemainingItem();
            // Items that the recipe also gives back as secondary outputs are requested once at the
            // per-craft amount, not multiplied by count.
            if (!recipe.getSecondaryOutputs().isEmpty()
                    && ItemStackUtils.compareItemStackListIgnoreStackSize(recipe.getSecondaryOutputs(), stack, false, true)) {
                requests.add(createDynamicNetRequestForStack(requestManager, stack, input.getAmount(), input.getAmount(), false));
            } else if (!recipe.getCraftingTools().isEmpty()
                    && ItemStackUtils.compareItemStackListIgnoreStackSize(recipe.getCraftingTools(), stack, false, true)) {
                // If the check on this line holds, the tool count spreads count crafts over the
                // input's remaining durability: count 10 with durability 4 gives ceil(2.5) = 3.
                // Otherwise the per-craft amount is used.
                int toolCount = stack.m_41763_()
                        ? (int) Math.ceil((double) count / input.getRemainingDurablityValue())
                        : input.getAmount();
                requests.add(createDynamicNetRequestForStack(requestManager, stack, toolCount, toolCount, false));
            } else if (!ItemStackUtils.isEmpty(remaining)
                    && ItemStackUtils.compareItemStacksIgnoreStackSize(remaining, stack, false, true)) {
                // An item whose crafting remainder is the same item comes back after crafting, so
                // it is requested once without scaling.
                requests.add(createDynamicNetRequestForStack(requestManager, stack, input.getAmount(), input.getAmount(), false));
            } else {
                // Consumed ingredients scale with the batch and must match damage: amount 2 with
                // count 5 and minCount 3 requests 10, with a minimum of 6.
                requests.add(createDynamicNetRequestForStack(
                        requestManager,
                        stack,
                        input.getAmount() * count,
                        input.getAmount() * minCount,
                        true
                ));
            }
        }
        return requests;
    }

    private IToken<?> createDynamicNetRequestForStack(
            IRequestManager requestManager,
            ItemStack stack,
            int count,
            int minCount,
            boolean matchDamage
    ) {
        // matchDamage is true only for consumed ingredients; count and minCount come straight from
        // the caller's category choice.
        Stack requestable = new Stack(stack, matchDamage, true, ItemStack.f_41583_, count, minCount, false);
        // At runtime this object is the resolver the mixin is merged into, so the cast through
        // Object lets it act as the requester of each new request.
        return requestManager.createRequest((IRequester) (Object) this, requestable);
    }

    private static boolean recordMatchesOutput(DynamicRecipeRecord record, IRecipeStorage storage) {
        ResourceLocation storageOutput = itemId(storage.getPrimaryOutput());
        // An item with no registry id fails the match instead of being compared as null.
        return storageOutput != null
                && storageOutput.equals(record.primaryOutputItemId())
                && storage.getPrimaryOutput().m_41613_() == record.primaryOutputCount();
    }

    /**
     * Only logs the reason; callers return right after, so the original method proceeds.
     */
    private static void fallback(boolean diagnosticsEnabled, String tokenString, IRecipeStorage recipe, String reason) {
        if (diagnosticsEnabled) {
            log(
                    "target={} token={} output={} record=miss lookupMode=none originalInputs={} replacementInputs=[] candidateSelection=fallback_original createdRequestCount=0 fallbackReason={}",
                    TARGET_METHOD,
                    DynamicRecipeSavedData.shortToken(tokenString),
                    itemId(recipe.getPrimaryOutput()),
                    summarizeInputs(recipe.getCleanedInput()),
                    reason
            );
        }
    }

    private static ResourceLocation itemId(ItemStack stack) {
        return ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    }

    /**
     * Produces text such as [minecraft:stickx2, minecraft:planksx4] for log lines; an empty list
     * gives [].
     */
    private static String summarizeInputs(List<ItemStorage> inputs) {
        return inputs.stream()
                .map(input -> itemId(input.getItemStack()) + "x" + input.getAmount())
                .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Both log helpers write at debug level, and their prefixes separate material-request lines
     * from record-lookup lines.
     */
    private static void log(String message, Object... arguments) {
        LearnByAnalogyMod.LOGGER.debug(LOG_PREFIX + " " + message, arguments);
    }

    private static void recordLookupLog(String message, Object... arguments) {
        LearnByAnalogyMod.LOGGER.debug(RECORD_LOOKUP_LOG_PREFIX + " " + message, arguments);
    }
}
