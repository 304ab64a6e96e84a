/*
 * Swaps in a learned substitute recipe when MineColonies asks a crafting module for its first
 * fulfillable recipe, and protects that substitute from the module's recipe improvement step. At
 * the head of getFirstFulfillableRecipe it walks the module's enabled recipe tokens in order and
 * looks up a saved DynamicRecipeRecord for this dimension, colony, building and module. It
 * resolves concrete inputs against one shared inventory snapshot, builds a temporary RecipeStorage
 * carrying the original token, and returns the first one that canFullFillRecipe accepts, which
 * cancels the original method. Every returned storage is put into a weak static set. The later
 * improveRecipe hook cancels improvement for a storage found in that set and removes it from the
 * set.
 */
package com.velvalix.learnbyanalogy.mixin;

import com.velvalix.learnbyanalogy.LearnByAnalogyMod;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeRecord;
import com.velvalix.learnbyanalogy.saved.DynamicRecipeSavedData;
import com.velvalix.learnbyanalogy.service.IngredientResolver;
import com.velvalix.learnbyanalogy.service.InventorySnapshot;
import com.velvalix.learnbyanalogy.service.ResolveResult;
import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.modules.IBuildingModule;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.buildings.modules.IHasRequiredItemsModule;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.api.crafting.ItemStorage;
import com.minecolonies.api.crafting.MultiOutputRecipe;
import com.minecolonies.api.crafting.RecipeStorage;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.registries.ForgeRegistries;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule")
public abstract class AbstractCraftingBuildingModuleMixin {
    /**
     * Debug log prefixes; the reserved variant marks calls made with checkResources true, so the
     * two kinds of lookup can be told apart in logs.
     */
    private static final String RUNTIME_LOG_PREFIX = "[LearnByAnalogy][Runtime]";
    private static final String RESERVED_RUNTIME_LOG_PREFIX = "[LearnByAnalogy][ReservedRuntime]";
    private static final String IMPROVE_GUARD_LOG_PREFIX = "[LearnByAnalogy][ImproveGuard]";
    // Storages handed out by this mixin; improveRecipe must not mutate them. Weak keys let them be collected.
    private static final Set<IRecipeStorage> DYNAMIC_TEMPORARY_STORAGES =
        Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    /**
     * Static flags, so each warning is logged at warn level once per JVM; compareAndSet lets
     * exactly one failing call win even when threads race.
     */
    private static final AtomicBoolean TEMPORARY_STORAGE_WARNING_LOGGED = new AtomicBoolean();
    private static final AtomicBoolean RESERVED_STACKS_WARNING_LOGGED = new AtomicBoolean();

    /**
     * The module's recipe tokens. Their order decides which dynamic substitute is tried first,
     * because the loop returns on the first success.
     */
    @Shadow
    protected List<IToken<?>> recipes;
    @Shadow
    protected List<IToken<?>> disabledRecipes;
    @Shadow
    protected AbstractBuilding building;

    @Inject(
        method = "getFirstFulfillableRecipe(Ljava/util/function/Predicate;IZ)Lcom/minecolonies/api/crafting/IRecipeStorage;",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void learnbyanalogy$getFirstFulfillableRecipe(
        Predicate<ItemStack> requestedOutput,
        int count,
        boolean checkResources,
        CallbackInfoReturnable<IRecipeStorage> cir
    ) {
        // Read once so the summarize helpers, which stream and format lists, only run when debug
        // output will actually be written.
        final boolean debugEnabled = LearnByAnalogyMod.LOGGER.isDebugEnabled();
        final IColony colony = building.getColony();
        final ICraftingBuildingModule module = (ICraftingBuildingModule) this;
        final IBuildingModule buildingModule = (IBuildingModule) this;
        // With no producer, the key becomes "" and the runtime id becomes -1. findDynamicRecord
        // uses the same defaults, so both lookups address the same saved context.
        final String moduleKey = buildingModule.getProducer() == null ? "" : String.valueOf(buildingModule.getProducer().key);
        final int moduleRuntimeId = buildingModule.getProducer() == null ? -1 : buildingModule.getProducer().getRuntimeID();
        if (debugEnabled) {
            runtimeDebugLog(
                checkResources,
                "method=getFirstFulfillableRecipe checkReserved={} count={} buildingPos={} moduleRuntimeId={} moduleKey={} recipesSize={}",
                checkResources,
                count,
                building.getID(),
                moduleRuntimeId,
                moduleKey,
                recipes.size());
        }

        // Returning without setting a value leaves the injected method to run its own logic; only
        // a setReturnValue call replaces the result.
        if (!(colony.getWorld() instanceof ServerLevel level)) {
            if (debugEnabled) {
                runtimeDebugLog(checkResources, "checkReserved={} fallback original reason=building world is not ServerLevel buildingPos={} moduleRuntimeId={} moduleKey={}", checkResources, building.getID(), moduleRuntimeId, moduleKey);
            }
            return;
        }
        if (recipes.isEmpty()) {
            return;
        }

        final DynamicRecipeSavedData savedData = DynamicRecipeSavedData.get(level);
        // A cheap check on the whole module context, so the per-token lookups are skipped when
        // nothing was ever saved for this module.
        if (!savedData.hasRecordsForModuleContext(level.m_46472_().m_135782_(), colony.getID(), building.getID(), moduleRuntimeId, moduleKey)) {
            return;
        }

        // Both are created lazily, at most once per call, and shared by every token. The snapshot
        // is taken only if some token reaches the resolver, and all candidates are resolved
        // against the same inventory state.
        InventorySnapshot inventorySnapshot = null;
        List<IItemHandler> availableInventories = null;

        for (final IToken<?> token : recipes) {
            // Disabled tokens are never substituted, even when a record exists for them.
            if (disabledRecipes.contains(token)) {
                if (debugEnabled) {
                    runtimeDebugLog(checkResources, "checkReserved={} token={} fallback original reason=disabled token", checkResources, shortToken(token));
                }
                continue;
            }

            // The token is resolved through the global recipe manager; if the manager does not
            // know the token, that token is skipped.
            final IRecipeStorage originalStorage = IColonyManager.getInstance().getRecipeManager().getRecipes().get(token);
            if (originalStorage == null) {
                if (debugEnabled) {
                    runtimeDebugLog(checkResources, "checkReserved={} token={} fallback original reason=recipe manager miss", checkResources, shortToken(token));
                }
                continue;
            }
            if (!matchesRequestedOutput(requestedOutput, originalStorage)) {
                continue;
            }

            // A multi-output recipe is narrowed to the classic storage for the requested output.
            // That narrowed storage is what the record's output is checked against and what the
            // temporary storage is copied from.
            final IRecipeStorage classicSource = originalStorage.getRecipeType() instanceof MultiOutputRecipe
                ? originalStorage.getClassicForMultiOutput(requestedOutput)
                : originalStorage;
            // The token's string form is the key that saved records are stored under.
            final String tokenText = String.valueOf(originalStorage.getToken());

            String lookupMode = "exact";
            Optional<DynamicRecipeRecord> recordOptional = savedData.find(
                level.m_46472_().m_135782_(),
                colony.getID(),
                building.getID(),
                moduleRuntimeId,
                moduleKey,
                tokenText);
            if (recordOptional.isEmpty()) {
                // Runtime ids can change across reloads; retry without it.
                recordOptional = savedData.findStable(
                    level.m_46472_().m_135782_(),
                    colony.getID(),
                    building.getID(),
                    moduleKey,
                    tokenText);
                // On a second miss, lookupMode reverts to "exact"; it only labels the debug log.
                lookupMode = recordOptional.isPresent() ? "stable-context-runtime-id-fallback" : "exact";
            }
            if (recordOptional.isEmpty()) {
                if (debugEnabled) {
                    runtimeDebugLog(checkResources, "checkReserved={} token={} record=miss lookupMode={} colonyId={} buildingPos={} moduleRuntimeId={} moduleKey={} fallback original",
                        checkResources, shortToken(token), lookupMode, colony.getID(), building.getID(), moduleRuntimeId, moduleKey);
                }
                continue;
            }

            final DynamicRecipeRecord record = recordOptional.get();
            if (debugEnabled) {
                runtimeLog(checkResources, "checkReserved={} token={} record=hit lookupMode={} storedModuleRuntimeId={} recordKey={} recipeId={}",
                    checkResources, shortToken(token), lookupMode, record.moduleRuntimeId(), record.key(), record.originalRecipeId());
            }
            // A record is used only if its stored output item and count equal the classic source's
            // primary output. This keeps a record from substituting inputs for a recipe that
            // produces something else.
            if (!recordMatchesOutput(record, classicSource)) {
                if (debugEnabled) {
                    runtimeLog(checkResources, "checkReserved={} token={} record=hit resolver=skipped reason=record output mismatch recordOutput={} storageOutput={} fallback original",
                        checkResources, shortToken(token), record.primaryOutputItemId(), itemId(classicSource.getPrimaryOutput()));
                }
                continue;
            }
            if (inventorySnapshot == null) {
                inventorySnapshot = IngredientResolver.captureInventorySnapshot(building);
            }

            // The resolver receives the shared snapshot. A failed result lists missingGroups and
            // makes the loop move on to the next token.
            final ResolveResult resolveResult = IngredientResolver.resolve(level, building, module, record, inventorySnapshot);
            if (debugEnabled) {
                runtimeLog(checkResources, "checkReserved={} token={} resolver={} recordKey={} concreteInputs={} message={}",
                    checkResources,
                    shortToken(token),
                    resolveResult.success() ? "success" : "fail",
                    resolveResult.recordKey(),
                    summarizeInputs(resolveResult.concreteInputs()),
                    resolveResult.debugMessage());
            }
            if (!resolveResult.success()) {
                if (debugEnabled) {
                    runtimeLog(checkResources, "checkReserved={} token={} returned=fallback original reason=resolver failed missingGroups={}",
                        checkResources, shortToken(token), resolveResult.missingGroups());
                }
                continue;
            }

            IRecipeStorage temporaryStorage;
            // Building can throw for bad resolved data. The failure is logged once at warn and
            // only this token is abandoned.
            try {
                temporaryStorage = buildTemporaryStorage(classicSource, originalStorage, record, resolveResult);
            } catch (RuntimeException exception) {
                if (TEMPORARY_STORAGE_WARNING_LOGGED.compareAndSet(false, true)) {
                    LearnByAnalogyMod.LOGGER.warn("[LearnByAnalogy][Runtime] temporary storage build failed type={} message={}",
                        exception.getClass().getName(), exception.getMessage());
                }
                if (debugEnabled) {
                    runtimeLog(checkResources, "checkReserved={} token={} returned=fallback original reason=temporary storage build failed type={} message={}",
                        checkResources, shortToken(token), exception.getClass().getName(), exception.getMessage());
                }
                continue;
            }

            final Map<ItemStorage, Integer> reservedStacks = createReservedMap(checkResources, token, debugEnabled);
            // A null map means reserved stacks were required but unreadable. This returns from the
            // whole injection, not just this token, so the original method decides for every
            // recipe.
            if (reservedStacks == null) {
                return;
            }
            if (availableInventories == null) {
                // The set removes duplicate inventories across citizens. It is copied into a list
                // because canFullFillRecipe takes a List, and it is built once and reused for
                // later tokens.
                availableInventories = new ArrayList<>(collectAssignedCitizenInventories());
            }

            // The temporary storage is checked with the caller's count and reserved stacks, so
            // only its substituted inputs decide whether the craft can proceed.
            final boolean canFullFillRecipe = temporaryStorage.canFullFillRecipe(count, reservedStacks, availableInventories, building);
            if (debugEnabled) {
                runtimeLog(checkResources, "checkReserved={} token={} canFullFillRecipe={} count={} reservedMapSize={} reservedMap={} concreteInputs={}",
                    checkResources,
                    shortToken(token),
                    canFullFillRecipe,
                    count,
                    reservedStacks.size(),
                    summarizeReservedMap(reservedStacks),
                    summarizeInputs(temporaryStorage.getInput()));
            }
            if (canFullFillRecipe) {
                // Marked before being returned so the improveRecipe guard can recognise this exact
                // storage when the craft completes.
                markDynamicTemporaryStorage(temporaryStorage);
                if (debugEnabled) {
                    runtimeLog(checkResources, "checkReserved={} token={} returned=temporary storage recordKey={} recipeId={} marker=true",
                        checkResources, shortToken(token), record.key(), record.originalRecipeId());
                }
                // Setting the return value on a cancellable callback skips the original method. If
                // the loop ends without reaching this line, the original method runs.
                cir.setReturnValue(temporaryStorage);
                return;
            }
            if (debugEnabled) {
                runtimeLog(checkResources, "checkReserved={} token={} returned=fallback original reason=canFullFillRecipe false",
                    checkResources, shortToken(token));
            }
        }
    }

    @Inject(
        method = "improveRecipe(Lcom/minecolonies/api/crafting/IRecipeStorage;ILcom/minecolonies/api/colony/ICitizenData;)V",
        at = @At("HEAD"),
        cancellable = true,
        remap = false
    )
    private void learnbyanalogy$guardImproveRecipe(
        IRecipeStorage recipe,
        int craftCounter,
        ICitizenData citizen,
        CallbackInfo ci
    ) {
        // The record lookup here only feeds the debug log. The decision to cancel rests solely on
        // membership in the marker set.
        final boolean debugEnabled = LearnByAnalogyMod.LOGGER.isDebugEnabled();
        final String token = recipe == null ? "null" : String.valueOf(recipe.getToken());
        final Optional<DynamicRecipeRecord> record = findDynamicRecord(recipe);
        final boolean dynamicStorage = isDynamicTemporaryStorage(recipe);
        if (debugEnabled) {
            improveGuardLog("target=AbstractCraftingBuildingModule#improveRecipe token={} record={} marker={} craftCounter={}",
                DynamicRecipeSavedData.shortToken(token), record.isPresent() ? "hit" : "miss", dynamicStorage, craftCounter);
        }
        // Removal makes the guard one-shot: a second improveRecipe call with the same storage
        // object falls through to the original method.
        if (dynamicStorage) {
            removeDynamicTemporaryStorage(recipe);
            if (debugEnabled) {
                improveGuardLog("target=AbstractCraftingBuildingModule#improveRecipe token={} skipped=true recordKey={} reason=learnbyanalogy dynamic temporary storage",
                    DynamicRecipeSavedData.shortToken(token), record.map(DynamicRecipeRecord::key).orElse("missing"));
            }
            ci.cancel();
            return;
        }
        if (debugEnabled) {
            improveGuardLog("target=AbstractCraftingBuildingModule#improveRecipe token={} skipped=false fallback original reason=storage not marked as learnbyanalogy dynamic temporary",
                DynamicRecipeSavedData.shortToken(token));
        }
    }

    /**
     * Gathers the inventory of every citizen assigned to the building, deduplicated by the
     * handlers' equals and hashCode.
     */
    private Set<IItemHandler> collectAssignedCitizenInventories() {
        final Set<IItemHandler> citizenInventories = new HashSet<>();
        for (ICitizenData citizen : building.getAllAssignedCitizen()) {
            citizenInventories.add(citizen.getInventory());
        }
        return citizenInventories;
    }

    /**
     * Returns null when reserved stacks are required but cannot be read.
     */
    private Map<ItemStorage, Integer> createReservedMap(boolean checkResources, IToken<?> token, boolean debugEnabled) {
        if (!checkResources) {
            if (debugEnabled) {
                runtimeLog(false, "checkReserved=false token={} reservedMap=empty reason=original non-reserved semantics", shortToken(token));
            }
            return Collections.emptyMap();
        }
        try {
            final Map<ItemStorage, Integer> reservedStacks = ((IHasRequiredItemsModule) this).reservedStacks();
            if (debugEnabled) {
                runtimeLog(true, "checkReserved=true token={} reservedMap=reused source=IHasRequiredItemsModule#reservedStacks size={}",
                    shortToken(token), reservedStacks.size());
            }
            return reservedStacks;
        } catch (RuntimeException exception) {
            if (RESERVED_STACKS_WARNING_LOGGED.compareAndSet(false, true)) {
                LearnByAnalogyMod.LOGGER.warn("[LearnByAnalogy][ReservedRuntime] reservedStacks unavailable type={} message={}",
                    exception.getClass().getName(), exception.getMessage());
            }
            if (debugEnabled) {
                runtimeLog(true, "checkReserved=true token={} returned=fallback original reason=reservedStacks unavailable type={} message={}",
                    shortToken(token), exception.getClass().getName(), exception.getMessage());
            }
            return null;
        }
    }

    /**
     * The output matches if the predicate accepts the primary output or any alternate output.
     */
    private static boolean matchesRequestedOutput(Predicate<ItemStack> requestedOutput, IRecipeStorage storage) {
        return requestedOutput.test(storage.getPrimaryOutput())
            || storage.getAlternateOutputs().stream().anyMatch(requestedOutput);
    }

    /**
     * An item missing from the registry gives a null id, which counts as a mismatch. The count
     * compared is the stack's m_41613_() value against primaryOutputCount.
     */
    private static boolean recordMatchesOutput(DynamicRecipeRecord record, IRecipeStorage classicSource) {
        ResourceLocation actualOutput = itemId(classicSource.getPrimaryOutput());
        return actualOutput != null
            && actualOutput.equals(record.primaryOutputItemId())
            && classicSource.getPrimaryOutput().m_41613_() == record.primaryOutputCount();
    }

    private static IRecipeStorage buildTemporaryStorage(
        IRecipeStorage classicSource,
        IRecipeStorage originalStorage,
        DynamicRecipeRecord record,
        ResolveResult resolveResult
    ) {
        // Copies everything from the classic source, replaces the inputs with the resolved
        // concrete stacks, and keeps the original token so the caller sees the same recipe
        // identity.
        final RecipeStorage.Builder builder = RecipeStorage.builder(classicSource)
            .withInputs(resolveResult.concreteInputs())
            .withToken(originalStorage.getToken());
        // A record grid size of 0 or less, or one equal to the source's, keeps the source grid.
        // For example, a record size of 3 with a source size of 2 sets 3.
        if (record.gridSize() > 0 && record.gridSize() != classicSource.getGridSize()) {
            builder.withGridSize(record.gridSize());
        }
        return builder.build();
    }

    /**
     * Membership relies on WeakHashMap keys, so it uses the storage's equals and hashCode. An
     * entry disappears once the storage is unreachable, even if improveRecipe never runs.
     */
    private static void markDynamicTemporaryStorage(IRecipeStorage storage) {
        DYNAMIC_TEMPORARY_STORAGES.add(storage);
    }

    private static boolean isDynamicTemporaryStorage(IRecipeStorage storage) {
        return storage != null && DYNAMIC_TEMPORARY_STORAGES.contains(storage);
    }

    private static void removeDynamicTemporaryStorage(IRecipeStorage storage) {
        DYNAMIC_TEMPORARY_STORAGES.remove(storage);
    }

    /**
     * Performs only the exact lookup that includes the runtime id, with no stable fallback. It
     * returns empty for a null storage, a null token or a world that is not a ServerLevel.
     */
    private Optional<DynamicRecipeRecord> findDynamicRecord(IRecipeStorage storage) {
        if (storage == null || storage.getToken() == null || !(building.getColony().getWorld() instanceof ServerLevel level)) {
            return Optional.empty();
        }
        final IColony colony = building.getColony();
        final IBuildingModule buildingModule = (IBuildingModule) this;
        final String moduleKey = buildingModule.getProducer() == null ? "" : String.valueOf(buildingModule.getProducer().key);
        final int moduleRuntimeId = buildingModule.getProducer() == null ? -1 : buildingModule.getProducer().getRuntimeID();
        return DynamicRecipeSavedData.get(level).find(
            level.m_46472_().m_135782_(),
            colony.getID(),
            building.getID(),
            moduleRuntimeId,
            moduleKey,
            String.valueOf(storage.getToken()));
    }

    /**
     * Returns the registry key of the stack's item, or null if the item has no key.
     */
    private static ResourceLocation itemId(net.minecraft.world.item.ItemStack stack) {
        return ForgeRegistries.ITEMS.getKey(stack.m_41720_());
    }

    /**
     * Formats each input as id, "x", amount. For example, two inputs give "[a:bx4, c:dx1]".
     */
    private static String summarizeInputs(List<ItemStorage> inputs) {
        return inputs.stream()
            .map(input -> itemId(input.getItemStack()) + "x" + input.getAmount())
            .collect(Collectors.joining(", ", "[", "]"));
    }

    /**
     * Shows at most 8 entries. With 10 entries, 8 are printed and the list closes with ", ...]".
     */
    private static String summarizeReservedMap(Map<ItemStorage, Integer> reservedStacks) {
        return reservedStacks.entrySet().stream()
            .limit(8)
            .map(entry -> itemId(entry.getKey().getItemStack()) + "x" + entry.getValue())
            .collect(Collectors.joining(", ", "[", reservedStacks.size() > 8 ? ", ...]" : "]"));
    }

    /**
     * String.valueOf makes a null token print as "null" instead of throwing.
     */
    private static String shortToken(IToken<?> token) {
        return DynamicRecipeSavedData.shortToken(String.valueOf(token));
    }

    /**
     * Both runtime helpers log at debug level and choose the prefix from checkResources.
     */
    private static void runtimeDebugLog(boolean checkResources, String message, Object... arguments) {
        LearnByAnalogyMod.LOGGER.debug((checkResources ? RESERVED_RUNTIME_LOG_PREFIX : RUNTIME_LOG_PREFIX) + " " + message, arguments);
    }

    private static void runtimeLog(boolean checkResources, String message, Object... arguments) {
        LearnByAnalogyMod.LOGGER.debug((checkResources ? RESERVED_RUNTIME_LOG_PREFIX : RUNTIME_LOG_PREFIX) + " " + message, arguments);
    }

    /**
     * Used only by the improveRecipe guard, under its own prefix.
     */
    private static void improveGuardLog(String message, Object... arguments) {
        LearnByAnalogyMod.LOGGER.debug(IMPROVE_GUARD_LOG_PREFIX + " " + message, arguments);
    }
}
